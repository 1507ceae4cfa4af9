/*
 * Holds everything known about one download: source URLs, tokens, protection and license settings,
 * sizes and progress, playlist and segment position, and its state, status and error. Persistent
 * fields are serialized, while transient ones (running-step flags, fail counters, playlists, DRM
 * headers, segment cursors) live only in memory. Two bit sets track progress: property flags
 * record finished steps, and each change to them schedules a save through
 * HSSDownloadManager.getInstance(); current flags only mark steps in flight. Several public
 * setters (extras, license URLs, installed protection) likewise call scheduleSave, while most
 * package-private setters just store the value.
 */
package com.cytavex.hss;

import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.ConstraintChecker;

public class HSSDownload implements Serializable {

	/**
	 * Protection type codes held in mProtectionType and mProtectionTypes; PROTECTION_NONE is the
	 * value that isProtected and getProtectionCount treat as unprotected.
	 */
	public final static int PROTECTION_NONE 	= 1;
	public final static int PROTECTION_PR 		= 2;
	public final static int PROTECTION_AES 		= 3;
	public final static int PROTECTION_MARLIN 	= 4;
	public final static int PROTECTION_WIDEVINE = 5;

    /**
     * Fragmentation type codes stored in mFragmentationType; setFragmentationType sets the
     * FRAGMENTED property for any value other than FRAGMENTATION_TYPE_NONE.
     */
    public static final int FRAGMENTATION_TYPE_NONE 	= 0;
    public static final int FRAGMENTATION_TYPE_HLS 		= 1;
    public static final int FRAGMENTATION_TYPE_SSM 		= 2;
    public static final int FRAGMENTATION_TYPE_MANUAL	= 3;
    public static final int FRAGMENTATION_TYPE_DASH		= 4;

	// play auth error codes
	public final static int PLAY_CODE_SUCCESS 									= 0;
	public final static int PLAY_CODE_ERROR_UNKNOWN_DEVICE						= 8;
	// for live only
	public final static int PLAY_CODE_ERROR_LIVE_DEVICE_NOT_ALLOWED				= 101;
	public final static int PLAY_CODE_ERROR_LIVE_COUNTRY_NOT_ALLOWED			= 102;
	public final static int PLAY_CODE_ERROR_LIVE_PARENTAL_NOT_ALLOWED			= 103;
	// for redline live only
	public final static int PLAY_CODE_ERROR_REDLINE_DEVICE_NEED_RIGHT_ACCESS_SERVICE  = 110;
	public final static int PLAY_CODE_ERROR_REDLINE_DEVICE_NEED_RIGHT_LIVE_STREAM     = 111;
	

	private static final long serialVersionUID = 9116411756489592082L;

	// attributes
	private long mId = -1;

	// mStatus : Downloader status
	private HSSDownloadStatus mStatus = HSSDownloadStatus.STATUS_PREPARING;
	/**
	 * Stays null until setError stores one; nothing in this class clears it when state or status
	 * changes.
	 */
	private HSSDownloadError  mDownloadError = null;

	// mState  : Our download state machine
	private HSSDownloadState  mState  = HSSDownloadState.WAITING;

	private String mMainUrl = null;
	private String mSliceUrl = null;
	private String mLicenseUrl = null;
	private String mLicenseCustomData = null;

	private String mToken  = null;
	private String mTokenMode = null;
	private String mCID    = null;
	private String mFID    = null;

	/**
	 * Persistent bit set of HSSDOWNLOAD_FLAG_* values, read and changed only through hasProperty,
	 * setProperty and clearProperty.
	 */
	private long mPropertyFlags = 0;
	/**
	 * In-memory bit set of HSSDOWNLOAD_CURRENT_* values; these reuse the same bit numbers as the
	 * property flags (both sets start at 0x1), so a flag must go with the accessors of its own
	 * set.
	 */
	private transient long currentFlags = 0;
	/**
	 * Seven 4-bit counters packed at the FAILED_* offsets, from FAILED_SLICE (0) to
	 * FAILED_EXTRA_FILE (24), so only bits 0 to 27 are used.
	 */
	private transient long failCounts = 0;
	transient int mCurrentKey = 0;
	/**
	 * Transient fields are not restored on deserialization and their initializers do not run then,
	 * so after a reload this reads 0 rather than -1000, mLastETAUpdate reads 0, curSegment and
	 * curPlaylist read 0 rather than -1, and maxSegmentsPerPlaylist reads 0 rather than 1.
	 */
	transient long mRemainingTime = -1000;

	private long mSize = 0;
	private long mDownloaded = 0;

	private int mProtectionType = HSSDownload.PROTECTION_NONE;
	private HSSDownloadRights mRights = null;
	private String mExtra1 = null;
	private String mExtra2 = null;
	private String mExtra3 = null;
	private Serializable mSerializableExtra = null;
	private int mNetworkConstraints = 0;
	/**
	 * Taken at construction; setAddedDate can overwrite it, and a deserialized object keeps its
	 * saved value.
	 */
	private long mAddedDate = System.currentTimeMillis();
    transient long  mLastETAUpdate = System.currentTimeMillis();
	private int mFragmentationType = FRAGMENTATION_TYPE_NONE;
	private double mPercentComplete = 0.0;

	// DRM-specific
	private transient List<byte[]> drmHeaders = null;

	// playlist info
	private transient List<HSSDownloadPlaylist> playlists = null;
	/**
	 * Starts at Long.MAX_VALUE so no bitrate exceeds it until setMaxVideoBitrate lowers it.
	 */
	private long mMaxVideoBitrate = Long.MAX_VALUE;
	private int mForcedVideoLevel = 0;
	private transient int curSegment = -1;
	private transient int curPlaylist = -1;
	private transient int maxSegmentsPerPlaylist = 1;
	transient int curProtectionIndex = 0;

	private int mTotalSegments = 0;
	private int mDownloadedSegments = 0;
	
	// transient flags
	transient boolean launchingStep = false;
	transient boolean launchingPendingSegment = false;
	transient long lastProgressUpdate = 0;
	private byte[] keyData = null;

	// protection
	private boolean mRetrieveLicenseLater = false;
	private String mPlayreadyLicenseUrl = null;
	private String mWidevineLicenseUrl = null;
	private String mMarlinToken = null;
	
	private int mPriority = 0;
	
	/**
	 * Ordered list of offered protection types without duplicates; while it is empty, the
	 * installed mProtectionType stands in for index 0.
	 */
	private ArrayList<Integer> mProtectionTypes = new ArrayList<Integer>();

	private String mDownloadFolder = null;
	@Deprecated
	private String mMainPath = null;
	@Deprecated
    private String mExternalId = "";
    @Deprecated
	private String mExternalObjectId = "";

	private String mExtraFileUrl = "";

    public String getDownloadFolder() {
        return mDownloadFolder;
    }

    void setDownloadFolder(String downloadFolder) {
        this.mDownloadFolder = downloadFolder;
    }

    public long getId() {
		return mId;
	}

	void setId(long id) {
		mId = id;
	}

	public String getExternalId() {
		return mExternalId;
	}

	// return name of large file, sanitized.
	String getBigFileName() {
		// Joins the two ids with an underscore and turns every colon into an underscore, e.g. ids
		// "a:b" and "c" give "a_b_c"; with both still empty the result is just "_".
		return (mExternalId + "_" + mExternalObjectId).replace(':', '_');
	}

	// current/running bitflags access
	boolean hasCurrent(long flag) {
		return (currentFlags & flag) != 0;
	}

	void setCurrent(long flag) {
		currentFlags |= flag;
	}

	void clearCurrent(long flag) {
		// XOR with all ones inverts flag, so the AND clears only those bits; e.g. currentFlags 0x7
		// with flag 0x2 becomes 0x5.
		currentFlags &= 0xffffffffffffffffL ^ flag;
	}

	void clearCurrents() {
		// Besides the bit set, both launching booleans are reset so no step or pending segment
		// stays marked as starting.
		currentFlags = 0;
		launchingStep = false;
		launchingPendingSegment = false;
	}

	// persistent property bitflags access
	boolean hasProperty(long flag) {
		return (mPropertyFlags & flag) != 0;
	}

	void setProperty(long flag) {
		mPropertyFlags |= flag;
		// Property flags are persisted, so every change asks the manager to schedule a save; the
		// transient current flags skip this.
		HSSDownloadManager.getInstance().scheduleSave();
	}

	void clearProperty(long flag) {
		mPropertyFlags &= 0xffffffffffffffffL ^ flag;
		HSSDownloadManager.getInstance().scheduleSave();
	}

	// fail counters: 4 bits each, the FAILED_* values are bit offsets
	int failedCount(long offset) {
		// Shifts the counter's nibble down and masks four bits; e.g. failCounts 0x30 with
		// FAILED_MAIN (4) gives 3.
		return (int) ((failCounts >> (int) offset) & 0xfL);
	}

	void clearFail(long offset) {
		// Builds a mask of four ones at offset and clears only that counter, leaving the others
		// untouched.
		failCounts &= ~(15 << (int) offset);
	}

	void clearFails() {
		failCounts = 0;
	}

	void addFail(long offset) {
		// Reads the counter, clears its nibble, then ORs the incremented value back in; e.g.
		// FAILED_LICENSE (8) at 2 turns failCounts 0x200 into 0x300.
		int count = failedCount(offset) + 1;
		clearFail(offset);
		failCounts = (count << (int) offset) | failCounts;
	}

	void setFragmentationType(int type) {
		mFragmentationType = type;
		// Only a fragmented type sets the flag; setting FRAGMENTATION_TYPE_NONE later leaves an
		// earlier FRAGMENTED flag in place.
		if (FRAGMENTATION_TYPE_NONE != type)
			setProperty(HSSDOWNLOAD_FLAG_FRAGMENTED);
	}

	public int getFragmentationType() {
		return mFragmentationType;
	}

	public String getExternalObjectId() {
		return mExternalObjectId;
	}

	void setExternalId(String externalId) {
		mExternalId = externalId;
	}

	void setExternalObjectId(String externalObjectId) {
		mExternalObjectId = externalObjectId;
	}

	// downloaded/session bitflags
	static final long HSSDOWNLOAD_FLAG_MAIN_URL_CONSUMMED			= 0x0000020L;
	/**
	 * Property bits for steps already done; they are listed out of numeric order, but each is a
	 * distinct single bit.
	 */
	static final long HSSDOWNLOAD_FLAG_MAIN_REQUIRED				= 0x0000010L;
	static final long HSSDOWNLOAD_FLAG_INIT_DONE 					= 0x0000001L; //atomic
	static final long HSSDOWNLOAD_FLAG_SLICED 						= 0x0000002L;
	static final long HSSDOWNLOAD_FLAG_SLICE_DONE 					= 0x0000004L; //atomic
	static final long HSSDOWNLOAD_FLAG_SLICE_URL_CONSUMMED			= 0x0000008L;
	static final long HSSDOWNLOAD_FLAG_MAIN_DONE 					= 0x0000040L; //atomic
	static final long HSSDOWNLOAD_FLAG_PROTECTED					= 0x0000800L;
	static final long HSSDOWNLOAD_FLAG_EXTRA_FILE_DONE				= 0x0004000L;
	static final long HSSDOWNLOAD_FLAG_PROTECTION_CHECKED			= 0x0000400L;
	static final long HSSDOWNLOAD_FLAG_FRAGMENTED					= 0x0000080L;
	static final long HSSDOWNLOAD_FLAG_FRAGMENT_LIST_RETRIEVED		= 0x0000100L;
	static final long HSSDOWNLOAD_FLAG_FRAGMENTS_DOWNLOADED			= 0x0000200L;
	static final long HSSDOWNLOAD_FLAG_LICENSE_URL_CONSUMMED		= 0x0001000L;

	// current/running bitflags
	static final long HSSDOWNLOAD_CURRENT_INIT 			= 0x0000001L;
	/**
	 * Current bits mark steps in flight and go with hasCurrent, setCurrent and clearCurrent; all
	 * eight are distinct single bits.
	 */
	static final long HSSDOWNLOAD_CURRENT_SLICE 		= 0x0000002L;
	static final long HSSDOWNLOAD_CURRENT_MAIN 			= 0x0000004L;
	static final long HSSDOWNLOAD_CURRENT_PROTECTION_CHECK = 0x0000008L;
	static final long HSSDOWNLOAD_CURRENT_FRAGMENT_LIST = 0x0000010L;
	static final long HSSDOWNLOAD_CURRENT_FRAGMENTS		= 0x0000020L;
	static final long HSSDOWNLOAD_CURRENT_PROTECTION	= 0x0000040L;

	static final long HSSDOWNLOAD_CURRENT_EXTRA_FILE	= 0x0000080L;


	static final long HSSDOWNLOAD_FAILED_SLICE 			= 0x0000001L;
	static final long HSSDOWNLOAD_FAILED_MAIN 			= 0x0000002L;


	/**
	 * Bit offsets spaced four apart, not masks; failedCount, addFail and clearFail shift by these
	 * values to reach each 4-bit counter.
	 */
	static final long FAILED_SLICE 						= 0x0000000L;
	static final long FAILED_MAIN 						= 0x0000004L;
	static final long FAILED_LICENSE 					= 0x0000008L;
	static final long FAILED_PLAY 						= 0x000000cL;
	static final long FAILED_FRAG_LIST 					= 0x0000010L;
	static final long FAILED_SEGMENT 					= 0x0000014L;
	static final long FAILED_EXTRA_FILE 				= 0x0000018L;


	public long getBytesDownloaded() {
		return mDownloaded;
	}

	void setDownloaded(long downloaded) {
		mDownloaded = downloaded;
	}

	List<byte[]> getDRMHeaders() {
		return drmHeaders;
	}

	void addDRMHeader(byte[] header) {
		if (null == drmHeaders)
			drmHeaders = new ArrayList<byte[]>();
		// contains compares arrays by identity, so a header with equal content in a different
		// array is still added.
		if (false == drmHeaders.contains(header))
			drmHeaders.add(header);
	}

	void setDRMHeaders(List<byte[]> headers) {
		drmHeaders = headers;
	}

	List<HSSDownloadPlaylist> getPlaylists() {
		return playlists;
	}

	void setPlaylists(List<HSSDownloadPlaylist> lists) {
		this.playlists = lists;
	}

	public void addPlaylist(HSSDownloadPlaylist playlist) {
		if (null == playlists)
			playlists = new ArrayList<HSSDownloadPlaylist>();
		// Duplicates are judged by HSSDownloadPlaylist.equals, a case-insensitive URL match, so a
		// playlist whose url is null is always added.
		if (false == playlists.contains(playlist))
			playlists.add(playlist);
	}

	@Deprecated
	String getMainPath() {
		return mMainPath;
	}

	@Deprecated
	synchronized void setMainPath(String mMainPath) {
		this.mMainPath = mMainPath;
	}

	String getMainUrl() {
		return mMainUrl;
	}

	void setMainUrl(String mMainUrl) {
		this.mMainUrl = mMainUrl;
	}

	void setExtraFileUrl(String extraFileUrl) {
		mExtraFileUrl = extraFileUrl;
	}

	String extraFileUrl() {
		return mExtraFileUrl;
	}

	String getSliceUrl() {
		return mSliceUrl;
	}

	void setSliceUrl(String mSliceUrl) {
		this.mSliceUrl = mSliceUrl;
	}

	int getForcedVideoLevel() {
		return mForcedVideoLevel;
	}

	void setForcedVideoLevel(int forcedVideoLevel) {
		this.mForcedVideoLevel = forcedVideoLevel;
	}

	int getCurSegment() {
		return curSegment;
	}

	void setCurSegment(int curSegment) {
		this.curSegment = curSegment;
	}

	int getCurPlaylist() {
		return curPlaylist;
	}

	void setCurPlaylist(int curPlaylist) {
		this.curPlaylist = curPlaylist;
	}

	void setMaxSegmentsPerPlaylist(int max) {
		this.maxSegmentsPerPlaylist = max;
	}

	int getMaxSegmentsPerPlaylist() {
		return maxSegmentsPerPlaylist;
	}

	void setTotalSegments(int total) {
		this.mTotalSegments = total;
	}

	int getTotalSegments() {
		return this.mTotalSegments;
	}

	void setDownloadedSegments(int current) {
		this.mDownloadedSegments = current;
	}

	int getDownloadedSegments() {
		return this.mDownloadedSegments;
	}

	public long getMaxVideoBitrate() {
		return mMaxVideoBitrate;
	}

	public void setMaxVideoBitrate(long bps) {
		mMaxVideoBitrate = bps;
	}

	public long getSize() {
		return mSize;
	}

	public double getPercentComplete() {
		return mPercentComplete;
	}

	void setPercentComplete(double pc) {
		this.mPercentComplete = pc;
	}

	public boolean isProtected() {
		// Looks only at the installed type, not at the list in mProtectionTypes.
		return HSSDownload.PROTECTION_NONE != mProtectionType;
	}

	public HSSDownloadRights getRights() {
		return mRights;
	}

	void setRights(HSSDownloadRights rights) {
		this.mRights = rights;
	}

	public float getSpeed() {
		return 0.0f;
	}

	public int getNetworkConstraints() {
		return mNetworkConstraints;
	}

	public String getExtra1() {
		return mExtra1;
	}

	public void setExtra1(String extra) {
		mExtra1 = extra;
		HSSDownloadManager.getInstance().scheduleSave();
	}

	public String getExtra2() {
		return mExtra2;
	}

	public void setExtra2(String extra) {
		mExtra2 = extra;
		HSSDownloadManager.getInstance().scheduleSave();
	}

	public String getExtra3() {
		return mExtra3;
	}

	public void setExtra3(String extra) {
		mExtra3 = extra;
		HSSDownloadManager.getInstance().scheduleSave();
	}

	public void setSerializableExtra(Serializable extra) {
		mSerializableExtra = extra;
		HSSDownloadManager.getInstance().scheduleSave();
	}

	public Serializable getSerializableExtra() {
		return mSerializableExtra;
	}

	void setNetworkConstraints(int constraints) {
		mNetworkConstraints = constraints;
		HSSDownloadManager manager = HSSDownloadManager.getInstance();

		// Re-checks the constraints at once: if they now fail, a running download goes back to
		// WAITING; if they pass, the manager is asked to launch work asynchronously. No save is
		// scheduled here.
		if (false == ConstraintChecker.checkConstraints(manager.getConstraintsFor(this))) {
			if (HSSDownloadState.RUNNING == getState())
				manager.setDownloadState(this, HSSDownloadState.WAITING);
		}
		else
			manager.launchAsync();
	}

	void addProtectionType(int type) {
		// The int is autoboxed and Integer.equals compares values, so each type is stored once.
		if (false == mProtectionTypes.contains(type)) {
			mProtectionTypes.add(type);
		}
	}

	int getInstalledProtectionType() {
		return mProtectionType;
	}

	void setInstalledProtectionType(int type) {
		mProtectionType = type;
		HSSDownloadManager.getInstance().scheduleSave();
	}

	int getProtectionCount() {
		// Counts the installed type when the list is empty; e.g. an empty list with AES installed
		// gives 1, a list of two types gives 2, and nothing at all gives 0.
		return Math.max(mProtectionTypes.size(), (HSSDownload.PROTECTION_NONE == mProtectionType ? 0 : 1));
	}

	int getProtectionType(int index) {
		// With an empty list, index 0 maps to the installed type; any other index reads the list,
		// so it must stay below getProtectionCount.
		return ((0 == index && 0 == mProtectionTypes.size()) ? mProtectionType : mProtectionTypes.get(index));
	}

	boolean supportsProtection(int type) {
		boolean supports = false;

		// Scans the same indices as getProtectionType, so a type known only as the installed one
		// is found at index 0.
		for (int i = 0; i < getProtectionCount(); ++i) {
			if (getProtectionType(i) == type) {
				supports = true;
				break ;
			}
		}

		return supports;
	}

	int protectionIndex(int type) {
		// Stays -1 when the type is not offered.
		int index = -1;
		for (int i = 0; i < getProtectionCount(); ++i) {
			if (getProtectionType(i) == type) {
				index = i;
				break ;
			}
		}

		return index;
	}

	// State machine

	public HSSDownloadStatus getStatus() {
		return mStatus;
	}

	public HSSDownloadState getState() {
		return mState;
	}

	public HSSDownloadError getError() {
		return mDownloadError;
	}

	void setStatus(HSSDownloadStatus status) {
		mStatus = status;
	}

	/**
	 * Only stores the value; setNetworkConstraints and DownloadRemover change state through
	 * manager.setDownloadState instead.
	 */
	void setState(HSSDownloadState state) {
		mState = state;
	}
	
	void setError(HSSDownloadError error) {
	    mDownloadError = error;
    }

	// standard field accessors

	void setSize(long size) {
		mSize = size;
	}

	void setAddedDate(long added) {
		mAddedDate = added;
	}

	public void setPriority(int priority) { mPriority = priority; }

	public int getPriority() { return mPriority; }

	void setRemainingTime(long remaining) { mRemainingTime = remaining; }

	public long getRemainingTime() { return mRemainingTime; }

	public long getAddedDate() { return mAddedDate; }

	/**
	 * These two license setters schedule a save; the token, CID and FID setters below do not.
	 */
	public void setLicenseUrl(String licenseUrl) { mLicenseUrl = licenseUrl; HSSDownloadManager.getInstance().scheduleSave();}

	String getLicenseUrl() {	return mLicenseUrl; }

	public void setLicenseCustomData(String licenseCustomData) { mLicenseCustomData = licenseCustomData; HSSDownloadManager.getInstance().scheduleSave();}

	String getLicenseCustomData() {	return mLicenseCustomData; }

	String getToken() {
		return mToken;
	}

	void setToken(String token) {
		this.mToken = token;
	}

	public String getFID() {
		return mFID;
	}

	void setFID(String fID) {
		this.mFID = fID;
	}

	public String getCID() {
		return mCID;
	}

	void setCID(String cID) {
		this.mCID = cID;
	}

	public String getTokenMode() {
		return mTokenMode;
	}

	void setTokenMode(String mode) {
		this.mTokenMode = mode;
	}

	public boolean equals(Object o) {
        if (o instanceof HSSDownload) {
            HSSDownload dl = (HSSDownload)o;
            // Equality rests on the id alone, so objects still holding the initial id -1 all
            // compare equal.
            return dl.getId() == mId;
        }
        else
            return false;
    }

	byte[] getKeyData() {
		return keyData;
	}

	void setKeyData(byte[] data) {
		this.keyData = data;
	}

	public void setRetrieveLicenseLater(boolean retrieve) {
		mRetrieveLicenseLater = retrieve;
	}

	public boolean retrieveLicenseLater() {
		return mRetrieveLicenseLater;
	}

	public String getWidevineLicenseUrl() {
		return mWidevineLicenseUrl;
	}

	public void setWidevineLicenseUrl(String widevineLicenseUrl) {
		mWidevineLicenseUrl = widevineLicenseUrl;
		HSSDownloadManager.getInstance().scheduleSave();
	}

	public String getPlayreadyLicenseUrl() {
		return mPlayreadyLicenseUrl;
	}

	public void setPlayreadyLicenseUrl(String playreadyLicenseUrl) {
		mPlayreadyLicenseUrl = playreadyLicenseUrl;
		HSSDownloadManager.getInstance().scheduleSave();
	}

	public String getMarlinLicenseToken() {
		return mMarlinToken;
	}

	public void setMarlinLicenseToken(String token) {
		// Unlike the other license setters, this one schedules no save.
		mMarlinToken = token;
	}

}
