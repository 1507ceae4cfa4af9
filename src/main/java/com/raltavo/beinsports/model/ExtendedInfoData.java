/*
 * Carries one image string and can travel in a Parcel, such as an Intent extra, by writing and
 * reading that single string.
 */
package com.raltavo.beinsports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The images of a live stream, {"image": url}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExtendedInfoData implements Parcelable {

	private String image;

	public String getImage() {
		return image;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writing and reading must keep the same order; with one field, createFromParcel reads
		// back exactly this string, null included.
		dest.writeString(image);
	}

	public static final Parcelable.Creator<ExtendedInfoData> CREATOR = new Parcelable.Creator<ExtendedInfoData>() {
		public ExtendedInfoData createFromParcel(Parcel dest) {
			ExtendedInfoData data = new ExtendedInfoData();
			data.image = dest.readString();
			return data;
		}

		public ExtendedInfoData[] newArray(int size) {
			return new ExtendedInfoData[size];
		}
	};
}
