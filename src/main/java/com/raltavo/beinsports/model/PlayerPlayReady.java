/*
 * Holds uuid, license, manifest and custom data strings, bound from JSON by Jackson, which ignores
 * unknown keys, and passed between Android components as a Parcelable.
 */
package com.raltavo.beinsports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerPlayReady implements Parcelable {

	private String uuid;
	private String license;
	private String manifest;
	/**
	 * Jackson maps this field through getCustomdata and setCustomdata, so the JSON key is
	 * customdata in lower case.
	 */
	private String customdata;

	public String getManifest() {
		return manifest;
	}

	public void setManifest(String manifest) {
		this.manifest = manifest;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}
	
		
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	

	public String getCustomdata() {
		return customdata;
	}

	public void setCustomdata(String customdata) {
		this.customdata = customdata;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order uuid, license, manifest, customdata must match the read order in the
		// private constructor, since a Parcel stores values without names.
		dest.writeString(uuid);
		dest.writeString(license);
		dest.writeString(manifest);
		dest.writeString(customdata);
	}

	public static final Parcelable.Creator<PlayerPlayReady> CREATOR = new Parcelable.Creator<PlayerPlayReady>() {
		public PlayerPlayReady createFromParcel(Parcel dest) {
			return new PlayerPlayReady(dest);
		}

		public PlayerPlayReady[] newArray(int size) {
			return new PlayerPlayReady[size];
		}
	};

	private PlayerPlayReady(Parcel dest) {
		this.uuid = dest.readString();
		this.license = dest.readString();
		this.manifest = dest.readString();
		this.customdata = dest.readString();
	}

	/**
	 * The public no-arg constructor lets Jackson create an empty instance before calling setters.
	 */
	public PlayerPlayReady() {

	}

}
