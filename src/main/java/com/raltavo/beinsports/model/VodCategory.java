/*
 * Read-only category with an id, a name and its list of Subcategories; with no setters, values
 * come from outside the class.
 */
package com.raltavo.beinsports.model;

import java.util.List;

/**
 * A VOD category with its subcategories.
 */
public class VodCategory {

	private int id;
	private String name;
	private List<Subcategories> subcategories;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<Subcategories> getSubcategories() {
		return subcategories;
	}
}
