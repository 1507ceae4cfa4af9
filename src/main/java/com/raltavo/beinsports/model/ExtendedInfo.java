/*
 * Wraps an ExtendedInfoData under the images key, read by Jackson and carried across Android
 * components as a Parcelable.
 */
package com.raltavo.beinsports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtendedInfo implements Parcelable {
	
	private ExtendedInfoData images;

	public ExtendedInfoData getImages() {
		return images;
	}

	public void setImages(ExtendedInfoData images) {
		this.images = images;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	     // The nested object is written with its class name; a null images value is written as
	     // null and read back as null.
	     dest.writeParcelable(images, flags);
	}
	
	 public static final Parcelable.Creator<ExtendedInfo> CREATOR = new Parcelable.Creator<ExtendedInfo>() {
		 public ExtendedInfo createFromParcel(Parcel dest) {
		     return new ExtendedInfo(dest);
		 }
		 
		 public ExtendedInfo[] newArray(int size) {
		     return new ExtendedInfo[size];
		 }
	 };
	 
	 private ExtendedInfo(Parcel dest) {
        // Needs ExtendedInfoData's class loader to rebuild the nested object by name.
        this.images =dest.readParcelable(ExtendedInfoData.class.getClassLoader());
	   }
	 
	 public ExtendedInfo(){
		 
	 }

}
