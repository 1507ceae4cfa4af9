/*
 * Serializable value holding a download's play count, start and end times, content id and
 * change-after-play flag, all set once in the constructor. isValid checks them against the time
 * from HSSClockManager, and toString prints every field plus that result.
 */
package com.cytavex.hss;

import java.io.Serializable;

/**
 * This class represents a local copy of the play rights associated with a
 * download.
 */
public class HSSDownloadRights implements Serializable {

	private static final long serialVersionUID = 2480488014252735898L;

	private int mCount = -1;

	private long mStartDate = -1;
	private long mEndDate = -1;
	private String mContentId = null;
	private boolean mWillChangeAfterPlay = false;

	public HSSDownloadRights(int count, long startDate, long endDate, String contentId, boolean changeAfterPlay) {
		mCount = count;
		mStartDate = startDate;
		mEndDate = endDate;
		mContentId = contentId;
		mWillChangeAfterPlay = changeAfterPlay;
	}

	public int getCount() {
		return mCount;
	}

	public long getStartDate() {
		return mStartDate;
	}

	public long getEndDate() {
		return mEndDate;
	}

	public String getContentId() {
		return mContentId;
	}

	public boolean isValid() {
		boolean valid = true;
		// Any exception while reading the clock is swallowed, leaving the rights reported as
		// valid.
		try {
			long curTime = HSSClockManager.getInstance().getCurrentTime();
			// Invalid when count is 0, when a non-negative start is at or after now, or when a
			// non-negative end is at or before now; negative dates set no bound. E.g. end 1000
			// with now 1500 is invalid.
			if ((0 == mCount) || ((mStartDate >= 0) && (mStartDate >= curTime)) || ((mEndDate >= 0) && (mEndDate <= curTime)))
				valid = false;
		}
		catch (Exception e) { }

		return valid;
	}

	public boolean willChangeAfterFirstPlay() {
		return mWillChangeAfterPlay;
	}

	public String toString() {
		java.text.DateFormat date = java.text.DateFormat.getDateTimeInstance();
		// Dates are printed in GMT from their raw millisecond values, so an unset -1 prints as
		// just before the epoch.
		date.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		return new StringBuffer()
		.append("count : ").append(mCount).append("\n")
		.append("start date : ").append(date.format(new java.util.Date(mStartDate))).append("\n")
		.append("end date : ").append(date.format(new java.util.Date(mEndDate))).append("\n")
		.append("will change after play : ").append(mWillChangeAfterPlay).append("\n")
		.append("content id is : ").append(mContentId).append("\n")
		.append("valid : ").append(isValid()).append("\n")
		.toString();
	}

}
