/*
 * Describes one stream: ids, title, media, image info in ExtendedInfo and timing in Emission.
 * Jackson fills it from JSON, ignoring unknown keys, and it crosses Android components as a
 * Parcelable whose nested objects are parcelled by their own CREATORs.
 */
package com.raltavo.beinsports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Stream implements Parcelable {

	private String uuid;
	private String title;
	private String media;
	private ExtendedInfo extendedInfo;
	private Emission emission;
	private String channelUuid;
	
	
	
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMedia() {
		return media;
	}
	public void setMedia(String media) {
		this.media = media;
	}
	public ExtendedInfo getExtendedInfo() {
		return extendedInfo;
	}
	public void setExtendedInfo(ExtendedInfo extendedInfo) {
		this.extendedInfo = extendedInfo;
	}
	public Emission getEmission() {
		return emission;
	}
	public void setEmission(Emission emission) {
		this.emission = emission;
	}
	
	
	
	public String getChannelUuid() {
		return channelUuid;
	}
	public void setChannelUuid(String channelUuid) {
		this.channelUuid = channelUuid;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	     // The parcel order is uuid, media, title, channelUuid, then the two nested objects; it
	     // differs from the field declaration order, and only matching the constructor's read
	     // order matters.
	     dest.writeString(uuid);
	     dest.writeString(media);
	     dest.writeString(title);
	     dest.writeString(channelUuid);
	     dest.writeParcelable(extendedInfo, flags); 
	     dest.writeParcelable(emission, flags); 
	}
	
	 public static final Parcelable.Creator<Stream> CREATOR = new Parcelable.Creator<Stream>() {
		 public Stream createFromParcel(Parcel dest) {
		     return new Stream(dest);
		 }
		 
		 public Stream[] newArray(int size) {
		     return new Stream[size];
		 }
	 };
	 
	 private Stream(Parcel dest) {
         this.uuid= dest.readString();
         this.media= dest.readString();
         this.title= dest.readString();
         this.channelUuid = dest.readString();
         // Each nested read uses that class's loader to resolve the class name stored by
         // writeParcelable; a null nested object reads back as null.
         this.extendedInfo=dest.readParcelable(ExtendedInfo.class.getClassLoader());
         this.emission=dest.readParcelable(Emission.class.getClassLoader());
	   }
	 
	 public Stream(){
		 
	 }

	
}
