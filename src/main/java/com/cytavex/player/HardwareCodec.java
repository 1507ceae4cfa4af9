/*
 * Decodes H.264 video and AAC audio through Android's MediaCodec, choosing a decoder and adjusting
 * its input to fit known decoder quirks. The constructor builds a MediaFormat from the stream
 * parameters and extra data. It then either takes over a running codec parked in the static
 * per-mime maps by close(), which happens only when the same Surface is used again, or searches
 * MediaCodecList and configures a new codec in createCodec. decodeFrame is the main entry point:
 * enqueueInputBuffer rewrites each packet into an input buffer, and dequeueBuffer collects decoded
 * buffers into mOutputs, sorted by PTS. Each decodeFrame call passes at most one frame back as an
 * Object[10], and the caller must return it through releaseBuffer. The static workaround flags are
 * set once, at class load, by loadSpecifics.
 */
package com.cytavex.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import unnamed.LoggingBitReader;

/**
 * Wrapper for Android's MediaCodec. Provides additional safe calls to
 * instanciate MediaCodecs.
 * 
 */
@TargetApi(19)
@SuppressLint("NewApi")
public class HardwareCodec {
	private static final String TAG = "HardwareCodec";

	public static final String MIME_TYPE_H264 = "video/avc";
	public static final String MIME_TYPE_AAC = "audio/mp4a-latm";

	/**
	 * Capabilities of the last decoder inspected by the codec search; findCodecNameV16 reads
	 * supported levels from it.
	 */
	private MediaCodecInfo.CodecCapabilities mCapabilities = null;
	private MediaCodec mCodec = null;
	/**
	 * Format passed to configure(); createCodec adds the maximum sizes to it and the ADTS probe
	 * rewrites its csd-0.
	 */
	private MediaFormat mFormat = null;
	/**
	 * Format reported by the codec; dequeueBuffer reads crop and size from it, and it is reset to
	 * null whenever the codec is reconfigured.
	 */
	private MediaFormat mOutputFormat = null;

	public boolean forceHardwareIfPossible = false;

	/**
	 * Decoder workaround switches, shared by all instances and set only by loadSpecifics from the
	 * names of the installed H.264 codecs.
	 */
	private static boolean mForceHighProfile = false;
	private static boolean mWhitelisted = false;
	private static boolean mForceNonAdaptive = false;
	private static boolean mUseNonAdaptive = false;
	private static boolean mNoMaxResolution = false;
	private static boolean mSetMaxInputSize = true;
	private static boolean mSendSPSPPSSeparately = false;
	private static boolean mRemoveNalTypeNine = false;
	private static boolean mLockSecureBuffer = true;
	/**
	 * Codec cache keyed by mime type. close() fills it with a running video codec and its
	 * counters, and the next constructor for the same type and Surface removes the entries and
	 * continues with them.
	 */
	private static HashMap<String, MediaCodec> sMediaCodecPerType = new HashMap<String, MediaCodec>();
	private static HashMap<String, Long> sDtsOffsetPerType = new HashMap<String, Long>();
	private static HashMap<String, Long> sLastDtsPerType = new HashMap<String, Long>();
	private static HashMap<String, Integer> sEnqueuedPerType = new HashMap<String, Integer>();
	private static HashMap<String, HashMap<Integer, Boolean>> sOuputsPerType = new HashMap<String, HashMap<Integer, Boolean>>();
	/**
	 * Held weakly so the cache does not keep a Surface alive; a collected Surface counts as a
	 * different one and empties the cache.
	 */
	private static WeakReference<Surface> sCurrentSurface = null;
	/**
	 * Below API 21 buffers are reached through the arrays returned by
	 * getInputBuffers/getOutputBuffers instead of per-index getters.
	 */
	private static boolean sOldAPI = Build.VERSION.SDK_INT < 21;
	private static boolean sRenderTime = Build.VERSION.SDK_INT < 21 ? false : true;
	/**
	 * When set, prepareMediaFormat ignores the stream size and configures 1920x1088.
	 */
	private static boolean useMaxWidth = false;
	private static boolean use_old_codecs = false;
	private static ArrayList<String> mBlacklisted = new ArrayList<String>();
	private static boolean mForceCodecRecreation = false;
	/**
	 * Zero means no limit; otherwise the value forced into max_dec_frame_buffering and
	 * num_reorder_frames of every rewritten SPS.
	 */
	private static int mLimitRefFrameBuffering = 0;
	static {
		// Runs once when the class loads, so every instance sees the same workaround flags.
		loadSpecifics();
	}
	
	private Surface mSurface = null;
	private boolean mIsVideo = false;
	private boolean mEncrypted = false;
	private boolean mStarted = false;
	private int mWidth;
	private int mHeight;
	/**
	 * Slice type of the last non-IDR slice probed before the first IDR, folded into the range 0 to
	 * 4.
	 */
	private int mSliceType = -1;
	/**
	 * Byte count of each NAL length prefix in avcC packets, 1 to 4, taken from the extra data.
	 */
	private int mNalUnitLengthSize = 4;
	private boolean mEndOfStreamSignaled = false;
	private boolean mEndOfStreamReceived = false;
	/**
	 * True only when the extra data is an avcC record; this selects the length-prefix to
	 * start-code conversion path.
	 */
	private boolean mIsAvc = false;
	private boolean mIsADTS = false;
	private boolean mCodecStarted = false;
	private ByteBuffer[] mInputBuffers = null;
	private ByteBuffer[] mOutputBuffers = null;
	private ByteBuffer mSPS = null;
	private ByteBuffer mPPS = null;
	private ByteBuffer mInitData = null;
	/**
	 * False until the first packet has gone out; while false the SPS and PPS are prepended (avcC)
	 * or searched for (Annex B).
	 */
	private boolean mSentPPS = false;
	/**
	 * Subtracted from PTS on input and added back on output; -1 means not yet known.
	 */
	private long mDtsOffset = -1;
	/**
	 * Non-empty input buffers queued minus output buffers received; decodeFrame uses it to decide
	 * whether draining can still produce frames.
	 */
	private int mEnqueued = 0;
	private String mCodecName = null;
	private int mMaxInputSize = -1;
	private long mLastPts = -1;
	private long mLastDts = 0;

	/**
	 * Single-element out-parameter for enqueueInputBuffer; element 0 becomes 1 when the frame was
	 * dropped.
	 */
	private int[] mDrop = new int[1];

	private boolean mReorder = false;
	private MediaCrypto mCrypto = null;
	private boolean mRequireSecure = false;
	private boolean mGotPic = false;
	/**
	 * Output buffer indices handed to the caller and not yet released, keyed by codec index.
	 */
	private HashMap<Integer, Boolean> mOutputed = new HashMap<Integer, Boolean>();
	private HashMap<Long, Long> mDtsToPts = new HashMap<Long, Long>();
	private int mMaxWidth = 0;
	private int mMaxHeight = 0;
	private int mMaxFrameSize = 0;
	/**
	 * Time of the last decoded output. Starting at Long.MAX_VALUE makes now minus this value
	 * negative, so decodeFrame treats a codec with no output yet as still producing.
	 */
	private long mLastOutput = Long.MAX_VALUE;
	private int mNumRefFrames = 100;
	/**
	 * Number of frames held back when reordering, grown from the PTS-DTS gap of incoming packets.
	 */
	private int mCacheSize = 1;
	private String mType = null;
	/**
	 * Decoded frames waiting to be handed out, each an Object[10] as built in dequeueBuffer, kept
	 * in ascending PTS order.
	 */
	private List<Object[]> mOutputs = new ArrayList<Object[]>();
	/**
	 * Static, so secure input queuing is serialized across all instances.
	 */
	private static Object mSecureLock = new Object();
	private boolean mAdaptive = false;
	/**
	 * Set when a cached video codec cannot adapt: decodeFrame drains it after end of stream and
	 * then builds a new codec.
	 */
	private boolean mRecreateCodec = false;
	/**
	 * Crop rectangle from the output format; right and bottom are inclusive pixel coordinates.
	 */
	private int mCropLeft = 0;
	private int mCropRight = 0;
	private int mCropTop = 0;
	private int mCropBottom = 0;
	
	private native static void lock_mutex();

	private native static void unlock_mutex();

	/**
	 * Constructor
	 * 
	 * @param type
	 *            mime type of stream we want to decode.
	 * @param surface
	 *            a Surface to decode into for video stream.
	 * @param width
	 *            video's stream width.
	 * @param height
	 *            video's stream height.
	 * @param sampleRate
	 *            audio's stream sample rate.
	 * @param channels
	 *            number of channels for audio stream.
	 * @throws Exception
	 *             if no codec could be created
	 */
	public HardwareCodec(String type, Surface surface, UUID drmUUid, byte[] sessionId, int width, int height, int sampleRate, int channels, int objType, ByteBuffer strData, boolean nonAdaptive)
			throws Exception {
		mType = type;
		mFormat = new MediaFormat();
		mSurface = surface;
		// mUseNonAdaptive is static, so the value set here also applies to other instances that
		// search for a codec later.
		mUseNonAdaptive = nonAdaptive || forceHardwareIfPossible;
		// DRM is set up only when both a scheme UUID and a session id are given; the crypto object
		// then decides whether a secure decoder is required.
		if (drmUUid != null && sessionId != null) {
			mCrypto = new MediaCrypto(drmUUid, sessionId);
			mRequireSecure = mCrypto.requiresSecureDecoderComponent(mType);
			Log.v(TAG, "this MediaCodec will handle DRM, secure: " + mRequireSecure);
		}
		// Runs before the cache lookup because it sets mIsVideo, which the reuse and drain
		// decisions below depend on.
		prepareMediaFormat(type, width, height, sampleRate, channels, objType, strData);
		// cached codecs can only be reused with the same surface
		if (sCurrentSurface == null || sCurrentSurface.get() == null || sCurrentSurface.get() != surface) {
			// Releases every cached codec, whatever its type, because none of them is bound to
			// this Surface.
			for (MediaCodec codec : sMediaCodecPerType.values()) {
				try {
					codec.release();
				} catch (Exception e) {

				}
			}
			sMediaCodecPerType.clear();
			sDtsOffsetPerType.clear();
			sEnqueuedPerType.clear();
			sOuputsPerType.clear();
			sLastDtsPerType.clear();
		}
		if (mCrypto != null) {
			mEncrypted = true;
		}
		MediaCodec codec = null;
		Long dtsOffset = null;
		Integer enqueued = null;
		HashMap<Integer, Boolean> outputed = null;
		Long lastDts = null;
		// remove() rather than get() means each cached codec and its counters pass to at most one
		// new instance.
		dtsOffset = sDtsOffsetPerType.remove(mType);
		enqueued = sEnqueuedPerType.remove(mType);
		codec = sMediaCodecPerType.remove(mType);
		lastDts = sLastDtsPerType.remove(mType);
		outputed = sOuputsPerType.remove(mType);
		// Keeps the indices of buffers handed out by the previous owner, so a later flush still
		// releases them.
		if (outputed != null) {
			mOutputed = outputed;
		}
		boolean reuse = false;
		try {
			// A cached codec may keep running only when it supports adaptive playback and is not
			// forced non-adaptive, or when the decoder family is whitelisted; any exception while
			// checking leaves reuse false.
			if (Build.VERSION.SDK_INT >= 19 && !mForceCodecRecreation) {
				if(mWhitelisted || (codec != null && codec.getCodecInfo() != null && codec.getCodecInfo().getCapabilitiesForType(mType).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback) && !mForceNonAdaptive)) {
					reuse = true;
				}
			}
		} catch (Exception e) {

		}
		if (codec != null) {
			Log.v(TAG, "try to reuse old codec, video=" + mIsVideo + ", dtsOffset=" + dtsOffset);
			try {
				mCodec = codec;
				// A cached codec was parked while still running, so it must not be started again.
				mCodecStarted = true;
				if(dtsOffset != null) {
					mDtsOffset = dtsOffset;
				}
				if(lastDts != null) {
					mLastDts = lastDts;
				}
				if(enqueued != null) {
					mEnqueued = enqueued;
				}
				// Old-API buffer arrays belong to the codec instance and must be fetched again for
				// this wrapper.
				if (sOldAPI) {
					mInputBuffers = mCodec.getInputBuffers();
					mOutputBuffers = mCodec.getOutputBuffers();
				}
			} catch (Exception e) {
				Log.v(TAG, "exception when trying to reuse codec: " + e.getMessage());
				e.printStackTrace();
			} finally {
				if(mCodec == null) {
					codec.release();
				}
			}
		}
		// The cached codec cannot take the new stream, so end of stream is queued now to drain it;
		// decodeFrame recreates the codec once the old output has been used up.
		if(mIsVideo && !reuse && mCodec != null) {
			// drain the reused codec, it will be recreated afterwards
			mRecreateCodec = true;
			try {
				if(enqueueInputBuffer(null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop)) {
					mEndOfStreamSignaled = true;
				}
			} catch(Exception e) {
			}
		}
		// Throws when no decoder accepts the type, and the constructor passes that failure on to
		// its caller.
		if (mCodec == null) {
			createCodec();
		}
	}
	
	/**
	 * Fills the MediaFormat object that will be used to instanciate the
	 * MediaCodec.
	 * 
	 * @param type
	 *            Stream mime type.
	 * @param width
	 *            Stream's width if it is a video stream.
	 * @param height
	 *            Stream's height if it is a video stream.
	 * @param sampleRate
	 *            Stream's sample rate if it is an audio stream.
	 * @param channels
	 *            Stream's number of channels if it is an audio stream.
	 * @param objType obj type of the audio codec
	 * @param strData codec extra data, may be null
	 */
	private void prepareMediaFormat(String type, int width, int height, int sampleRate, int channels, int objType, ByteBuffer strData) {
		mFormat.setString(MediaFormat.KEY_MIME, type);
		// Only H.264 and AAC get size or audio keys; any other mime type is configured with
		// KEY_MIME alone.
		if (MIME_TYPE_H264.equalsIgnoreCase(type)) {
			mIsVideo = true;
			Log.d(TAG, "Extracting infos for type " + type + " with size " + width + "x" + height);
			// Zero or negative sizes, or the whitelisted-family setting, fall back to 1920x1088, a
			// height that is a whole number of 16-pixel macroblock rows.
			if (width > 0 && !useMaxWidth) {
				mFormat.setInteger(MediaFormat.KEY_WIDTH, width);
			} else {
				mFormat.setInteger(MediaFormat.KEY_WIDTH, 1920);
			}
			if (height > 0 && !useMaxWidth) {
				mFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
			} else {
				mFormat.setInteger(MediaFormat.KEY_HEIGHT, 1088);
			}
			// The raw values, which may be zero, are kept; createCodec uses them as lower bounds
			// for the maximum size.
			mWidth = width;
			mHeight = height;
			// Parse errors are only logged, so the codec is still configured without SPS/PPS data.
			if (strData != null) {
				try {
					extractH264Info(mFormat, strData);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (MIME_TYPE_AAC.equalsIgnoreCase(type)) {
			Log.d(TAG, "Extracting infos for type " + type + " with sample rate " + sampleRate + " and channels: " + channels);
			mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
			mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
			// Defaults to raw AAC; extractAACInfo switches it to 1 for ADTS object types.
			mFormat.setInteger(MediaFormat.KEY_IS_ADTS, 0);
			try {
				extractAACInfo(mFormat, objType, strData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks at the available H264 decoders and enables the workarounds
	 * needed by their chipset families.
	 */
	private static void loadSpecifics() {
		// Every codec listing H.264, encoders included, is matched by name substring, and each
		// match only sets flags. The result therefore does not depend on list order, and an
		// exception ends the scan but keeps the flags set so far.
		try {
			for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
				MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
				String[] types = info.getSupportedTypes();
				for (int j = 0; j < types.length; j++) {
					if (!types[j].toLowerCase().equals(MIME_TYPE_H264)) {
						continue;
					}
					if (info.getName().toUpperCase().contains("OMX.MARVEL")) {
						mRemoveNalTypeNine = true;
						mForceHighProfile = true;
					} else if (info.getName().toUpperCase().contains("OMX.SPRD")) {
						mRemoveNalTypeNine = true;
						mSetMaxInputSize = false;
						mLimitRefFrameBuffering = 2;
						mForceHighProfile = true;
					} else if (info.getName().toUpperCase().contains("OMX.VPU")) {
						mForceNonAdaptive = true;
					} else if (info.getName().toUpperCase().contains("OMX.MTK")) {
						mRemoveNalTypeNine = true;
						mSetMaxInputSize = false;
					} else if (info.getName().toUpperCase().contains("OMX.QCOM")) {
						mNoMaxResolution = false;
					} else if (info.getName().toUpperCase().contains("OMX.INTEL")) {
						mNoMaxResolution = false;
						mForceNonAdaptive = true;
					} else if (info.getName().toUpperCase().contains("OMX.AMLOGIC")) {
						mWhitelisted = true;
						useMaxWidth = true;
					} else if (info.getName().toUpperCase().contains("OMX.EXYNOS")) {
						mSetMaxInputSize = false;
					} else if (info.getName().toUpperCase().contains("OMX.RK")) {
						mForceNonAdaptive = true;
						mSetMaxInputSize = false;
					}
				}
			}
		} catch (Exception e) { }
		
		// A single device model, identified by Build.MODEL, gets its own overrides on top of those
		// from the codec scan.
		if ("ONE E1003".equals(Build.MODEL)) {
			mLockSecureBuffer = false;
			mSetMaxInputSize = false;
			mForceNonAdaptive = true;
		}
	}

	/**
	 * Picks the first decoder for mType in list order. For video it must support adaptive playback
	 * unless the decoder family is whitelisted, the stream is encrypted or non-adaptive decoding
	 * was requested. The search also stores mCapabilities, mAdaptive and mMaxFrameSize for
	 * createCodec to use.
	 */
	private String findCodecNameV16(boolean secureForVideo) {
		Log.d(TAG, "findCodecNameV16: " + Build.VERSION.SDK_INT);
		String result = null;
		boolean secureRequiredSupported = false;
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			String[] types = info.getSupportedTypes();
			if (info.isEncoder()) {
				continue;
			}
			if(mBlacklisted.contains(info.getName())) {
				Log.d(TAG, "codec blacklisted: " + info.getName());
				continue;
			}
			for (int j = 0; j < types.length; j++) {
				if (types[j].equals(mType)) {
					if (mIsVideo) {
						try {
							Log.d(TAG, "possible codec canditate: " + info.getName());
							if(mBlacklisted.contains(info.getName())) {
								Log.d(TAG, info.getName() + " is blacklisted");
								// This continue moves to the next type of the same codec, not to
								// the next codec.
								continue;
							}
							mCapabilities = info.getCapabilitiesForType(mType);
							if (Build.VERSION.SDK_INT >= 19 && mCapabilities != null) {
								mAdaptive = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback) && !mForceNonAdaptive;
							}
							try {
								// Supported levels give an input size bound that createCodec uses
								// below API 21.
								mMaxFrameSize = maxH264DecodableFrameSize(mCapabilities);
								if(Build.VERSION.SDK_INT >= 21) {
									// Secure support is only queried from API 21; on older
									// versions no ".secure" suffix is ever added.
									secureRequiredSupported = info.getCapabilitiesForType(mType).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
								}
							} catch(Exception e) {}
							Log.d(TAG, "codec supports adaptive playback: " + mAdaptive);
							if (!mAdaptive && !mWhitelisted && !mEncrypted && !mUseNonAdaptive) {
								continue;
							}
							result = info.getName();
							break;
						} catch (Exception e) {
							e.printStackTrace();
							if (mWhitelisted || (mEncrypted || mUseNonAdaptive)) {
								result = info.getName();
								break;
							}
						}
					} else {
						if (info.isEncoder()) {
							continue;
						} else {
							try {
								String name = info.getName();
								// Audio decoders with these exact names are skipped; the first one
								// of those names is skipped only below API 21.
								if (Build.VERSION.SDK_INT < 21 && "CIPAACDecoder".equals(name)) {
									continue;
								}
								if ("CIPMP3Decoder".equals(name)) {
									continue;
								}
								if ("CIPVorbisDecoder".equals(name)) {
									continue;
								}
								if("AACDecoder".equals(name)) {
									continue;
								}
								if("MP3Decoder".equals(name)) {
									continue;
								}
								Log.d(TAG, "possible audio codec canditate: " + info.getName());
								result = info.getName();
								break;
							} catch (Exception e) {
								e.printStackTrace();
								result = info.getName();
								break;
							}
						}
					}
				}
			}

			// Stops scanning codecs once a name was found inside the type loop.
			if (result != null) {
				break;
			}
		}
		// Secure decoders are created by adding ".secure" to the regular name. This happens only
		// when the crypto session requires one and the last video candidate inspected advertised
		// secure playback.
		if(result != null && secureRequiredSupported && mRequireSecure) {
			result += ".secure";
		}
		return result;
	}

	private String findCodecNameV21(boolean requestedSecurity) {
		String name = null;
		// ALL_CODECS also lists the secure variants, which the regular list leaves out.
		MediaCodecList codecList = new MediaCodecList(requestedSecurity ? MediaCodecList.ALL_CODECS : MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        for (int i = 0; i < codecInfos.length; i++) {
        	MediaCodecInfo info = codecInfos[i % codecInfos.length];
        	String[] types = info.getSupportedTypes();
        	if (info.isEncoder()) {
				continue;
			}
        	for (int j = 0; j < types.length; j++) {
				if (types[j].equals(mType)) {
					if (mIsVideo) {
						try {
							Log.d(TAG, "possible codec canditate: " + info.getName());
							if(mBlacklisted.contains(info.getName())) {
								Log.d(TAG, info.getName() + " is blacklisted");
								continue;
							}
							mCapabilities = info.getCapabilitiesForType(mType);
							// Without a runtime guard this relies on API 21 or higher, which
							// findCodecName checks before calling.
							mAdaptive = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback) && !mForceNonAdaptive;
							boolean secureSupport = mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
							// The width is capped at 1920, and the height is then the largest one
							// supported at that width. createCodec reads both values for
							// KEY_MAX_WIDTH/HEIGHT and the input size.
							mMaxWidth = mCapabilities.getVideoCapabilities().getSupportedWidths().getUpper();
							if(mMaxWidth > 1920) {
								mMaxWidth  = 1920;
							}
							mMaxHeight = mCapabilities.getVideoCapabilities().getSupportedHeightsFor(mMaxWidth).getUpper();
							Log.d(TAG, "video codec supports adaptive playback: " + mAdaptive + ", max resolution: " + mMaxWidth + "x" + mMaxHeight);
							if (!mAdaptive && !mWhitelisted && !mEncrypted && !mUseNonAdaptive) {
								continue;
							}
							// When security was requested for a DRM stream that needs it, decoders
							// without secure playback are passed over.
							if(requestedSecurity && mRequireSecure && !secureSupport) {
								continue;
							}
							// Returns the first decoder that passes every check, so list order
							// decides between equal candidates.
							return info.getName();
						} catch(Exception e) {
							e.printStackTrace();
							Log.v(TAG, "exception findCodecNameV21: " + e.getMessage());
							// A decoder whose capability query threw is remembered but the search
							// goes on; it is returned only if no decoder passes every check.
							if (mWhitelisted || (mEncrypted || mUseNonAdaptive)) {
								name = info.getName();
							}
						}
					} else {
						if (info.isEncoder()) {
							continue;
						} else {
							try {
								String nm = info.getName();
								if (Build.VERSION.SDK_INT < 21 && "CIPAACDecoder".equals(nm)) {
									continue;
								}
								if ("CIPMP3Decoder".equals(nm)) {
									continue;
								}
								if ("CIPVorbisDecoder".equals(nm)) {
									continue;
								}
								if("AACDecoder".equals(nm)) {
									continue;
								}
								if("MP3Decoder".equals(nm)) {
									continue;
								}
								Log.d(TAG, "possible audio codec canditate: " + info.getName());
								name = info.getName();
								mCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
								return name;
							} catch (Exception e) {
								e.printStackTrace();
								return info.getName();
							}
						}
					}
				}
			}
		}

		return name;
	}

	/**
	 * The boolean is true only for encrypted video. An encrypted stream that finds no decoder
	 * through the API 21 list is retried with the older scan.
	 */
	private String findCodecName() {
		String ret = null;
		if (Build.VERSION.SDK_INT >= 21) {
			ret = findCodecNameV21(mEncrypted && mIsVideo);
			if(mEncrypted && ret == null) {
				ret = findCodecNameV16(mEncrypted && mIsVideo);
			}
		} else {
			ret = findCodecNameV16(mEncrypted && mIsVideo);
		}
		return ret;
	}
	
	/**
	 * Returns the largest luma pixel count over the advertised levels, divided by 4. AVCLevel4,
	 * for example, gives 8192*256 = 2097152 pixels and so 524288. Unknown levels map to -1, which
	 * becomes 0 and never wins the max.
	 */
	public static int maxH264DecodableFrameSize(MediaCodecInfo.CodecCapabilities capabilities) {
	    int result = 0;
	    for (int i = 0; i < capabilities.profileLevels.length; i++) {
	        MediaCodecInfo.CodecProfileLevel lvl = capabilities.profileLevels[i];
	        result = Math.max(avcLevelToMaxFrameSize(lvl.level) / 4, result);
	    }
	    Log.d(TAG, "max pixels is " + result * 4);
	    return result;
	}

	/**
	 * Maximum frame size in macroblocks times 256 pixels per 16x16 macroblock. AVCLevel31, for
	 * example, gives 3600*256 = 921600, exactly 1280x720.
	 */
	private static int avcLevelToMaxFrameSize(int level) {
	    switch (level) {
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel1: return 99 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel1b: return 99 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel12: return 396 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel13: return 396 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel2: return 396 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel21: return 792 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel22: return 1620 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel3: return 1620 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel31: return 3600 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel32: return 5120 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel4: return 8192 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel41: return 8192 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel42: return 8704 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel5: return 22080 * 16 * 16;
	    case MediaCodecInfo.CodecProfileLevel.AVCLevel51: return 36864 * 16 * 16;
	    default: return -1;
	    }
	}
	
	/**
	 * Instanciates the adequate MediaCodec with the appropriate parameters.
	 * 
	 * @throws Exception
	 *             thrown if no Codec matching the parameters could be found
	 */
	private void createCodec() throws Exception {
		Log.d(TAG, "creating a new codec of type " + mType + ", isVideo=" + (mIsVideo ? "true" : "false"));
		// The search also sets mAdaptive, mMaxWidth, mMaxHeight and mMaxFrameSize, which the size
		// settings below depend on.
		String codecName = findCodecName();
		if (codecName == null) {
			Log.d(TAG, "cannot use hardware codecs for type: " + mType);
			throw new Exception("hardware codec unavailable for type: " + mType);
		}
		if (codecName != null) {
			mCodec = MediaCodec.createByCodecName(codecName);
		}
		mCodecName = codecName;
		// A new codec starts with no pending inputs and no buffers handed out.
		mEnqueued = 0;
		mOutputed = new HashMap<Integer, Boolean>();
		// Maximum sizes are only given to adaptive or whitelisted video decoders, so that
		// resolution changes within those limits need no new codec.
		if (mIsVideo && (mAdaptive || mWhitelisted)) {
			if (Build.VERSION.SDK_INT > 18 && !mNoMaxResolution) {
				// The larger of the decoder limit (1920x1088 when unknown) and the stream size: a
				// 3840x2160 stream on a decoder with a 1920 limit, for example, gets 3840 here.
				int width = Math.max(mMaxWidth == 0 ? 1920 : mMaxWidth, mWidth);
				int height = Math.max(mMaxHeight == 0 ? 1088 : mMaxHeight, mHeight);
				Log.d(TAG, "set max video size: " + width + "x" + height);
				mFormat.setInteger(MediaFormat.KEY_MAX_WIDTH, width);
				mFormat.setInteger(MediaFormat.KEY_MAX_HEIGHT, height);
			}
			if (Build.VERSION.SDK_INT >= 21) {
				int maxWidth = mMaxWidth != 0 ? mMaxWidth : 1920;
				int maxHeight = mMaxHeight != 0 ? mMaxHeight : 1088;
				if (mSetMaxInputSize && mAdaptive) {
					// Three quarters of the maximum pixel count, capped at 2 MB: 1920x1088 gives
					// 2088960*3/4 = 1566720 bytes, under the cap.
					mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, Math.min(maxWidth * maxHeight * 3 / 4, 0x00200000 /* 2MB */));
				} else {
					// Zero leaves the input size to the decoder when it is not adaptive or the
					// family is marked not to set it.
					mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
				}
				Log.d(TAG, "max frame size: " + maxWidth + "x" + maxHeight + ", " + (maxWidth * maxHeight * 3/4));
			} else {
				Log.d(TAG, "max frame size(16): " + (mMaxFrameSize != 0 ? mMaxFrameSize : 1920 * 1088 * 3/4));
				if (mSetMaxInputSize && mAdaptive) {
					// Below API 21 the bound comes from the supported levels instead, with
					// 1920*1088*3/4 when no level was recognised.
					mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mMaxFrameSize != 0 ? mMaxFrameSize : 1920 * 1088 * 3/4);
				} else {
					mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
				}
			}
		}
		Log.d(TAG, "will configure codec of type " + mType);
		try {
			// Audio, or video with no Surface, decodes into ByteBuffers; only video with a Surface
			// renders directly.
			mCodec.configure(mFormat, mSurface == null || !mIsVideo ? null : mSurface, mCrypto, 0);
			Log.d(TAG, "codec " + mType + " configured");
		} catch (Exception e) {
			// The codec is released before the error is rethrown, since this instance will not use
			// it.
			mCodec.release();
			e.printStackTrace();
			throw new Exception("could not init codec " + e.getMessage());
		}
		if (mIsVideo && mSurface != null) {
			mCodec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);
		}
		// A freshly created codec is started at once; old-API buffer arrays can only be fetched
		// after start().
		if (!mCodecStarted) {
			try {
				Log.d(TAG, "will start codec (calling start) now " + mType);
				mCodec.start();
				mCodecStarted = true;
				if (sOldAPI) {
					mInputBuffers = mCodec.getInputBuffers();
					mOutputBuffers = mCodec.getOutputBuffers();
				}
				Log.d(TAG, "codec started " + mType);
			} catch (Exception e) {
				throw new Exception("could not init codec " + e.getMessage());
			}
		}
	}

	/**
	 * Closes all cached codecs
	 */
	public static void clearCodecs() {
		// Releases all parked codecs; a release failure for one codec does not stop the others.
		try {
			for (MediaCodec codec : sMediaCodecPerType.values()) {
				try {
					codec.release();
				} catch (Exception e) {

				}
			}
			sMediaCodecPerType.clear();
			sDtsOffsetPerType.clear();
			sEnqueuedPerType.clear();
			sOuputsPerType.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prepares CSD buffers for AAC decoders.
	 * 
	 * @param format
	 *            the MediaFormat to add the CSD buffers to.
	 * @param objType
	 *            object type: 0 or 15 for ADTS streams, 1212367169 for AAC-HE,
	 *            anything else is handled as AAC-LC
	 * @param strData codec extra data, used as is when not empty
	 */
	private void extractAACInfo(MediaFormat format, int objType, ByteBuffer strData) {
		// Non-empty extra data is taken as a ready AudioSpecificConfig and passed on unchanged as
		// csd-0.
		if(strData != null && strData.capacity() > 0) {
			format.setByteBuffer("csd-0", strData);
		} else {
			// Object types 0 and 15 mean the packets carry ADTS headers, which the decoder is told
			// to parse.
			if (objType == 0xf || objType == 0) { // ADTS
				mIsADTS = true;
				format.setInteger(MediaFormat.KEY_IS_ADTS, 1);
			}
			int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			// Without extra data the config is built here: 5 bits of object type, 4 bits of
			// frequency index, 4 bits of channel configuration.
			int type;
			
			if(objType == 1212367169) {
				Log.d(TAG, "This is AAC-HE (maybe V2), sample_rate is " + sampleRate + ", channels=" + channels);
				type = MediaCodecInfo.CodecProfileLevel.AACObjectHE;
			} else {
				Log.d(TAG, "trying with AAC-LC, sample_rate is " + sampleRate + ", channels=" + channels);
				type = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
			}
			
			int freqIndex;
			switch (sampleRate) {
			case 96000:
				freqIndex = 0;
				break;
			case 88200:
				freqIndex = 1;
				break;
			case 64000:
				freqIndex = 2;
				break;
			case 48000:
				freqIndex = 3;
				break;
			case 44100:
				freqIndex = 4;
				break;
			case 32000:
				freqIndex = 5;
				break;
			case 24000:
				freqIndex = 6;
				break;
			case 22050:
				freqIndex = 7;
				break;
			case 16000:
				freqIndex = 8;
				break;
			default:
				// Rates missing from the table use index 4, the 44100 Hz entry.
				freqIndex = 4;
			}
			// Eight channels are written as channel configuration 7, seven channels are rejected,
			// and more than eight throw.
			if (channels == 8) {
				channels = 7;
			} else if (channels == 7) {
				// unsupported
				throw new InvalidParameterException("Do not support that many channels");
			} else if (channels > 8) {
				throw new InvalidParameterException("Do not support that many channels");
			}
			ByteArrayOutputStream csd = new ByteArrayOutputStream(2);
			// For AAC-LC at 44100 Hz in stereo this gives (2<<3)|(4>>1) = 0x12, and the line after
			// the branch gives (0<<7)|(2<<3) = 0x10.
			csd.write((type & 0x1f) << 3 | freqIndex>>1 & 0x7);
			// HE config carries a second frequency index for twice the core rate: 24000 Hz, for
			// example, gives index 6 for the core and index 3 (48000) for the extension.
			if(type == MediaCodecInfo.CodecProfileLevel.AACObjectHE) {
				// extension sample rate, at twice the core sample rate
				int freqIndex2;
				switch (sampleRate * 2) {
				case 96000:
					freqIndex2 = 0;
					break;
				case 88200:
					freqIndex2 = 1;
					break;
				case 64000:
					freqIndex2 = 2;
					break;
				case 48000:
					freqIndex2 = 3;
					break;
				case 44100:
					freqIndex2 = 4;
					break;
				case 32000:
					freqIndex2 = 5;
					break;
				case 24000:
					freqIndex2 = 6;
					break;
				case 22050:
					freqIndex2 = 7;
					break;
				case 16000:
					freqIndex2 = 8;
					break;
				default:
					freqIndex2 = 4;
				}
				csd.write((freqIndex & 0x1)<<7 | (channels & 0xf)<<3 | freqIndex2>>1);
				csd.write((freqIndex2 & 0x1)<<7 | 8);
				csd.write(0);
			} else {
				csd.write((freqIndex & 0x1)<<7 | (channels & 0xf)<<3);
			}
			byte[] conf = csd.toByteArray();
			Log.d(TAG, "conf is " + conf[0] + " " + conf[1]);
			ByteBuffer data = ByteBuffer.wrap(conf);
			format.setByteBuffer("csd-0", data);
		}
	}

	/**
	 * Prepares SPS and PPS buffers from H264 extra data.
	 * 
	 * INT8x4 AVCDecoderConfigurationRecord
	 * 
	 * INT8x1 configurationVersion = 1 | INT8x1 AVCProfileIndication | INT8x1
	 * profile_compatibility | INT8x1 AVCLevelIndication
	 * INT(6)x1 reserved | INT(2)x1 lengthSizeMinusOne | INT(3)x1 reserved | INT(5)x1 numOfSequenceParameterSets
	 * < List of SPS NALU > | INT8x1 numOfPictureParameterSets | < List of PPS NALU >
	 * 
	 * 
	 * 
	 * @param format
	 *            the MediaFormat to add the PPS buffer to
	 * @param strData the avcC extra data
	 */
	private void extractH264Info(MediaFormat format, ByteBuffer strData) {
		// Only avcC extra data, whose first byte is 1, is parsed. Any other extra data leaves
		// mIsAvc false, so packets take the start-code path.
		if (strData.get(0) == 1) {// avcC
			if (strData.capacity() < 7) {
				throw new InvalidParameterException("Extradata too small");
			}
			mIsAvc = true;
			// Low two bits of byte 4 plus one: 0xFF gives 4-byte lengths, 0xFD gives 2-byte
			// lengths.
			mNalUnitLengthSize = (1 + (strData.get(4) & 3));
			int nbSps = strData.get(5) & 0x1f;
			((Buffer) strData).position(6);
			for (int i = 0; i < nbSps; i++) {
				int longueur = readParameterSetLength(strData);
				ByteBuffer sps = ByteBuffer.allocateDirect(longueur);
				sps.order(ByteOrder.BIG_ENDIAN);
				// Copies into the backing array without moving sps's position, so sps already
				// spans the whole parameter set; strData moves past it.
				strData.get(sps.array(), sps.arrayOffset(), longueur);
				// With several SPS units only the last one is kept.
				mSPS = sps;
				// The SPS is only decoded and rewritten when a workaround needs a higher profile
				// or limited frame buffering.
				if(mForceHighProfile || mLimitRefFrameBuffering > 0) {
					try {
						SPS biSps = new SPS();
						biSps.load(sps.array(), sps.arrayOffset(), longueur);
						if(biSps.profile_idc < 100 && mForceHighProfile) {
							biSps.profile_idc = 100;
						}
						mNumRefFrames = biSps.num_ref_frames;
						if(biSps.vuiParams != null) {
							if(biSps.vuiParams.bitstreamRestriction == null && mLimitRefFrameBuffering > 0) {
								biSps.vuiParams.bitstreamRestriction = new SPS.VUIParameters.BitstreamRestriction();
								biSps.vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag = true;
								biSps.vuiParams.bitstreamRestriction.log2_max_mv_length_horizontal = 16;
								biSps.vuiParams.bitstreamRestriction.log2_max_mv_length_vertical = 16;
								biSps.vuiParams.bitstreamRestriction.num_reorder_frames = biSps.num_ref_frames;
								biSps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = biSps.num_ref_frames;
								biSps.vuiParams.bitstreamRestriction.max_bytes_per_pic_denom = 2;
								biSps.vuiParams.bitstreamRestriction.max_bits_per_mb_denom = 1;
							}
							if(biSps.vuiParams.bitstreamRestriction != null) {
								// The buffering depth is first raised to at least num_ref_frames
								// and then replaced by the limit: with 4 reference frames and a
								// limit of 2 the final value is 2.
								if(biSps.vuiParams.bitstreamRestriction.max_dec_frame_buffering < biSps.num_ref_frames) {
									biSps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = biSps.num_ref_frames;
								}
								if(mLimitRefFrameBuffering > 0) {
									biSps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = mLimitRefFrameBuffering;
								}
								if(biSps.vuiParams.bitstreamRestriction.num_reorder_frames < biSps.num_ref_frames) {
									biSps.vuiParams.bitstreamRestriction.num_reorder_frames = biSps.num_ref_frames;
								}
								if(mLimitRefFrameBuffering > 0) {
									biSps.vuiParams.bitstreamRestriction.num_reorder_frames = mLimitRefFrameBuffering;
								}
							}
						}
						// A null result from write() keeps the unmodified copy in mSPS, and so
						// does a parse exception below.
						byte[] spsData = biSps.write();
						if(spsData != null) {
							ByteBuffer ns = ByteBuffer.allocateDirect(spsData.length);
							ns.order(ByteOrder.BIG_ENDIAN);
							ns.put(spsData);
							mSPS = ns;
						}
					} catch(Exception e) {
						e.printStackTrace();
					} catch(Throwable e) {
						throw e;
					}
				}
			}

			if (!strData.hasRemaining()) {
				throw new InvalidParameterException("Extradata too small");
			}
			// The same counter variable now holds the PPS count, read as a full unsigned byte.
			nbSps = strData.get() & 0xff;
			for (int i = 0; i < nbSps; i++) {
				int longueur = readParameterSetLength(strData);
				ByteBuffer pps = ByteBuffer.allocateDirect(longueur);
				pps.order(ByteOrder.BIG_ENDIAN);
				strData.get(pps.array(), pps.arrayOffset(), longueur);
				// csd-1 ends up holding the last PPS; no csd-0 is set here because the SPS goes
				// inline with the first packet.
				format.setByteBuffer("csd-1", pps);
				mPPS = pps;
			}
			// Rewinds both buffers so enqueueInputBuffer can copy them from the start.
			if(mSPS != null && mPPS != null) {
				((Buffer) mSPS).clear();
				((Buffer) mPPS).clear();
			}
		}

	}

	/**
	 * Reads the 16 bit length of a parameter set in the avcC extra data and
	 * checks that the parameter set fits in the remaining data.
	 */
	private static int readParameterSetLength(ByteBuffer data) {
		if (data.remaining() < 2) {
			throw new InvalidParameterException("Extradata too small");
		}
		// Big-endian and unsigned: the bytes 0x00 0x1A give 26, and 0xFF 0xFF gives 65535 rather
		// than -1.
		int length = data.getShort() & 0xffff;
		if (length > data.remaining()) {
			throw new InvalidParameterException("Parameter set larger than extradata");
		}
		return length;
	}

	/**
	 * Queues the buffer for consumption
	 * 
	 * @param buffer
	 *            The AVPacket buffer to consume, null to signal the end of
	 *            the stream.
	 * @param crypto CryptoInfo object for secure decoders
	 * @param dts the packet's DTS
	 * @param pts the packet's PTS
	 * @param duration the packet's duration
	 * @param Flags MediaCodec flags of the packet
	 * @param size not used
	 * @param drop its first element is set to 1 when the frame was dropped
	 * @throws Exception
	 *             Thrown if a CryptoException happens while queuing
	 * @return true if an input buffer was consumed, false if none was available
	 *         or the packet was only used to configure the codec
	 */
	private boolean enqueueInputBuffer(ByteBuffer buffer, MediaCodec.CryptoInfo crypto, long dts, long pts, long duration, int Flags, int size, int[] drop) throws Exception {
		// Takes one input buffer with a 10 ms timeout, writes the packet into it in the form the
		// decoder expects, and queues it with PTS minus mDtsOffset. Before the first keyframe it
		// queues an empty buffer instead.
		ByteBuffer inputBuffer = null;
		boolean invalidData = false;
		// Only a value exactly equal to the sync-frame flag is kept as 1; any other combination,
		// end of stream included, is queued with flags 0.
		int flags = Flags == MediaCodec.BUFFER_FLAG_SYNC_FRAME ? 1 : 0;
		int subSampleCount = 0;
		int position = 0;
		// Per-subsample clear and encrypted byte counts, collected in write order and later copied
		// into the CryptoInfo.
		ArrayList<Integer> secureSampleSizeArray = new ArrayList<Integer>();
		ArrayList<Integer> unsecureSampleSizeArray = new ArrayList<Integer>();
		// Starts the codec lazily after the ADTS probe has reconfigured it; a start failure is
		// reported as consumed so the packet is not offered again.
		if (!mCodecStarted) {
			try {
				Log.d(TAG, "will start codec (calling start) now " + mType);
				mCodec.start();
				mCodecStarted = true;
				if (sOldAPI) {
					mInputBuffers = mCodec.getInputBuffers();
					mOutputBuffers = mCodec.getOutputBuffers();
				}
				Log.d(TAG, "codec started " + mType);
			} catch (Exception e) {
				return true;
			}
		}
		int index = -1;
		try {
			// An IllegalStateException leaves index at -1, which ends in the false return at the
			// bottom.
			index = mCodec.dequeueInputBuffer(10000);
		} catch (IllegalStateException ise) {
			Log.d(TAG, "Illegal state Exception when calling dequeue buffer (" + mType + "): " + ise.getMessage());
		}
		if (index >= 0) {
			if (sOldAPI) {
				inputBuffer = mInputBuffers[index];
			} else {
				inputBuffer = mCodec.getInputBuffer(index);
			}
			// Old-API buffers may still hold the previous position, so they are cleared before
			// writing.
			if (sOldAPI) {
				((Buffer) inputBuffer).clear();
			}
			// A null packet queues an empty buffer carrying the end-of-stream flag.
			if (buffer == null) {
				mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
				return true;
			} else {
				// A new packet after the codec has reported end of stream means playback
				// continues, so the codec is flushed first.
				if (mEndOfStreamReceived) {
					mEndOfStreamReceived = false;
					mCodec.flush();
				}
				ByteBuffer nativeBuffer = buffer;
				if (mIsAvc) {
					boolean sendCSD = false;
					if (!mSentPPS) {
						sendCSD = true;
					}
					// On the first packet, start code plus SPS and start code plus PPS go in front
					// of the frame data, each recorded as a clear subsample.
					if (sendCSD) {
						((Buffer) mSPS).clear();
						((Buffer) mPPS).clear();
						inputBuffer.put((byte)0);
						inputBuffer.put((byte)0);
						inputBuffer.put((byte)0);
						inputBuffer.put((byte)1);
						inputBuffer.put(mSPS);
						// The first subsample's clear size is the buffer position: 4 start-code
						// bytes plus the SPS length.
						subSampleCount += 1;
						position = inputBuffer.position();
						unsecureSampleSizeArray.add(position);
						secureSampleSizeArray.add(0);
						inputBuffer.put((byte)0);
						inputBuffer.put((byte)0);
						inputBuffer.put((byte)0);
						inputBuffer.put((byte)1);
						inputBuffer.put(mPPS);
						unsecureSampleSizeArray.add(inputBuffer.position() - position);
						secureSampleSizeArray.add(0);
						subSampleCount += 1;
						position = inputBuffer.position();
						// For decoders that need the parameter sets in their own buffer, only they
						// are queued and false is returned, so the caller offers the same packet
						// again.
						if(mSendSPSPPSSeparately) {
							int end = inputBuffer.position();
							((Buffer) inputBuffer).position(0);
							((Buffer) inputBuffer).mark();
							((Buffer) inputBuffer).limit(end);
							flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
							mCodec.queueInputBuffer(index, 0, end, 0, 0);
							mSentPPS = true;
							return false;
						}
					}
					// convert length-prefixed NAL units to start code prefixed ones
					int sizeToAdd = 0;
					int byteIndex = 0;
					int byteToAdd = 0;
					int subSampleIndex = 0;
					// Each NAL length prefix is replaced by a 4-byte start code and the unit is
					// copied after it, until the packet is used up.
					while (nativeBuffer.remaining() > 0) {
						sizeToAdd = 0;
						if (mNalUnitLengthSize == 4) {
							sizeToAdd = nativeBuffer.getInt();
						} else if (mNalUnitLengthSize == 2) {
							sizeToAdd = nativeBuffer.getShort() & 0xffff;
						} else {
							// Lengths of 1 or 3 bytes are assembled byte by byte: the 3-byte
							// prefix 00 01 02 gives (1<<8) + 2 = 258.
							if(nalLengthBuffer == null) {
								nalLengthBuffer = new byte[mNalUnitLengthSize];
							}
							nativeBuffer.get(nalLengthBuffer);
							byteToAdd = 0;
							for (byteIndex = 0; byteIndex < mNalUnitLengthSize; byteIndex++) {
								// big-endian length: shift each byte to its position and add it
								byteToAdd = nalLengthBuffer[byteIndex] & 0xff;
								int shiftToRight = mNalUnitLengthSize
										- byteIndex - 1;
								byteToAdd = byteToAdd << (shiftToRight * 8);
								sizeToAdd += byteToAdd;

							}
						}

						// A negative length (a 4-byte prefix of 0x80000000 or more reads negative) or
						// a length past the packet's end stops the conversion. The units already
						// copied are still queued.
						if (sizeToAdd <0
								|| sizeToAdd > nativeBuffer.remaining()) {
							Log.d(TAG, "invalid size for NAL unit: "
									+ sizeToAdd + "/"
									+ mNalUnitLengthSize);
							break;
						}
						// Until the first IDR, each unit's first bytes (at most 16) are peeked
						// through probeBytes, and the mark and reset keep the copy that follows
						// unaffected.
						if (!mStarted) {
							// detection of slice type
							try {
								((Buffer) nativeBuffer).mark();
								nativeBuffer.get(probeBytes, 0, Math.min(sizeToAdd, 16));
								bitReader.reset();
								int currentByte = bitReader.readAlignedByte();
								int type = currentByte & 0x1f;
								if(type == 1) {
									bitReader.advanceByte();
									int currentSliceType = bitReader.advanceByte();
									if(currentSliceType > 4) {
										currentSliceType -= 5;
									}
									mSliceType = currentSliceType;
								} else if(type == 5) {
									// IDR slice
									mStarted = true;
									if (mDtsOffset == -1) {
										mDtsOffset = dts;
									}
								}
							} catch(IOException iof) {
								iof.printStackTrace();
							} finally {
								((Buffer) nativeBuffer).reset();
							}
						}
						inputBuffer.put((byte)0);
						inputBuffer.put((byte)0);
						inputBuffer.put((byte)0);
						inputBuffer.put((byte)1);
						if (nativeBuffer.position() + sizeToAdd > nativeBuffer.capacity()) {
							return true;
						}
						// Setting the limit makes the put copy exactly this one unit.
						try {
							((Buffer) nativeBuffer).limit(nativeBuffer.position() + sizeToAdd);
						} catch(Exception ise) {
							ise.printStackTrace();
							Log.d(TAG, "error setting limit on input, position is " + nativeBuffer.position() + ", size to add is " + sizeToAdd + " and capacity is " + nativeBuffer.capacity());
						}
						inputBuffer.put(nativeBuffer);
						subSampleCount += 1;
						// Each unit uses the clear bytes of the current subsample. A unit shorter
						// than those is counted as all clear and shrinks them. Otherwise it takes
						// that subsample's clear and encrypted sizes and moves on. With clear
						// [100] and encrypted [5000], units of 20 and 5080 give (20,0) and then
						// (80,5000).
						if(crypto != null) {
							if(sizeToAdd < crypto.numBytesOfClearData[subSampleIndex]) {
								unsecureSampleSizeArray.add(sizeToAdd);
								secureSampleSizeArray.add(0);
								crypto.numBytesOfClearData[subSampleIndex] -= sizeToAdd;
							} else {
								unsecureSampleSizeArray.add(crypto.numBytesOfClearData[subSampleIndex]);
								secureSampleSizeArray.add(crypto.numBytesOfEncryptedData[subSampleIndex]);
								subSampleIndex++;
							}
						}
						((Buffer) nativeBuffer).limit(nativeBuffer.capacity());
					}
				} else {
					int spsStart = -1;
					int spsEnd = -1;
					probe: {
						if (!mIsVideo) {
							// For ADTS audio the first packet's header is parsed to build csd-0,
							// and the codec is then reset and reconfigured with it.
							if (mIsADTS) {
								int length = nativeBuffer.remaining();
								((Buffer) nativeBuffer).mark();
								try {
									nativeBuffer.get(probeBytes, 0, Math.min(length, 9));
									bitReader.reset();
									
									// A first byte other than 0xFF fails the sync check: an empty
									// buffer is queued in place of the packet and true is
									// returned, so the packet is dropped.
									if(bitReader.readAlignedByte() != 0xff) {
										mCodec.queueInputBuffer(index, 0, 0, invalidData ? pts - mDtsOffset : 0, 0);
										return true;
									}
									int nbType = bitReader.readAlignedByte(); // end of the sync word, MPEG version, layer and CRC flag
									int syncBits = nbType >> 4;
									if(syncBits != 0xf) {
										mCodec.queueInputBuffer(index, 0, 0, invalidData ? pts - mDtsOffset : 0, 0);
										return true;
									}
									// The two layer bits must be zero; any other value drops the
									// packet as above.
									if((nbType & 0x6) != 0)
									{
										mCodec.queueInputBuffer(index, 0, 0, invalidData ? pts - mDtsOffset : 0, 0);
										return true;
									}
									// Once configured, the header is not parsed again and the
									// packet is queued as it is.
									if (mStarted) {
										((Buffer) nativeBuffer).reset();
										break probe;
									}
									nbType = bitReader.readAlignedByte();
									// With header byte 0x50, for example, the object type is
									// (0x50>>6)+1 = 2 and the frequency index is (0x50>>2)&0xf = 4
									// (44100 Hz). The channels take bit 0 of 0x50 as their top bit
									// and the top two bits of the next byte (0x80 gives 2).
									int objtype = (nbType >> 6) + 1; // object type
									int freqIdx = (nbType >> 2) & 0xf; // sample rate
									int channels = (nbType & 0x1) << 2 | (bitReader.readAlignedByte() >> 6); // channels
									Log.d(TAG, "AAC object type is " + objtype + ", freq_index is " + freqIdx + ", channels " + channels);
									// Indices without a case keep 44100.
									int sampleRate = 44100; // if unknown
									switch(freqIdx) {
									case 0: sampleRate = 96000; break;
									case 1: sampleRate = 88200; break;
									case 2: sampleRate = 64000; break;
									case 3: sampleRate = 48000; break;
									case 4: sampleRate = 44100; break;
									case 5: sampleRate = 32000; break;
									case 6: sampleRate = 24000; break;
									case 7: sampleRate = 22050; break;
									case 8: sampleRate = 16000; break;
									case 9: sampleRate = 12000; break;
									}
									ByteArrayOutputStream csd = new ByteArrayOutputStream(2);
									csd.write((objtype & 0x1f) << 3 | freqIdx>>1 & 0x7);
									if(objtype == MediaCodecInfo.CodecProfileLevel.AACObjectHE) {
										int freqIndex2 = freqIdx - 3;
										csd.write((freqIdx & 0x1)<<7 | (channels & 0xf)<<3 | freqIndex2>>1 & 0x7);
										csd.write((freqIndex2 & 0x1)<<7 | 8);
										csd.write(0);
									} else {
										csd.write((freqIdx & 0x1)<<7 | (channels & 0xf)<<3);
									}
									byte[] conf = csd.toByteArray();
									Log.d(TAG, "conf is " + conf[0] + " " + conf[1]);
									ByteBuffer data = ByteBuffer.wrap(conf);
									mFormat.setByteBuffer("csd-0", data);
									Log.d(TAG, "frequency is " + sampleRate + " with " + channels + " channels");
									mFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
									mFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
									// From API 21 reset() returns the codec to the unconfigured
									// state; older versions release it and create a new one by the
									// same name.
									if (!sOldAPI) {
										mCodec.reset();
									} else {
										String name = mCodecName;
										mCodec.release();
										try {
											if (name != null) {
												mCodec = MediaCodec.createByCodecName(name);
											} else {
												mCodec = MediaCodec.createDecoderByType(mType);
											}
										} catch (Exception e) {
											return false;
										}
									}
									// mCodecStarted false makes the next call start the codec.
									// mStarted true skips this probe from then on, and returning
									// false makes decodeFrame ask for the same packet again.
									mCodec.configure(mFormat, null, mCrypto, 0);
									mCodecStarted = false;
									mOutputFormat = null;
									mStarted = true;
									return false;
								} catch (Exception e) {
									// the packet is queued as is
								}
								((Buffer) nativeBuffer).reset();
							}
						} else {
							nativeBuffer.order(ByteOrder.BIG_ENDIAN);
							((Buffer) nativeBuffer).mark();
							// locate the SPS in the Annex B stream
							if(mForceHighProfile || !mSentPPS) {
								boolean updateEnd = false;
								while (nativeBuffer.remaining() > 0) {
									// A match needs at least three zero bytes followed by 0x01;
									// the byte after that is the NAL header.
									if (nativeBuffer.get() == 0) {
										if (nativeBuffer.remaining() > 0 && nativeBuffer.get() == 0) {
											if (nativeBuffer.remaining() > 0 && nativeBuffer.get() == 0) {
												while (nativeBuffer.remaining() > 0 && nativeBuffer.get() != 1) {
												}
												if (nativeBuffer.remaining() == 0)
													break;
												byte header = nativeBuffer.get();
												int type = header & 0x1f;
												// When units came before the SPS, the mark moves to
												// this unit's start code, 5 bytes before the current
												// position (4 start-code bytes plus the header), so
												// the earlier units are not copied.
												if(updateEnd) {
													// move the mark to the start code of this NAL unit
													int p = nativeBuffer.position();
													((Buffer) nativeBuffer).position(p - 5);
													((Buffer) nativeBuffer).mark();
													((Buffer) nativeBuffer).position(p);
													updateEnd = false;
												}
												// spsStart points at the SPS header byte, and the
												// scan goes on to find where the next start code
												// begins.
												if (type == 7) { // SPS
													spsStart = nativeBuffer.position() - 1;
													continue;
												} else if(!mSentPPS && spsStart < 0) { // skip NAL units before the SPS
													updateEnd = true;
												}
												if (spsStart >= 0) {
													// The next unit's start code begins 5 bytes back,
													// which marks the end of the SPS; an SPS that is the
													// last unit leaves spsEnd at -1 and goes unpatched.
													spsEnd = nativeBuffer.position() - 5;
													break;
												}
											}
										}
									}
								}
							}
							((Buffer) nativeBuffer).limit(nativeBuffer.capacity());
							((Buffer) nativeBuffer).reset();
							// The SPS bytes are copied out, decoded and edited: profiles below 100
							// are raised to 100, the VUI colour and chroma location flags are
							// cleared, and the buffering limits are applied as in extractH264Info.
							if((mForceHighProfile || mLimitRefFrameBuffering > 0) && spsEnd > 0) {
								try {
									biSps = new SPS();
									byte[] data = new byte[spsEnd - spsStart];
									((Buffer) nativeBuffer).position(spsStart);
									nativeBuffer.get(data);
									((Buffer) nativeBuffer).reset();
									biSps.load(data, 0, data.length);
									if(biSps.profile_idc < 100) {
										biSps.profile_idc = 100;
									}
									if(biSps.vuiParams != null) {
										biSps.vuiParams.video_signal_type_present_flag = false;
										biSps.vuiParams.colour_description_present_flag = false;
										biSps.vuiParams.chroma_loc_info_present_flag = false;
										if(biSps.vuiParams.bitstreamRestriction == null && mLimitRefFrameBuffering > 0) {
											biSps.vuiParams.bitstreamRestriction = new SPS.VUIParameters.BitstreamRestriction();
											biSps.vuiParams.bitstreamRestriction.motion_vectors_over_pic_boundaries_flag = true;
											biSps.vuiParams.bitstreamRestriction.log2_max_mv_length_horizontal = 16;
											biSps.vuiParams.bitstreamRestriction.log2_max_mv_length_vertical = 16;
											biSps.vuiParams.bitstreamRestriction.num_reorder_frames = biSps.num_ref_frames;
											biSps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = biSps.num_ref_frames;
											biSps.vuiParams.bitstreamRestriction.max_bytes_per_pic_denom = 2;
											biSps.vuiParams.bitstreamRestriction.max_bits_per_mb_denom = 1;
										}
										if(biSps.vuiParams.bitstreamRestriction != null) {
											if(biSps.vuiParams.bitstreamRestriction.max_dec_frame_buffering < biSps.num_ref_frames) {
												biSps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = biSps.num_ref_frames;
											}
											if(mLimitRefFrameBuffering > 0) {
												biSps.vuiParams.bitstreamRestriction.max_dec_frame_buffering = mLimitRefFrameBuffering;
											}
											if(biSps.vuiParams.bitstreamRestriction.num_reorder_frames < biSps.num_ref_frames) {
												biSps.vuiParams.bitstreamRestriction.num_reorder_frames = biSps.num_ref_frames;
											}
											if(mLimitRefFrameBuffering > 0) {
												biSps.vuiParams.bitstreamRestriction.num_reorder_frames = mLimitRefFrameBuffering;
											}
										}
									}
								} catch(Exception e) {
									// If parsing fails, biSps is null and the packet goes out with
									// its original SPS.
									biSps = null;
								}
							}
						}
					}
					// Start-code packets are queued with their timestamps unchanged.
					mDtsOffset = 0;
					if (!mStarted) {
						mStarted = true;
					}
					// Splices the packet: the bytes up to the SPS, then the rewritten SPS, then
					// everything from the next start code on.
					if (spsEnd > 0 && biSps != null) {
						((Buffer) nativeBuffer).limit(spsStart);
						inputBuffer.put(nativeBuffer);
						inputBuffer.put(biSps.write());
						((Buffer) nativeBuffer).limit(nativeBuffer.capacity());
						((Buffer) nativeBuffer).position(spsEnd);
						inputBuffer.put(nativeBuffer);
					} else {
						inputBuffer.put(nativeBuffer);
					}
				}
				// Packets that come before the first IDR in avcC streams reach the else branch and
				// are replaced by an empty buffer.
				if (mStarted && !invalidData) {
					if (!mSentPPS) {
						mSentPPS = true;
					}
					// The reorder depth grows with the PTS-DTS gap: a gap of 80 ms with a 40 ms
					// duration gives (80/40)+1 = 3.
					if (pts > dts && duration > 0) {
						int idx = (int) ((pts - dts) / duration) + 1;
						if (idx > mCacheSize) {
							mCacheSize = idx;
						}
					}
					try {
						if (mEncrypted && crypto != null) {
							// A sample without subsample data becomes one fully encrypted
							// subsample, whose size is the source buffer's position after the
							// copy.
							if(crypto.numSubSamples == 0) {
								subSampleCount = 1;
								unsecureSampleSizeArray.add(0);
								secureSampleSizeArray.add(buffer.position());
							}
							if (crypto != null) {
								// The collected sizes replace the caller's CryptoInfo arrays, so
								// they match the rewritten buffer layout rather than the original
								// packet.
								crypto.numSubSamples = subSampleCount;
								crypto.numBytesOfClearData = new int[subSampleCount];
								for (int byteIdx = 0; byteIdx < subSampleCount; byteIdx++) {
									crypto.numBytesOfClearData[byteIdx] = unsecureSampleSizeArray.get(byteIdx);
								}
							}
							if (crypto != null) {
								crypto.numBytesOfEncryptedData = new int[subSampleCount];
								for (int byteIdx = 0; byteIdx < subSampleCount; byteIdx++) {
									crypto.numBytesOfEncryptedData[byteIdx] = secureSampleSizeArray.get(byteIdx);
								}
							}
							synchronized (mSecureLock) {
								try {
									mCodec.queueSecureInputBuffer(index, 0, crypto, pts - mDtsOffset, flags);
								} catch (Exception e) {
									Log.d(TAG, "will queue secure input buffer for type " + mType + " - failed: " + e.getMessage());
									throw e;
								}
							}
						} else {
							mCodec.queueInputBuffer(index, 0, inputBuffer.position(), pts - mDtsOffset, flags);
						}
						// Only non-empty buffers are counted as awaiting output, so empty config
						// or drop buffers do not hold up draining.
						if (inputBuffer.position() > 0) {
						mEnqueued += 1;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.d(TAG, "could not enqueue buffer (" + mType + "): " + e.getMessage());
						// Queues the buffer empty so its index goes back to the codec.
						try {
							// try to clear codec
							mCodec.queueInputBuffer(index, 0, 0, pts - mDtsOffset, 0);
						} catch (Exception ex) {
						}
						// Crypto failures are passed on so decodeFrame can return -105; other
						// failures only report the packet as not consumed.
						if (e instanceof MediaCodec.CryptoException) {
							throw e;
						}
						return false;
					}
				} else {
					Log.d(TAG, "ignoring frame, queuing empty buffer, dropped: " + invalidData);
					try {
						// With invalidData false the empty buffer carries timestamp 0.
						mCodec.queueInputBuffer(index, 0, 0, invalidData ? pts - mDtsOffset : 0, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (invalidData) {
						drop[0] = 1;
					}
				}
			}
		} else {
			// No input buffer was free within the timeout, so the caller has to offer the packet
			// again.
			return false;
		}
		return true;
	}

	/**
	 * Scratch buffer for 1- or 3-byte NAL lengths, allocated on first use.
	 */
	private byte nalLengthBuffer[];
	private byte[] probeBytes = new byte[16];
	/**
	 * bitReader reads from probeBytes, so that array is filled just before each read.
	 */
	private LoggingBitReader bitReader = new LoggingBitReader(new ByteArrayInputStream(probeBytes));
	/**
	 * The last SPS decoded from a start-code packet, kept in a field and reused for the splice in
	 * enqueueInputBuffer.
	 */
	private SPS biSps;

	/**
	 * Polls the codec until one decoded buffer has been queued into mOutputs or no buffer is
	 * ready; the timeout is in microseconds. Format and buffer-change events are handled and the
	 * loop polls again.
	 */
	private void dequeueBuffer(int timeout) {
		boolean needOut = true;
		while (needOut) {
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int outputIndex = -1;
			try {
				// An IllegalStateException means the codec is unusable. It is reset, or recreated
				// below API 21, and reconfigured, and all stream state is cleared so decoding
				// restarts from the parameter sets and the next IDR.
				outputIndex = mCodec.dequeueOutputBuffer(info, timeout);
			} catch (IllegalStateException ise) {
				ise.printStackTrace();
				Log.d(TAG, "Illegal state exception when calling dequeue output: " + ise.getMessage());
				mEnqueued = 0;

				if (mCodec != null) {
					if (sOldAPI) {
						String name = mCodecName;
						mCodec.release();
						try {
							if (name != null) {
								mCodec = MediaCodec.createByCodecName(name);
							} else {
								mCodec = MediaCodec.createDecoderByType(mType);
							}
						} catch (IOException e) {
							return;
						}
					} else {
						mCodec.reset();
					}
					mOutputFormat = null;
					try {
						mCodec.configure(mFormat, mSurface == null || !mIsVideo ? null : mSurface, mCrypto, 0);
						mEndOfStreamSignaled = false;
						mEndOfStreamReceived = false;
						mStarted = false;
						mCodecStarted = false;
						mMaxInputSize = -1;
						mEnqueued = 0;
						mOutputs.clear();
						mDtsOffset = -1;
						mLastPts = -1;
						mSentPPS = false;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				return;
			}

			// Picks up the crop rectangle used for the frame sizes passed out below.
			if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				mOutputFormat = mCodec.getOutputFormat();
				if(mOutputFormat.containsKey("crop-left")) {
					mCropLeft = mOutputFormat.getInteger("crop-left");
				}
				if(mOutputFormat.containsKey("crop-top")) {
					mCropTop = mOutputFormat.getInteger("crop-top");
				}
				if(mOutputFormat.containsKey("crop-right")) {
					mCropRight = mOutputFormat.getInteger("crop-right");
				}
				if(mOutputFormat.containsKey("crop-bottom")) {
					mCropBottom = mOutputFormat.getInteger("crop-bottom");
				}
			} else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				if (sOldAPI) {
					if (mOutputs.size() > 0) {
						mOutputs.clear();
					}
					mOutputBuffers = mCodec.getOutputBuffers();
				}
			} else if (outputIndex >= 0) {
				if (sOldAPI && mOutputBuffers == null) {
					mOutputBuffers = mCodec.getOutputBuffers();
				}
				// A buffer can arrive without a prior format-change event, so the format is read
				// here in that case.
				if (mOutputFormat == null) {
					mOutputFormat = mCodec.getOutputFormat();
					if(mOutputFormat.containsKey("crop-left")) {
						mCropLeft = mOutputFormat.getInteger("crop-left");
					}
					if(mOutputFormat.containsKey("crop-top")) {
						mCropTop = mOutputFormat.getInteger("crop-top");
					}
					if(mOutputFormat.containsKey("crop-right")) {
						mCropRight = mOutputFormat.getInteger("crop-right");
					}
					if(mOutputFormat.containsKey("crop-bottom")) {
						mCropBottom = mOutputFormat.getInteger("crop-bottom");
					}
				}
				if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
					mEndOfStreamReceived = true;
				}
				ByteBuffer buffer = null;
				if (sOldAPI) {
					buffer = mOutputBuffers[outputIndex];
				} else {
					buffer = mCodec.getOutputBuffer(outputIndex);
				}
				// The offset removed on input is added back; while it is still -1, the codec's
				// timestamp is used as it is.
				Long pts = info.presentationTimeUs + (mDtsOffset == -1 ? 0 : mDtsOffset);
				if (pts != null) {
					// A frame earlier than the one before it is released without rendering, once
					// the offset is known, and mLastPts moves back to it.
					if (!mEndOfStreamReceived && mLastPts >= 0 && pts < mLastPts) {
						if (mDtsOffset != -1) {
							Log.d(TAG, "will need to reorder our frames ourselves: last was " + mLastPts + " and we got " + pts + " (" + info.presentationTimeUs + " + " + mDtsOffset + " )");
							mLastPts = pts;
							try {
								releaseBuffer(outputIndex, false, 0);
							} catch (Exception e) {

							}
							needOut = false;
							continue;
						}
					}
					mLastPts = pts;
					mGotPic = true;
				}

				// Slots: 0 buffer, 1 offset, 2 size, 3 PTS, 4 flags, 5 width, 6 height, 7 this
				// wrapper, 8 codec index, 9 output format; slots 5 and 6 stay null for audio.
				Object[] tmp = new Object[10];
				tmp[0] = buffer;
				tmp[1] = info.offset;
				tmp[2] = info.size;
				tmp[3] = pts;
				tmp[4] = info.flags;
				// An inclusive crop-right of 1919 gives a width of 1920; without crop data the
				// format width is used.
				tmp[5] = mIsVideo ? mCropRight != 0 ? mCropRight + 1 : mOutputFormat.getInteger(MediaFormat.KEY_WIDTH) : null;
				tmp[6] = mIsVideo ? mCropBottom != 0 ? mCropBottom + 1 : mOutputFormat.getInteger(MediaFormat.KEY_HEIGHT) : null;
				tmp[7] = this;
				tmp[8] = outputIndex;
				tmp[9] = mOutputFormat;
				// Insertion sort by PTS: walk back to the last entry with PTS at most the new one
				// and insert after it. For [10,30] and a new 20 the walk stops at 10, giving
				// [10,20,30]; equal PTS keep their arrival order.
				int i = mOutputs.size() - 1;
				for (; i >= 0; i -= 1) {
					Object[] tmpOut = mOutputs.get(i);
					Long lastPts = (Long) tmpOut[3];
					if (lastPts <= pts) {
						break;
					} else {
						Log.d(TAG, "last obtained pts was " + lastPts + " but current one is " + pts);
					}
				}

				if (i + 1 == mOutputs.size()) {
					mOutputs.add(tmp);
				} else {
					mOutputs.add(i + 1, tmp);
				}
				mEnqueued -= 1;
				mLastOutput = System.currentTimeMillis();
				needOut = false;
			} else {
				// No buffer ready (or another info code), so polling stops.
				needOut = false;
				break;
			}
		}
	}

	/**
	 * Enqueue the provided buffer for consumption by the MediaCodec. This
	 * function will returns the next Frame that can be returned. Frames are
	 * ordered by PTS value.
	 * 
	 * @param buffer
	 *            The Buffer to consume (should contain a complete AVPacket)
	 * @param crypto CryptoInfo object for secure decoders
	 * @param dts the packet's DTS
	 * @param pts the packet's PTS
	 * @param duration the packet's duration
	 * @param flags MediaCodec flags of the packet
	 * @param size not used
	 * @param outputs will contain the next Frame that can be returned
	 * @return 0 if the packet was consumed, -103 if it was not consumed or the codec
	 * was recreated, -104 if the frame was dropped, -105 if a CryptoException was thrown,
	 * -1 if the codec could not be recreated.
	 */
	public int decodeFrame(ByteBuffer buffer, MediaCodec.CryptoInfo crypto, long dts, long pts, long duration, int flags, int size, Object[] outputs) {
		// Return codes: 0 means the packet was consumed, and -103 means it was not, so the same
		// packet must be passed again. Any frame handed out is copied into outputs, which must
		// have room for 10 elements.
		int ret = 0;
		// A null buffer means end of stream: it is signalled once, then output is polled up to 100
		// times at 1 ms each, while nothing is pending and inputs are still outstanding.
		if (buffer == null) {
			if (!mEndOfStreamSignaled) {
				// Set before the call so a CryptoException returns -105; any other exception
				// returns -103.
				ret = -105;
				try {
					if(enqueueInputBuffer(buffer, crypto, dts, pts, duration, flags, 0, mDrop)) {
						mEndOfStreamSignaled = true;
					}
				} catch (MediaCodec.CryptoException ce) {
					return ret;
				} catch (Exception e) {
					return -103;
				}
			}
			int it = 0;
			while (mOutputs.size() == 0 && mEnqueued > 0 && it < 100) {
				dequeueBuffer(1000);
				it += 1;
			}
			ret = 0;
		} else {
			((Buffer) buffer).clear();
			boolean closeCodec = false;
			// closeCodec means the codec may still produce output: a frame arrived within 200 ms,
			// or none has arrived yet. It is false only when no frame has arrived for 200 ms, or
			// when the codec has reported end of stream and no buffers are still handed out.
			if(!mEndOfStreamReceived || mOutputed.size() > 0) {
				long now = System.currentTimeMillis();
				long diff = now - mLastOutput;
				if(diff < 200) {
					closeCodec = true;
				}
			}
			// While a replaced codec drains, output is polled with the packet duration as timeout.
			if(mRecreateCodec) { // process output buffers while the old codec drains
				if(closeCodec && !mEndOfStreamReceived) {
					dequeueBuffer((int)duration);
				}
			}
			if(mRecreateCodec && !mEndOfStreamSignaled) {
				try {
					if(enqueueInputBuffer(null, null, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, mDrop)) {
						mEndOfStreamSignaled = true;
					}
				} catch (MediaCodec.CryptoException ce) {
				} catch (Exception e) {
				}
			}
			// One pending frame is handed out before any input. Without reordering any pending
			// frame qualifies; with reordering, mCacheSize frames must be waiting. -103 makes the
			// caller offer the packet again.
			if ((!mReorder || mEndOfStreamSignaled) && mOutputs.size() > 0 || (mReorder && mOutputs.size() >= mCacheSize)) {
				Object[] tmp = mOutputs.remove(0);
				for (int i = 0; i < tmp.length; i += 1) {
					outputs[i] = tmp[i];
				}
				mOutputed.put((Integer) tmp[8], true);
				return -103;
			}
			if(mRecreateCodec) {
				// Output may still come from the old codec, so a short sleep and a retry follow;
				// the new codec is built only once draining has stalled.
				if(closeCodec) {
					try { Thread.sleep(5);} catch(InterruptedException ie) { ie.printStackTrace(); }
					return -103;
				} else {
					Log.d(TAG, "closing codec now, output size: " + mOutputed.size() + ", enqueued: " + mEnqueued + ", reorder = " + mReorder);
					mRecreateCodec = false;
					try {
						// flush releases the buffers still handed out and resets the stream state
						// before the old codec is released.
						flush();
					} catch(Exception e) {

					}
					try {
						mCodec.stop();
					} catch(Exception e) {

					}
					try {
						mCodec.release();
					} catch(Exception e) {

					}
					mOutputed.clear();
					mCodec = null;
					mCodecStarted = false;
					mDtsOffset = -1;
					mLastPts = -1;
					mSentPPS = false;
					try {
						// The new codec is chosen and sized for the current format; if that fails,
						// -1 is returned.
						createCodec();
					} catch(Exception e) {
						e.printStackTrace();
						return -1;
					}
					return -103;
				}
			}
			// A DTS going backwards is only logged; the packet is still queued.
			if (mLastDts > 0 && dts < mLastDts) {
				Log.d(TAG, "discarding frame, dts " + dts + " < " + mLastDts);
			}
			mDrop[0] = 0;
			ret = -103;
			try {
				// false means no input buffer was free or only parameter sets were sent. With
				// nothing pending, output is polled once and the caller retries the packet.
				if(!enqueueInputBuffer(buffer, crypto, dts, pts, duration, flags, 0, mDrop)) {
					if(mEnqueued <= 0) {
						if (mCodecStarted) {
							dequeueBuffer((int)duration);
						}
						return -103;
					}
					ret = -103;
				} else {
					ret = 0;
				}
			} catch (MediaCodec.CryptoException ce) {
				Log.d(TAG, "CryptoException: " + ce.getMessage());
				return -105;
			} catch (Exception e) {
				return ret;
			}
			// Audio output is polled after every consumed packet; video is polled only below, when
			// the packet could not be queued.
			if (ret == 0 && !mIsVideo) {
				dequeueBuffer((int)duration);
			}
			mLastDts = dts;
			// Gives the codec 10 ms to produce a frame when none is waiting.
			if (mOutputs.size() == 0 && ret == -103) { // give a little time for codec to output a buffer
				dequeueBuffer(10);
			}
		}
		if (ret == 0 && mDrop[0] > 0) {
			ret = -104;
		}
		// After the input step, the next frame is handed out under the same conditions as above,
		// together with the return code.
		if ((!mReorder || mEndOfStreamSignaled) && mOutputs.size() > 0 || (mReorder && mOutputs.size() >= mCacheSize)) {
			Object[] tmp = mOutputs.remove(0);
			for (int i = 0; i < tmp.length; i += 1) {
				outputs[i] = tmp[i];
			}
			mOutputed.put((Integer) tmp[8], true);
		}
		return ret;
	}

	/**
	 * Releases a codec's output buffer
	 * 
	 * @param id
	 *            the id of the buffer to release
	 * @param render only used by video stream, if true then this video packet will be displayed
	 * @param time not used
	 */
	public void releaseBuffer(int id, boolean render, long time) {
		// render true draws the frame to the configured Surface; time is ignored. The index leaves
		// mOutputed even if the release throws.
		try {
			if (mCodec != null) {
				mCodec.releaseOutputBuffer(id, render);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (mOutputed != null) {
				mOutputed.remove(id);
			}
		}
	}

	/**
	 * Flush the codec (clears queued buffer objects and resets the codec's
	 * state).
	 */
	public void flush() {
		// Does nothing before the codec has started. Afterwards it resets the stream state, so the
		// next packets send the parameter sets again and wait for a new IDR.
		if (!mCodecStarted) {
			return;
		}
		try {
			mEndOfStreamSignaled = false;
			mEndOfStreamReceived = false;
			mStarted = false;
			mLastDts = 0;
			mMaxInputSize = -1;
			mEnqueued = 0;

			mDtsOffset = -1;
			mLastPts = -1;
			mSentPPS = false;
			// Buffers handed out and frames still pending are released before MediaCodec.flush(),
			// which makes previously dequeued indices invalid.
			ArrayList<Integer> keys = new ArrayList<Integer>(mOutputed.keySet());
			for (Integer key : keys) {
				try {
					releaseBuffer(key, false, 0);
				} catch (Exception e) {
				}
			}
			while (mOutputs.size() > 0) {
				Object[] obj = mOutputs.remove(0);
				if (obj[8] != null) {
					try {
						releaseBuffer((Integer) obj[8], false, 0);
					} catch (Exception e) {
					}
				}
			}
			mOutputs.clear();
			mCodec.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Relases the underlying MediaCodec. Be careful though, it is possible this
	 * close call will not really release the codec, so make sure you don't
	 * call operations on class members after you are done with the object.
	 */
	@TargetApi(19)
	public void close() {
		try {
			// Audio codecs, and codecs that never started, are released outright; only a running
			// video codec stays for the cache.
			if (!mCodecStarted || !mIsVideo) {
				mCodec.release();
				mCodec = null;
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				Log.d(TAG, "stopping codec because of exception for capabilities for type " + mType);
				mCodec.release();
				mCodec = null;
			} catch (Exception e2) {
				e2.printStackTrace();
				return;
			}
		}
		try {
			// Any codec already parked for this type is released and replaced by this one,
			// together with its timestamp offset, counters and handed-out indices, for the next
			// instance to take over.
			MediaCodec codec = sMediaCodecPerType.remove(mType);
			sDtsOffsetPerType.remove(mType);
			sEnqueuedPerType.remove(mType);
			sOuputsPerType.remove(mType);
			sLastDtsPerType.remove(mType);
			if (codec != null) {
				codec.release();
			}
			if (mCodec != null) {
				sMediaCodecPerType.put(mType, mCodec);
				sDtsOffsetPerType.put(mType, mDtsOffset);
				sEnqueuedPerType.put(mType, mEnqueued);
				sLastDtsPerType.put(mType, mLastDts);
				sOuputsPerType.put(mType, mOutputed);
			}
			// Records the Surface so the next constructor can tell whether the cached codecs are
			// still bound to it.
			if (mSurface != null) {
				sCurrentSurface = new WeakReference<Surface>(mSurface);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
