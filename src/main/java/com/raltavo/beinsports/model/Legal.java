/*
 * Holds one legal text string, bound by Jackson with unknown keys ignored and passed between
 * Android components as a Parcelable of that single string.
 */
package com.raltavo.beinsports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Legal implements Parcelable {
	
	private String legal;

	public String getLegal() {
		return legal;
	}

	public void setLegal(String legal) {
		this.legal = legal;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	     // The single string is the whole parcel; the private constructor reads it back with
	     // readString, and null survives.
	     dest.writeString(legal);	     
	}
	
	 public static final Parcelable.Creator<Legal> CREATOR = new Parcelable.Creator<Legal>() {
		 public Legal createFromParcel(Parcel dest) {
		     return new Legal(dest);
		 }
		 
		 public Legal[] newArray(int size) {
		     return new Legal[size];
		 }
	 };
	 
	 private Legal(Parcel dest) {
        this.legal = dest.readString();
	   }
	 
	 public Legal(){
		 
	 }

}
