/*
 * Names a list of ChannelResponseData, so Jackson can read a top-level JSON array whose element
 * type is fixed by the superclass.
 */
package com.raltavo.beinsports.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.raltavo.beinsports.model.ChannelResponseData;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ChannelListResponse extends ArrayList<ChannelResponseData> {
}
