/*
 * Serializable VOD subcategory whose fields are filled from outside, except categoryId, the only
 * one with a setter. Being Serializable lets it travel in a Bundle or Intent extra.
 */
package com.raltavo.beinsports.model;

import java.io.Serializable;

/**
 * A VOD subcategory; active 1 means it can be opened. The category id is set by the screen.
 */
public class Subcategories implements Serializable {

	private int id;
	private String name;
	private int active;
	private String logo;
	private int categoryId;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getActive() {
		return active;
	}

	public String getLogo() {
		return logo;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
}
