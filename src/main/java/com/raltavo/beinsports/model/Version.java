/*
 * Holds appVersion, castId, player, sessionTime, hashTime and push values read from JSON by
 * Jackson, which ignores unknown keys. It is parcelled in the order appVersion, sessionTime,
 * castId, hashTime, player, push, and the private constructor reads the values back in that same
 * order.
 */
package com.raltavo.beinsports.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Version implements Parcelable {

	private Float appVersion;
	private String castId;
	private String player;
	private int sessionTime;
	private int hashTime;
	private boolean push;

	public String getPlayer() {
		return player;
	}

	public void setPlayer(String player) {
		this.player = player;
	}

	public int getSessionTime() {
		return sessionTime;
	}

	public void setSessionTime(int sessionTime) {
		this.sessionTime = sessionTime;
	}

	public Float getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(Float appVersion) {
		this.appVersion = appVersion;
	}

	public String getCastId() {
		return castId;
	}

	public void setCastId(String castId) {
		this.castId = castId;
	}

	public int getHashTime() {
		return hashTime;
	}

	public void setHashTime(int hashTime) {
		this.hashTime = hashTime;
	}

	public boolean isPush() {
		return push;
	}

	public void setPush(boolean push) {
		this.push = push;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue tags the value's type, so a boxed Float, including null, can be written where
		// writeFloat could take only a primitive.
		dest.writeValue(appVersion);
		dest.writeInt(sessionTime);
		dest.writeString(castId);
		dest.writeInt(hashTime);
		dest.writeString(player);
		// The boolean goes out as one byte, 1 for true and 0 for false.
		dest.writeByte((byte) (push ? 1 : 0));
	}

	public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
		public Version createFromParcel(Parcel dest) {
			return new Version(dest);
		}

		public Version[] newArray(int size) {
			return new Version[size];
		}
	};

	private Version(Parcel dest) {
		// A null appVersion travels as null.
		appVersion = (Float) dest.readValue(Float.class.getClassLoader());
		sessionTime = dest.readInt();
		castId = dest.readString();
		hashTime = dest.readInt();
		player = dest.readString();
		// Any nonzero byte reads back as true.
		push = dest.readByte() != 0;
	}

	public Version() {

	}

}
