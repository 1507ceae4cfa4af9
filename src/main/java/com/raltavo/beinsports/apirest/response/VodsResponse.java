package com.raltavo.beinsports.apirest.response;

import com.raltavo.beinsports.model.SubCatWithEvent;

/**
 * The videos and rounds of a subcategory, {"videos": [...], "jornadas": [...]}.
 */
public class VodsResponse extends SubCatWithEvent {
}
