/*
 * Plain bean with three strings for the playing device, nested inside Properties; its getter names
 * give the keys firmware, type and manufacturer under bean-style serialisation.
 */
package com.raltavo.beinsports.analytics.model;

/**
 * The device that plays, inside Properties.
 */
public class Device {

	private String firmware;
	private String type;
	private String manufacturer;

	public String getFirmware() {
		return firmware;
	}

	public void setFirmware(String firmware) {
		this.firmware = firmware;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getManufacturer() {
		return manufacturer;
	}

	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}
}
