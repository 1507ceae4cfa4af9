/*
 * Wraps a list of VodCategoriesResponse in one object; the getter hands back the very list the
 * constructor was given.
 */
package com.raltavo.beinsports.apirest.response;

import java.util.List;

public class VodsCategoriesEvent {

    private List<VodCategoriesResponse> response;

    public VodsCategoriesEvent(List<VodCategoriesResponse> response) {
        this.response = response;
    }

    public List<VodCategoriesResponse> getVodCategoriesResponse() {
        return response;
    }
}
