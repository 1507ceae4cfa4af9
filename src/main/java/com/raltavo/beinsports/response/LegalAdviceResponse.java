/*
 * Gives Legal the Jackson setting to ignore unknown keys and adds no fields of its own.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.raltavo.beinsports.model.Legal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LegalAdviceResponse extends Legal{

}
