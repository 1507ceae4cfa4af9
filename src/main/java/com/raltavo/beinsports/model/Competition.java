/*
 * Read-only pair of a name and a list of Team; both stay null until filled from outside the class.
 */
package com.raltavo.beinsports.model;

import java.util.List;

/**
 * A competition and its teams.
 */
public class Competition {

	private String nombre;
	private List<Team> equipos;

	public String getNombre() {
		return nombre;
	}

	public List<Team> getEquipos() {
		return equipos;
	}
}
