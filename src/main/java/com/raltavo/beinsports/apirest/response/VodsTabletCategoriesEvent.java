/*
 * Wraps a list of VodsTabletCategoriesResponse in one object; the getter returns the same list the
 * constructor received, not a copy.
 */
package com.raltavo.beinsports.apirest.response;

import java.util.List;

public class VodsTabletCategoriesEvent {

    private List<VodsTabletCategoriesResponse> response;

    public VodsTabletCategoriesEvent(List<VodsTabletCategoriesResponse> response) {
        this.response = response;
    }

    public List<VodsTabletCategoriesResponse> getVodsTabletCategoriesResponses() {
        return response;
    }
}
