package com.raltavo.beinsports.analytics.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The balancer's primary choice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SmartSwitch {
}
