/*
 * Read-only holder of a category's id, name and subcategory list; with no constructor or setters,
 * its fields hold 0 and null unless filled from outside the class.
 */
package com.raltavo.beinsports.apirest.response;

import com.raltavo.beinsports.model.SubCatWithEvent;

import java.util.List;

/**
 * One entry of the tablet's VOD category list, its subcategories carrying their videos and rounds.
 */
public class VodsTabletCategoriesResponse {

    private int id;
    private String name;
    private List<SubCatWithEvent> subcategories;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubCatWithEvent> getSubcategories() {
        return subcategories;
    }
}
