/*
 * Concrete list type letting Jackson bind a JSON array of Event.
 */
package com.raltavo.beinsports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EventList extends ArrayList<Event> {

	
	
}
