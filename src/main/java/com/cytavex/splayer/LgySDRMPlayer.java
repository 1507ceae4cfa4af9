/*
 * Wraps the base player with a native DRM layer. The constructor creates the native player context
 * and points it at the app files directory, open resets license state and reports usage before
 * delegating, and release or finalize pass both native handles to uninitializePlayer. Handler
 * objects and custom license URL and data are held in fields and read by the private
 * callback-style methods, which fall back to fixed defaults when no handler is set. License status
 * codes arrive through onPlayreadyLicenceInfo, which updates the stored message and end date and
 * forwards INFO_* codes to the info listener.
 */
package com.cytavex.splayer;

import android.content.Context;

import com.cytavex.player.CheckinManager;
import com.cytavex.player.LgyPlayer;

import java.io.File;
import java.util.HashMap;

public class LgySDRMPlayer extends LgyPlayer{

	private static final String TAG = "LgySDRMPlayer";
	private static final String SDRM_VERSION = "2.2.8";
	private static final String SDRM_BUILD = "a2701d4";

	static{
		System.loadLibrary("lgysplayer");

		// msdrm is loaded on demand, see retrieveDRMContext
		sMSDRMLoaded = false;
	}

	public static final int MODULE_PLAYREADY = 1;
	public static final int MODULE_VERIMATRIX = 2;
	public static final int MODULE_WIDEVINE = 3;
	public static final int MODULE_MARLIN = 4;
	public static final int MODULE_WIDEVINE_FROM_PLAYREADY = 0x301;

	/**
	 * Process-wide flag: once it is true, later calls of retrieveDRMContext skip
	 * System.loadLibrary; the static initialiser starts it as false.
	 */
	private static boolean sMSDRMLoaded;

	/**
	 * Native DRM handle passed with the player context to uninitializePlayer and used by the
	 * instance setCustomDRMCredentialsHandler; release resets it to 0.
	 */
	protected int mSDRMContext;

	/**
	 * Event codes sent to mInfoListener by onPlayreadyLicenceInfo; the third onInfo argument is
	 * the native error code for found, failed and no-valid, and 0 for started and installed.
	 */
	public static final int INFO_RETRIEVING_LICENSE_STARTED = 512;
	public static final int	INFO_RETRIEVING_LICENSE_FAILED	= 513;
	public static final int	INFO_FOUND_VALID_LICENSE	= 514;
	public static final int	INFO_LICENSE_INSTALLED		= 515;
	public static final int	INFO_NO_VALID_LICENSE		= 516;

	private DRMCredentialsHandler mCredentialsHandler = null;

	/**
	 * Set only by status 4 when a message is given, and cleared by statuses 0 and 2.
	 */
	private String mLicenseMessage = null;
	/**
	 * Reset to 0 by open and by status 0; set by status 2 from the message times 1000.
	 */
	private long mLicenseEndDate = 0L;

	// For Playready
	private SPlayerModuleInitHandler mModuleHandler = null;
	private SPlayerPlayreadyHandler mPlayreadyHandler = null;
	private SPlayerVerimatrixHandler mVerimatrixHandler = null;

	/**
	 * Read by onPlayreadyLicenseNeeded; null or empty values are not appended to its output
	 * buffers.
	 */
	private byte[] mCustomData = null;
	private String mCustomUrl = null;
	
	private HashMap<String, String> mLicenseParams = null;

	/**
	 * initializePlayer must run first because setParam needs the player context; the files
	 * directory is created if missing and passed with a trailing slash as data_path, and an
	 * exception in that step is swallowed so construction still completes.
	 */
	public LgySDRMPlayer(Context ctx, String gencode, byte[] extra) {
		super(ctx, true);
		mPlayerContext = initializePlayer(this, ctx, gencode,  extra, mSampleRate, mSampleCount, mOutputLatency);
		try {
			File file = ctx.getFilesDir();
			if (!file.exists()) {
				file.mkdirs();
			}
			LgySDRMPlayer.setParam(mPlayerContext, "data_path", file.getAbsolutePath() + "/");
		} catch (Exception e) {}       
	}

	public void setModuleHandler(SPlayerModuleInitHandler handler) {
		mModuleHandler = handler;
	}

	public void setPlayreadyHandler(SPlayerPlayreadyHandler handler) {
		mPlayreadyHandler = handler;
	}

	public void setVerimatrixHandler(SPlayerVerimatrixHandler handler) {
		mVerimatrixHandler = handler;
	}
	
	/**
	 * Clears the end date left by a previous stream, reports usage, then returns the base open
	 * result unchanged.
	 */
	@Override
	public int open(String url, boolean play) {
		
		mLicenseEndDate = 0L;
		
		mCheckinManager.reportUsage(get_client_name(), CheckinManager.LgyProduct.LGY_SDRM_PLAYER, SDRM_VERSION, SDRM_BUILD, null,  true);

		return super.open(url, play);
	}

	/**
	 * Native entry points exchange int handles; release treats a player context of 0 as already
	 * torn down, and deleteStandaloneSDRMContext passes 0 as the player context.
	 */
	private static native int initializePlayer(LgyPlayer player, Context ctx, String gencode, byte[] extra, int earlyFeed, int bufferLength, int runLength);
	private static native int uninitializePlayer(int playerContext, int sdrmContext);
	private static native int createSDRMContext(String gencode, byte[] extra, Context ctx);

	public static native void setCustomDRMCredentialsHandler(int sdrmContext, DRMCredentialsHandler handler);

	public static native String getSDRMVersion();

	/**
	 * Don't use unless you know what you're doing.
	 * Loads the msdrm library on first use and creates the DRM context of the given module.
	 * @param moduleType a module (MODULE_*) SPlayer is built with
	 * @return the context of the module
	 */
	public static int retrieveDRMContext(int moduleType) {
		// The library is loaded on the first call only; the flag then stays true, so later calls
		// go straight to createDRMContext.
		if (sMSDRMLoaded == false) {
			System.loadLibrary("lgymsdrm");
			sMSDRMLoaded = true;
		}

		return createDRMContext(moduleType);
	}

	private static native int createDRMContext(int moduleType);

	/**
	 * Creates a DRM context not tied to this player; the caller owns the handle and frees it with
	 * deleteStandaloneSDRMContext.
	 */
	public static int createStandaloneSDRMContext(String gencode, byte[] extra, Context ctx) {
		return createSDRMContext(gencode, extra, ctx);
	}

	/**
	 * Passes 0 in place of a player context, with the standalone handle as the DRM context.
	 */
	public static void deleteStandaloneSDRMContext(int sdrmContext) {
		uninitializePlayer(0, sdrmContext);
	}

	/**
	 * Uses this player's mSDRMContext handle, which is 0 after release.
	 */
	public void setCustomDRMCredentialsHandler(DRMCredentialsHandler credentialsHandler) {
		setCustomDRMCredentialsHandler(mSDRMContext, credentialsHandler);
	}
	
	/**
	 * @param customData the extra data to send with license request
	 * @param customUrl the url to carry the data to
	 * @param params a hashmap with key-value parameters to set in the license request
	 */
	public void setCustomDataAndURLAndParamsForLicenses(byte[] customData, String customUrl, HashMap<String, String> params) {
		// Only stores the values; onPlayreadyLicenseNeeded reads the URL and data later.
		mCustomUrl = customUrl;
		mCustomData = customData;
		
		mLicenseParams = params;
	}
	
	/**
	 * Passes null params, which replaces any params stored by an earlier call.
	 */
	public void setCustomDataAndURLForLicenses(byte[] customData, String customUrl) {
		setCustomDataAndURLAndParamsForLicenses(customData, customUrl, null);
	}
	
	/**
	 * Zeroing both handles after the native call means a second release, and the later finalize,
	 * skip uninitializePlayer.
	 */
	@Override
	public void release() {
		if (mPlayerContext != 0) {
			uninitializePlayer(mPlayerContext, mSDRMContext);
			mPlayerContext = 0;
			mSDRMContext = 0;
		}
	}
	
	public String getLicenseMessage() {
		return mLicenseMessage;
	}
	
	public long getLicenseEndDate() {
		return mLicenseEndDate;
	}

    /**
     * Runs the native teardown only if release has not zeroed mPlayerContext.
     */
    @Override
    public void finalize() throws Throwable {
    	// Call destroy in finalize just in case
    	if (mPlayerContext != 0) {
	    	uninitializePlayer(mPlayerContext, mSDRMContext);
    	}    	
    	super.finalize();
    }
    
	/**
	 * With no module handler set, these fallbacks return true for init, -1 for select, open and
	 * close, and null for specific data.
	 */
	private boolean initModule(int moduleType){
		if (mModuleHandler!= null) return mModuleHandler.initModule(moduleType);
		else return true;
	}
	
	private int selectModule(int[] drmScheme){
		if (mModuleHandler != null) return mModuleHandler.selectModule(drmScheme);
		else return -1;
	}
	
	private int initModuleSession(int moduleType, byte[] drmID, int[] error){
		if (mModuleHandler != null) return mModuleHandler.openSession(moduleType, drmID, error);
		else return -1;
	}
	
	private int closeModuleSession(int moduleType, int session){
		if (mModuleHandler != null) return mModuleHandler.closeSession(moduleType, session);
		else return -1;
	}
	
	private Object getSpecificData(int moduleType, int session, int dataType){
		if (mModuleHandler != null) return mModuleHandler.getSpecificData(moduleType, session, dataType);
		else return null;
	}
	
	/**
	 * Without a handler from setVerimatrixHandler, logging reads as off and the other getters
	 * return null.
	 */
	private boolean getVMXLogging(){
		if (mVerimatrixHandler != null) return mVerimatrixHandler.isLoggingEnabled();
		else return false;
	}
	
	private long[] getVMXHandshake(){
		if (mVerimatrixHandler != null) return mVerimatrixHandler.getHandshake();
		else return null;
	}
	
	private long[] getVMXDeviceID(long nonce){
		if (mVerimatrixHandler != null) return mVerimatrixHandler.getDeviceID(nonce);
		else return null;
	}
	
	private long[] getVMXVCASSettings(){
		if (mVerimatrixHandler != null) return mVerimatrixHandler.getVCASSettings();
		else return null;
	}

	/**
	 * Returns 1 when no handler is set and 0 once the handler has been called, whatever boolean
	 * the handler returns; response is passed through for the handler to write into.
	 */
	private int onPlayreadyLicenseRequest(String challenge, String licenseServerUrl, StringBuffer response){
		int ret=1;

		if (mPlayreadyHandler != null) {
			mPlayreadyHandler.handleLicenseRequest(challenge, licenseServerUrl, response);
			ret=0;
		}
		return ret;
	}

	/**
	 * Decodes the data bytes with the platform default charset; a null or empty value leaves its
	 * buffer untouched, and the result is always 0.
	 */
	private int onPlayreadyLicenseNeeded(String drm_asset_id, StringBuffer licenseServerUrlOut, StringBuffer customDataOut){	
		if (mCustomUrl != null && mCustomUrl.length() > 0) {
			licenseServerUrlOut.append(mCustomUrl);
		}
		
		if (mCustomData != null && mCustomData.length > 0) {
			try {
				customDataOut.append(new String(mCustomData));
			}
			catch (Exception e) {
			}
		}
		
		return 0;
	}
	
	/**
	 * Any exception, including one thrown by the listener, is printed and swallowed.
	 */
	private void onPlayreadyLicenceInfo(int statusCode, int errorCode, String licenseMsg){
		try{
			switch(statusCode){
				case 2: // valid license found
					mLicenseMessage =null;
					if(licenseMsg!=null){
						try {
							// Multiplies the numeric message by 1000, so "90" gives 90000; a
							// non-numeric message keeps the previous end date.
							mLicenseEndDate = Long.valueOf(licenseMsg)*1000;
						} catch (Exception e){
							e.printStackTrace();
						}
					}
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_FOUND_VALID_LICENSE, errorCode);
					}					
					break;
				case 0: // license retrieval started
					mLicenseMessage =null;
					mLicenseEndDate = 0L;
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_RETRIEVING_LICENSE_STARTED, 0);
					}					
					break;
				// A failure leaves the stored message and end date as they were.
				case 1: // license retrieval failed
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_RETRIEVING_LICENSE_FAILED, errorCode);
					}	
					break;
				// Reported to the listener as INFO_NO_VALID_LICENSE. Status codes not
				// listed here fire no event.
				case 4: // no valid license
					if(licenseMsg!=null){
						mLicenseMessage =licenseMsg;
					}
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_NO_VALID_LICENSE, errorCode);
					}	
					break;
				case 5: // license installed
					if (mInfoListener != null) {
						mInfoListener.onInfo(null, INFO_LICENSE_INSTALLED, 0);
					}	
					break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}	
	}
	
}
