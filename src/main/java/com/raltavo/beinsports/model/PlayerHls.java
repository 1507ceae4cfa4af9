/*
 * Holds three strings, license, manifest and customData, bound from JSON by Jackson with unknown
 * keys ignored and passed between Android components as a Parcelable.
 */
package com.raltavo.beinsports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlayerHls implements Parcelable {
	
	private String license;
	private String manifest;
	private String customData;
	
	
	
	public String getLicense() {
		return license;
	}



	public void setLicense(String license) {
		this.license = license;
	}



	public String getManifest() {
		return manifest;
	}



	public void setManifest(String manifest) {
		this.manifest = manifest;
	}
	
	

	public String getCustomData() {
		return customData;
	}



	public void setCustomData(String customData) {
		this.customData = customData;
	}



	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	     // A Parcel stores no field names, so order alone decides which string lands where;
	     // swapping two of these lines would read the manifest back as the license.
	     dest.writeString(license);
	     dest.writeString(manifest);
	     dest.writeString(customData);
	}
	
	 public static final Parcelable.Creator<PlayerHls> CREATOR = new Parcelable.Creator<PlayerHls>() {
		 public PlayerHls createFromParcel(Parcel dest) {
		     return new PlayerHls(dest);
		 }
		 
		 public PlayerHls[] newArray(int size) {
		     return new PlayerHls[size];
		 }
	 };
	 
	 private PlayerHls(Parcel dest) {
        this.license = dest.readString();
        this.manifest=dest.readString();
        this.customData=dest.readString();
	   }
	 
	 public PlayerHls(){
		 
	 }
	 

}
