package com.cytavex.hss.data;

import java.io.Serializable;

/**
 * Internal class describing a library.
 */
public class Lib implements Serializable {

	public static final int TYPE_DRM = 1;
	public static final int TYPE_DRM_CERT = 2;
	public static final int TYPE_PLAYER_MAIN = 3;
	public static final int TYPE_PLAYER_CODEC = 4;
	public static final int TYPE_OTHER = 99;

	/**
	 * Type values are not contiguous: 98 and 99 sit apart from 1 to 4.
	 */
	public static final int TYPE_SOB = 98;

	// serialization key
	private static final long serialVersionUID = 6830478690972279805L;

	// lib fields
	private String mMd5 = null;
	private String mName = null;
	private boolean mEncrypted = false;
	private String mUrl = null;
	/**
	 * -1 means no type set yet; it matches none of the TYPE_ constants.
	 */
	private int mType = -1;
	private long mStartTime = 0;
	
	// sob things
	private boolean mRetrieved = false;
	private String[] mSobNames = null;
	
	private String mPath = null;
	
	// true if the url always stays the same
	private boolean mUrlFromLibList = false;
	
	// also used as hash code
	private int mId;

	/**
	 * Only the id is set here; name, URL, MD5 and path stay null, type stays -1 and start time 0
	 * until their setters run.
	 */
	public Lib(int id) {
		mId = id;
	}

	public void setMd5(String md5) {
		mMd5 = md5;
	}
	
	public void setId(int id){
		mId = id;
	}
	
	public int getId(){
		return mId;
	}

	public String getMd5() {
		return mMd5;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}

	public boolean isEncrypted() {
		return mEncrypted;
	}

	public void setEncrypted(boolean encrypted) {
		mEncrypted = encrypted;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getUrl() {
		return mUrl;
	}
	
	public void setType(int type) {
		mType = type;
	}

	public int getType() {
		return mType;
	}
	
	public void setStartTime(long start) {
		mStartTime = start;
	}
	
	public long getStartTime() {
		return mStartTime;
	}
	
	public void setRetrieved(boolean retrieved){
		mRetrieved = retrieved;
	}
	
	public boolean isRetrieved() {
		return mRetrieved;
	}
	
	public void setSobNames(String[] sobNames){
		mSobNames = sobNames;
	}
	
	public String[] getSobNames(){
		return mSobNames;
	}
	
	public String getPath(){
		return mPath;
	}
	
	public void setPath(String path){
		this.mPath = path;
	}
	
	public void setHasAlwaysSameUrl(boolean sameUrl){
		mUrlFromLibList = sameUrl;
	}
	
	public boolean hasAlwaysSameUrl(){
		return mUrlFromLibList;
	}
	
	@Override
	public boolean equals(Object o) {
		// Equality depends only on the name. A Lib whose name is null equals only itself.
		return o == this || (o instanceof Lib && ((Lib) o).mName != null &&  ((Lib) o).mName.equals(mName));
	}

	@Override
	public int hashCode() {
		// The hash is the name's, as equals compares names.
		return mName != null ? mName.hashCode() : 0;
	}

}
