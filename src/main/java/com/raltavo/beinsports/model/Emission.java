/*
 * Holds one emission's stream, media type, day, start and end times, duration and live flag,
 * filled by Jackson from JSON and passed between Android components as a Parcelable. writeToParcel
 * and the private Parcel constructor must keep the same field order, and the nested TimeInfo
 * values go through their own CREATOR.
 */
package com.raltavo.beinsports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Emission implements Parcelable {

	private String stream;
	private String mediaType;
	private String day;
	private TimeInfo start ;
	private TimeInfo end;
	private int duration;
	private boolean live;
		
	public String getStream() {
		return stream;
	}
	public void setStream(String stream) {
		this.stream = stream;
	}
	public String getMediaType() {
		return mediaType;
	}
	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}
	public String getDay() {
		return day;
	}
	public void setDay(String day) {
		this.day = day;
	}
	
	public TimeInfo getStart() {
		return start;
	}
	public void setStart(TimeInfo start) {
		this.start = start;
	}
	public TimeInfo getEnd() {
		return end;
	}
	public void setEnd(TimeInfo end) {
		this.end = end;
	}
	
	public int getDuration() {
		return duration;
	}
	public void setDuration(int duration) {
		this.duration = duration;
	}
	public boolean isLive() {
		return live;
	}
	public void setLive(boolean live) {
		this.live = live;
	}
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	     dest.writeString(stream);
	     dest.writeString(mediaType);
	     dest.writeString(day);
	     // writeParcelable records the class name, so readParcelable needs TimeInfo's class
	     // loader; a null start or end comes back as null.
	     dest.writeParcelable(start, flags);
	     dest.writeParcelable(end, flags);
	     dest.writeInt(duration);
	     // The flag is stored inverted: true is written as 0 and false as 1.
	     dest.writeInt((live)?0:1);
	}
	
	 public static final Parcelable.Creator<Emission> CREATOR = new Parcelable.Creator<Emission>() {
		 public Emission createFromParcel(Parcel dest) {
		     return new Emission(dest);
		 }
		 
		 public Emission[] newArray(int size) {
		     return new Emission[size];
		 }
	 };
	 
	 private Emission(Parcel dest) {
         this.stream = dest.readString();
         this.mediaType = dest.readString();
         this.day = dest.readString();
         this.start =dest.readParcelable(TimeInfo.class.getClassLoader());
         this.end = dest.readParcelable(TimeInfo.class.getClassLoader());
         this.duration = dest.readInt();
         // Reads 0 back as true and any other int as false, so true becomes 0 and then true again.
         this.live = ((dest.readInt() == 0) ? true : false);
	   }
	 
	 Emission(){
		 
	 }
	
}
