/*
 * Concrete list type so Jackson can bind a JSON array of Stream.
 */
package com.raltavo.beinsports.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamList extends ArrayList<Stream> {
 
	
}
