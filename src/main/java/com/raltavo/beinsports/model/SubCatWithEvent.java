/*
 * Subcategories variant that Gson fills from the videos, jactual and jornadas keys; both lists
 * hold Vods, and any missing key leaves its field null.
 */
package com.raltavo.beinsports.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class SubCatWithEvent extends Subcategories {

	@SerializedName("videos")
	private ArrayList<Vods> videos;

	@SerializedName("jactual")
	private String jactual;

	/**
	 * Typed as Vods, so Gson builds plain Vods items here, not Jornada.
	 */
	@SerializedName("jornadas")
	private ArrayList<Vods> jornadas;

	public ArrayList<Vods> getVideos() {
		return videos;
	}

	public void setVideos(ArrayList<Vods> videos) {
		this.videos = videos;
	}

	public String getJactual() {
		return jactual;
	}

	public void setJactual(String jactual) {
		this.jactual = jactual;
	}

	public ArrayList<Vods> getJornadas() {
		return jornadas;
	}

	public void setJornadas(ArrayList<Vods> jornadas) {
		this.jornadas = jornadas;
	}

}
