/*
 * Holds a date string plus three int values, ymd, his and timestamp, bound from JSON by Jackson
 * with unknown keys ignored, and parcelled for Android as one string followed by three ints.
 */
package com.raltavo.beinsports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeInfo implements Parcelable {

	private String date;
	private int ymd;
	private int his;
	/**
	 * Stored as int, so it is limited to 2147483647.
	 */
	private int timestamp;
	
	
	public String getDate() {
		return date;
	}
	public void setDate(String date) {
		this.date = date;
	}
	public int getYmd() {
		return ymd;
	}
	public void setYmd(int ymd) {
		this.ymd = ymd;
	}
	public int getHis() {
		return his;
	}
	public void setHis(int his) {
		this.his = his;
	}
	public int getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(int timestamp) {
		this.timestamp = timestamp;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	     dest.writeString(date);
	     dest.writeInt(ymd);
	     dest.writeInt(his);
	     // The private constructor reads in the same order: date, ymd, his, timestamp; the ints
	     // need no null handling, while a null date reads back as null.
	     dest.writeInt(timestamp);
	}
	
	 public static final Parcelable.Creator<TimeInfo> CREATOR = new Parcelable.Creator<TimeInfo>() {
		 public TimeInfo createFromParcel(Parcel dest) {
		     return new TimeInfo(dest);
		 }
		 
		 public TimeInfo[] newArray(int size) {
		     return new TimeInfo[size];
		 }
	 };
	 
	 private TimeInfo(Parcel dest) {
       this.date = dest.readString();
       this.ymd = dest.readInt();
       this.his = dest.readInt();
       this.timestamp = dest.readInt();
	   }
	 
	 TimeInfo(){
		 
	 }
		
}
