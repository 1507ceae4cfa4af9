package com.raltavo.beinsports.apirest.response;

import com.raltavo.beinsports.model.VodCategory;

/**
 * One entry of the phone's VOD category list.
 */
public class VodCategoriesResponse extends VodCategory {
}
