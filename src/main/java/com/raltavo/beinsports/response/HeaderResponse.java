/*
 * Gives Header the Jackson setting to ignore unknown keys and adds no fields of its own.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.raltavo.beinsports.model.Header;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderResponse extends Header {
}
