/*
 * Holds a team's id, name, logo and subscription flag; only logo and suscrito have setters, so id
 * and name are fixed by a constructor or filled from outside through the no-argument one.
 */
package com.raltavo.beinsports.model;

/**
 * A team the user can follow. A team made from a name alone is a competition header, id -1.
 */
public class Team {

	private int id;
	private String nombre;
	private String logo;
	private boolean suscrito;

	public Team() {
	}

	public Team(String nombre) {
		this.id = -1;
		this.nombre = nombre;
	}

	public int getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public boolean isSuscrito() {
		return suscrito;
	}

	public void setSuscrito(boolean suscrito) {
		this.suscrito = suscrito;
	}
}
