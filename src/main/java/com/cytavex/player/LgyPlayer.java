package com.cytavex.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * LgyPlayer class.
 * This class manages LgyPlayer instances.
 * <ul>
 * <li>{@link #open(String, boolean) Opens} a resource</li>
 * <li>{@link #setDisplay(SurfaceHolder, int, int, int) Sets} a {@link SurfaceHolder}.</li>
 * <li>{@link #start() Start} playing the resource.</li>
 * <li>{@link #seekTo(long) Seek} inside the media</li>
 * <li>{@link #stop() Stop} playing the media.</li>
 * <li>{@link #release() Release} the instance</li>
 * </ul>
 */
public class LgyPlayer implements SurfaceHolder.Callback {

	/** Version name */
	private static final String VERSION = "2.2.22";
	/** Build Number */
	private static final String BUILD = "3385d76";
	private static final String CLIENT = "Example_Client";

	static private final String TAG = "LgyPlayer";
	static {
		// Static initializers run in textual order, so libraries load in the order listed. A
		// missing one makes loadLibrary throw UnsatisfiedLinkError and fails class initialization.
		System.loadLibrary("openssl");
	}
	static {
		System.loadLibrary("avutil");
	}
	static {
		System.loadLibrary("avcodec");
	}
	static {
		System.loadLibrary("avformat");
	}
	static {
		System.loadLibrary("swscale");
	}
	static {
		System.loadLibrary("swresample");
	}
	static {
		// Devices from Honeycomb (API 11) on load lgyvr40, and older ones load lgyvr23.
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB)
			System.loadLibrary("lgyvr40");
		else
			System.loadLibrary("lgyvr23");
	}
	static {
		System.loadLibrary("lgyarsles");
	}
	static {
		System.loadLibrary("avfilter");
	}
	static {
		System.loadLibrary("avdevice");
	}


	static {
		System.loadLibrary("lgykeytool");
	}
	static {
		System.loadLibrary("lgyplayer");
	}

	public static final int ERROR_UNKNOWN       = 1;
	public static final int ERROR_FILE_IO       = 2;
	public static final int ERROR_FORMAT_UNKNOWN= 3;
	public static final int ERROR_CODEC_UNKNOWN = 4;
	public static final int ERROR_NOT_INITIALIZED = 5;
	public static final int ERROR_NOT_PREPARED    = 6;
	public static final int ERROR_NOT_PLAYING     = 7;
	public static final int ERROR_DRM             = 8;


	public static final int RESULT_OK             = 0;

	/** @hide */
	public static final int INFO_TRACK_CHANGE_COMPLETED   = 768;

	public static final String PARAM_CACHE_FOLDER                   = "cache_folder";
	public static final String PARAM_STREAMING_BANDWIDTH_FRACTION   = "bandwidth_fraction";
	public static final String PARAM_STREAMING_MAX_VIDEO_BITRATE    = "max_video_bitrate";
	public static final String PARAM_STREAMING_MAX_WIDTH            = "max_width";
	public static final String PARAM_STREAMING_MAX_HEIGHT           = "max_height";
	public static final String PARAM_START_QUALITY                  = "max_initial_bitrate";
	public static final String PARAM_START_LOW_QUALITY              = "start_low_profile";
	public static final String PARAM_LGYSLICE_KEY                   = "slice_key";
	public static final String PARAM_LGYSLICE_IV                    = "slice_IV";
	public static final String PARAM_FORCE_VIDEO_LEVEL              = "force_video_level";
	public static final String PARAM_FORCE_AUDIO_LEVEL              = "force_audio_level";
	public static final String PARAM_PIXELS_LIMIT                   = "pixels_limit";
	public static final String PARAM_HD_ROOT_ALLOWED                = "HD_ROOT_ALLOWED";
	public static final String PARAM_HD_ROOT_MAX_PIXELS             = "HD_ROOT_MAX_PIXELS";
	public static final String PARAM_HD_ROOT_MAX_BITRATE            = "HD_ROOT_MAX_BITRATE";
	public static final String PARAM_USER_AGENT                     = "user_agent";

	protected static final String PARAM_DATA_FOLDER                   = "data_path";

	protected MediaPlayer.OnPreparedListener  mPreparedListener = null;
	protected MediaPlayer.OnErrorListener  mErrorListener = null;
	protected MediaPlayer.OnCompletionListener  mCompleteListener = null;
	protected MediaPlayer.OnBufferingUpdateListener mBufferingListener = null;
	protected MediaPlayer.OnVideoSizeChangedListener mVideoSizeChanged = null;
	protected MediaPlayer.OnInfoListener mInfoListener = null;
	protected ExtraInfoListener mExtraInfoListener = null;
	protected OnSubtitleEventListener mSubtitleListener = null;
	protected OnSEIMetadataListener mSEIListener = null;
	protected AdaptiveStreamingListener mAdaptiveListener = null;
	
	protected SurfaceHolder                   mHolder = null;
	protected Surface						  mSurface = null;

	private int 							  mBackgroundColor = 0;
	private boolean                           mScreenOnWhilePlaying = true;

	protected int mSampleRate = 44100;
	protected int mSampleCount = 512;
	protected int mOutputLatency = 50;

	/**
	 * The no-arg Handler binds to the Looper of the thread that constructs the player. Listener
	 * callbacks and subtitle view changes all run on that thread, so construct the player on a
	 * Looper thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A show always hides and drops every current complex subtitle first, so at most one
			// is on screen at a time.
			if( msg.what==EVENT_TYPE_SHOW_COMPLEX_SUBTITLE ) {
				// clear current subtitles
				for(LgySubtitle st : mSubtitles) {
					st.hide();
				}
				mSubtitles.clear();
				// show new one
				if( msg.obj != null ) {
					LgySubtitle st = (LgySubtitle) msg.obj;
					st.show(mSubtitleContainer);
					mSubtitles.add(st);
				}
			}
			else if( msg.what==EVENT_TYPE_HIDE_COMPLEX_SUBTITLE ) {
				// remove from list and hide it
				if( msg.obj != null && mSubtitles.contains(msg.obj)) {
					LgySubtitle st = (LgySubtitle) msg.obj;
					st.hide();
					mSubtitles.remove(st);
				}
			}
			else
				handleEvent(msg.what, msg.arg1, msg.arg2, msg.obj);
		}

	};

	class SetSurfaceSizeRunnable implements Runnable{
		private int width;
		private int height;
		private SurfaceHolder holder;

		public SetSurfaceSizeRunnable(SurfaceHolder holder, int width, int height){
			this.width = width;
			this.height = height;
			this.holder = holder;
		}
		@Override
		public void run() {
			holder.setFixedSize(width, height);
		}
	}

	/** LgyPlayer internal state */
	protected int                             mPlayerContext = 0;

	/** Bitmaps used for software rendering */
	private Bitmap[]							mRenderBitmaps = new Bitmap[4];
	/** Checkin Manager*/
	protected CheckinManager mCheckinManager = null;
	protected Context                             mContext = null;
	private Paint                              mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private int									mSurfaceWidth = 0;
	private int									mSurfaceHeight = 0;
	private Rect								mInRect = new Rect();
	private Rect								mOutRect = new Rect();
	/**
	 * -1 means nothing has been rendered yet, and surfaceChanged skips redrawing.
	 */
	private int									mLastRenderedBitmap = -1;

	/** Subtitles */
	private LgySubtitle mSubtitle;
	private ArrayList<LgySubtitle> mSubtitles = new ArrayList<LgySubtitle>();
	private FrameLayout 				mSubtitleContainer;
	
	/**
	 * Default constructor. Creates an instance of LgyPlayer (native side).
	 * Must call {@link #setDisplay(SurfaceHolder, int, int, int)}
	 * to set the SurfaceHolder to rendering.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public LgyPlayer(Context context) {
		// This must come first, because the sample rate, frame count and latency it sets are
		// passed to initializePlayer.
		initSampleRate(context);
		mContext = context;
		mPlayerContext = initializePlayer(this, context, mSampleRate, mSampleCount, mOutputLatency);
		mCheckinManager = CheckinManager.getInstance(mContext);
		try {
			File dataDir = context.getFilesDir();
			if( ! dataDir.exists() )
				dataDir.mkdirs();
			// The data folder is passed with a trailing '/'. Any exception here is swallowed, so
			// the player still exists without these params.
			setParam(mPlayerContext, PARAM_DATA_FOLDER, dataDir.getAbsolutePath()+"/");
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// The width is cast to long before multiplying, so large screens do not overflow int.
			// For example, 1920x1080 gives 2073600.
			setParam(mPlayerContext, PARAM_PIXELS_LIMIT, String.valueOf((long)metrics.widthPixels*metrics.heightPixels));
		}catch(Exception ignored) {}
	}

	/**
	 * Constructor that skips the native player initialization when isNonNative is true.
	 * @param context
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected LgyPlayer(Context context, boolean isNonNative)
	{
		// With isNonNative true, mPlayerContext stays 0, so every method calling
		// checkPlayerContext throws IllegalStateException.
		mCheckinManager = CheckinManager.getInstance(context);
		mContext = context;
		initSampleRate(context);
		if( ! isNonNative )
		{
			mPlayerContext = initializePlayer(this, context, mSampleRate, mSampleCount, mOutputLatency);
			try {
				// set data folder
				File dataDir = context.getFilesDir();
				if( ! dataDir.exists() )
					dataDir.mkdirs();
				setParam(mPlayerContext, PARAM_DATA_FOLDER, dataDir.getAbsolutePath()+"/");
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				// This constructor passes four times the screen area, e.g. 1920x1080 gives
				// 8294400.
				setParam(mPlayerContext, PARAM_PIXELS_LIMIT, String.valueOf(4*(long)metrics.widthPixels*metrics.heightPixels));
			}catch(Exception ignored) {}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	protected void initSampleRate(Context context) {
		mSampleRate = 44100;
		// AudioTrack.getMinBufferSize returns bytes, and a 16-bit stereo frame is 4 bytes, so
		// dividing by 4 gives frames. For example, 3528 bytes gives 882 frames. A negative error
		// code from the call divides to 0 here.
		mSampleCount = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)/4;
		// native output properties are available from JELLY_BEAN_MR1
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			String nativeSampleRate  = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			String nativeSampleSize = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			if( nativeSampleRate != null && nativeSampleSize != null ) {
				// These parseInt calls sit outside the try below, so a non-numeric property
				// propagates NumberFormatException out of the constructor. The device frame count
				// can only lower mSampleCount, never raise it.
				mSampleRate = Integer.parseInt(nativeSampleRate);
				int deviceSampleCount = Integer.parseInt(nativeSampleSize);
				if( deviceSampleCount<mSampleCount)
					mSampleCount = deviceSampleCount;
			}
			try {
				// getOutputLatency is looked up by reflection. If the lookup or the invocation
				// fails, the catch below keeps the default mOutputLatency of 50 ms.
				Method getOutputLatency = audioManager.getClass().getMethod("getOutputLatency", int.class);
				Object rc = getOutputLatency.invoke(audioManager, AudioManager.STREAM_MUSIC);
				if( rc != null ) {
					// Only values in (0, 200] ms are kept, and anything else becomes 50. Devices
					// with the low-latency audio feature are further capped at 50. For example,
					// 120 stays 120 normally but becomes 50 with low latency, and 250 always
					// becomes 50.
					mOutputLatency = (Integer) rc;
					// out-of-range latency falls back to 50ms
					if( mOutputLatency<=0||mOutputLatency>200)
						mOutputLatency = 50;
					// cap latency at 50ms on low latency audio devices
					if( context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY) && mOutputLatency > 50 ) {
						mOutputLatency = 50;
					}
				}
			} catch (Exception ignored ) {}
		}
		// On this model before API 21, a sample count under 1024 is quadrupled, e.g. 256 becomes
		// 1024. Counts of 1024 or more are left as they are.
		if( Build.MODEL != null && Build.MODEL.equalsIgnoreCase("BouygtelTV") && Build.VERSION.SDK_INT < 21 ) {
			if( mSampleCount < 1024) {
				mSampleCount *= 4;
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void release() {
		// Zeroing the context makes release idempotent and stops finalize from calling uninit a
		// second time.
		if (mPlayerContext != 0) {
			uninit(mPlayerContext);
			mPlayerContext = 0;
		}
	}

	/**
	 * Only some public methods call this. Those that don't pass the context to native code as it
	 * is, 0 after release.
	 */
	private void checkPlayerContext() {
		if( mPlayerContext == 0)
			throw new IllegalStateException(EXCEPTION_NOT_INITIALIZED);
	}

	public void setIOCallback(int fd) {
		checkPlayerContext();
		setIOCallback(mPlayerContext, fd);
	}

	public void setDRMCallback(int type, int id) {
		checkPlayerContext();
		setDRMCallback(mPlayerContext, type, id);
	}

	private native static void setIOCallback(int context, int fd);
	private native static void setDRMCallback(int context, int type, int id);
	public int setProtection(int drmType) {
		checkPlayerContext();
		return setProtection(mPlayerContext, drmType);
	}
	private static native int setProtection(int context, int drmType);

	private native static int initializePlayer(LgyPlayer player, Context context, int rate, int minBufferSize, int outputLatency);
	private native static void uninit(int context);

	private static String cleanPath(String path) {
		try {
			if( path!=null && path.startsWith("file://") ) {
				File f = new File(path.replace("file://", ""));
				return f.getCanonicalPath().replace("file://", "");
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		return path;
	}
	/**
	 * Opens a resource, and prepare it to perform transportation.
	 * @param path least suitable uri
	 * @param seekable true if protocol is seekable
	 * @return RESULT_OK if success
	 */
	public int open(String path, boolean seekable) {
		checkPlayerContext();
		// clear hardware codecs
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.JELLY_BEAN)
			HardwareCodec.clearCodecs();
		// Usage is reported on every open, before the native open and whatever its result.
		mCheckinManager.reportUsage(get_client_name(), CheckinManager.LgyProduct.LGY_PLAYER, VERSION, BUILD, null, false);
		return open(mPlayerContext, cleanPath(path), seekable);
	}

	/**
	 * Add a new source to the current stream.
	 *
	 * @param path url to stream (or local path)
	 * @return result of the native call
	 */
	public int addSource(String path) {
		return addSource(mPlayerContext, path, false);
	}

	/**
	 * Sets the {@link android.view.SurfaceView} to use for rendering.
	 * @param handle surface handler.
	 * @param w Width of the rectangle in witch the video will render.
	 * @param h Height of the rectangle in witch the video will render.
	 * @param backgroundColor background color used on non/partially video content
	 */
	public void setDisplay(SurfaceHolder handle, int w, int h, int backgroundColor) {
		checkPlayerContext();
		// The old holder's callback is removed before the new one is attached, so surface events
		// from the old holder stop reaching this player.
		if( mHolder != null )
		{
			mHolder.removeCallback(this);
			mHolder = null;
		}
		mHolder = handle;
		if( mHolder != null )
		{
			mHolder.addCallback(this);
			mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
		}
		mBackgroundColor = backgroundColor;
		if( mPlayerContext != 0 ) {
			setSurface(mPlayerContext, handle, w, h, backgroundColor);
		}
		// A null holder also clears hardware codecs on API 16 and up.
		if(handle == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			HardwareCodec.clearCodecs();
	}

	/**
	 * mHolder keeps its value here, so renderBitmap and setScreenOnWhilePlaying still target it.
	 */
	public void setSurface(Surface surf) {
		checkPlayerContext();
		if( mHolder != null )
		{
			mHolder.removeCallback(this);
		}
		mSurface = surf;
		if( mPlayerContext != 0 ) {
			setSurface(mPlayerContext, surf);
		}
		if(surf == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			HardwareCodec.clearCodecs();

	}

	/**
	 * This method could be called only when a 'PREPARED' event has been received
	 * @return RESULT_OK if success
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public int start() {
		checkPlayerContext();
		return start(mPlayerContext);
	}


	/**
	 * If the player is playing, then pause it.
	 * @return RESULT_OK if success
	 */
	public int pause() {
		checkPlayerContext();
		return pause(mPlayerContext);
	}

	/**
	 * If the player is playing, then stop it.
	 * @return RESULT_OK if success
	 */
	public int stop() {
		checkPlayerContext();
		int ret = stop(mPlayerContext);
		// Subtitles are cleared whatever the native stop returned.
		clearSubtitles();
		return ret;

	}

	public int getVideoWidth() {
		return getVideoWidth(mPlayerContext);
	}

	public int getVideoHeight() {
		return getVideoHeight(mPlayerContext);
	}
	
	/** Returns the Picture (stream) Aspect Ratio */
	public double getPictureAspectRatio() {
		return getPictureAspectRatio(mPlayerContext);
	}
	
	/** Returns the Pixel Aspect Ratio */
	public double getSampleAspectRatio() {
		return getSampleAspectRatio(mPlayerContext);
	}

	/**
	 * Return the current position of the stream.
	 * For live content, see {@link #getLivePosition()}
	 * @return position in millisecond
	 */
	public long getPosition() {
		return getPosition(mPlayerContext);
	}

	/**
	 * Return the current position of the stream, relative to the beginning of broadcast (LIVE+DVR)
	 * @return position in millisecond
	 */
	public long getLivePosition() {
		return getLivePosition(mPlayerContext);
	}
	
	
	/**
	 * Return the current duration of the live stream.
	 *
	 * @return duration in millisecond
	 */
	public long getLiveDuration() {
		return getLiveDuration(mPlayerContext);
	}


	/**
	 * This method returns the DVR window in ms.
	 *
	 * @return duration of the DVR Window in millisecond
	 */
	public long getLiveDVRWindow() {
		return getLiveDVRWindow(mPlayerContext);
	}

	/**
	 * Seek the position in the stream. Set the new current position.
	 *
	 * @param ms the position to seek to, in millisecond.
	 * @return true if success, false otherwise.
	 */

	public boolean setPosition(long ms) {
		// A native result of 0 means success.
		return setPosition(mPlayerContext, ms) == 0;
	}

	/**
	 * Seek the position in the live stream. Set the new current position.
	 * @param ms the position to seek to, in millisecond.
	 * @return true if success, false otherwise.
	 */

	public boolean setLivePosition(long ms) {
		return setLivePosition( mPlayerContext, ms)==0;//if return 0, it's a success otherwise it's an error
	}

	/**
	 * Clear displayed subtitles and seek the position in the stream.
	 *
	 * @param ms the position to seek to, in millisecond.
	 * @return true if success, false otherwise.
	 */
	public boolean seekTo( long ms ) {
		clearSubtitles();
		return setPosition(ms);
	}

	/**
	 * Return the duration of the stream
	 * @return duration of the stream in ms
	 */
	public long getDuration() {
		return getDuration(mPlayerContext);
	}

	/**
	 * Return all tracks available in the stream.
	 * @return array of available tracks
	 */
	public LgyTrack[] getTracks()
	{
		return getTracks(mPlayerContext);
	}

	/**
	 * Activate a specific track.
	 * Track info must be retrieved with {@link #getTracks()}
	 * @param trackType track type (ex: TrackType.Video)
	 * @param mode track mode (usually index in Track array)
	 * @return true if track is activated, false if something is wrong.
	 */
	public boolean selectTrack(LgyTrack.TrackType trackType, int mode) {
		// The enum ordinal is what the native side receives, so reordering TrackType constants
		// changes which track type is selected. The same holds for getSelectedTrack.
		return selectTrack(mPlayerContext, trackType.ordinal(), mode);
	}

	/**
	 * Returns the selected track index
	 * @param trackType track type (ex: TrackType.Video)
	 * @return index of the selected track, in array returned by {@link #getTracks()}
	 */
	public int getSelectedTrackIndex(LgyTrack.TrackType trackType) {
		return getSelectedTrack(mPlayerContext, trackType.ordinal());
	}

	/**
	 * Return true if the player has started, and not paused.
	 * @return true if playing, false if not
	 */
	public boolean isPlaying() {
		return isPlaying(mPlayerContext);
	}

	/**
	 * Return true if the content is live.
	 * @return true if live, false if not
	 */
	public boolean isLive() {
		return isLive(mPlayerContext);
	}

	/**
	 * Set a parameter, in String, to specified value.
	 * @param name parameter name. See {@link #PARAM_CACHE_FOLDER}
	 * @param value new value. Values are always String, but are casted to right type in native lib
	 * @return RESULT_OK if parameter has been set.
	 */
	public int setParam(String name, String value) {
		return setParam(mPlayerContext, name, value);
	}

	private native static boolean selectTrack(int context, int type, int mode);
	private native static int pause(int context);
	private native static int start(int context);

	private native static int stop(int context);

	private native static int open(int context, String path, boolean seekable);
	private native static int getVideoWidth(int context);
	private native static int getVideoHeight(int context);
	private native static double getPictureAspectRatio(int context);
	private native static double getSampleAspectRatio(int context);
	private native static LgySubtitle getCurrentSubtitle(int context, int index);
	private native static long getPosition(int context);
	private native static long getLivePosition(int context);
	private native static long getLiveDuration(int context);
	private native static long getLiveDVRWindow(int context);
	private native static long getDuration(int context);
	private native static LgyTrack[] getTracks(int context);
	private native static boolean isPlaying(int context);
	private native static boolean isLive(int context);
	private native static int getSelectedTrack(int context, int type);
	private native static void setLibCallback(int context);
	private native static int setPosition(int context, long ms);
	private native static int setLivePosition(int context,long ms);
	protected static native int setParam(int context, String name, String value);

	private static native int addSource(int context, String path, boolean ignoreExtra);
	
	public native static String getVersionName();
	
	public native static void setLogsEnabled(boolean enable);

	private native static void set_choreographer_info(int context, long last, long delay);

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static class ChoreographerCallback implements Choreographer.FrameCallback {
		public int mPlayerContext = 0;
		private long mPrevious = 0;
		private double mRefreshRate = 25;

		public ChoreographerCallback(int context, double refreshRate) {
			mPlayerContext = context;
			mRefreshRate = refreshRate;
		}

		public void reset() {
			mPrevious = 0;
		}

		@Override
		public void doFrame(long frameTimeNanos) {
			if( mPrevious != 0 ) {
				if( mPlayerContext != 0 ) {
				    // This is the second callback of a sampling pair. It reports the previous
				    // frame time in microseconds and the expected frame interval in microseconds,
				    // then resamples 5 s later. For example, 60 Hz gives (1/60)*1e6 = 16666 µs,
				    // and the default 25 Hz gives 40000 µs.
				    set_choreographer_info(mPlayerContext, mPrevious/1000, (long) ((1d/mRefreshRate)*1e6));	
						reset();
						Choreographer.getInstance().postFrameCallbackDelayed(this, 5000);	
			    }
			}
			else {
			    // The frame time is normally already in the past, so this is usually negative.
			    // Clamped to 0 ms, it asks for the very next frame, whose time becomes the second
			    // sample. Once mPlayerContext is 0, neither branch reposts, so sampling stops.
			    long delay = frameTimeNanos - System.nanoTime();
			    delay/=1000000L;
			    delay = Math.max(0, delay);
			    if( mPlayerContext != 0)
				    Choreographer.getInstance().postFrameCallbackDelayed(this, delay);	
			    mPrevious = frameTimeNanos;
			}
		}
		
	}

	protected static native String get_client_name();

	/**
	 * This may run on any thread. Listener and view work is forwarded through mHandler, and the
	 * return value is always 0.
	 */
	protected int onEvent(int iEventType, int arg1, int arg2, Object obj) {

		Message msg = mHandler.obtainMessage(iEventType, arg1, arg2, obj);
		// Surface-size events jump ahead of everything already queued.
		if( iEventType == EVENT_TYPE_SET_SURFACE_SIZE)
			mHandler.sendMessageAtFrontOfQueue(msg);
		else if( iEventType == EVENT_TYPE_DISPLAY_SUBTITLE ) {
			if( mSubtitleListener != null ) {
				// get the subtitle from the player
				final LgySubtitle subtitle = getCurrentSubtitle(mPlayerContext, arg1);
				if( subtitle != null)
					postSubtitle(subtitle);
			}
		}
		else
			mHandler.sendMessage(msg);
		
		return 0;
	}

	private void postSubtitle(final LgySubtitle subtitle) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The listener is read again when the runnable runs, since it can be replaced or
				// cleared after posting.
				if( mSubtitleListener != null )
					mSubtitleListener.onShowSubtitle(subtitle);
			}
		});
	}

	/**
	 * MediaPlayer-style listeners always receive null in place of the MediaPlayer argument.
	 */
	private void handleEvent(int iEventType, int arg1, int arg2, Object obj) {
		switch( iEventType ) {
			case EVENT_TYPE_ERROR:
				if( mErrorListener != null )
					mErrorListener.onError(null, arg1, arg2);
				break;
			case EVENT_TYPE_OPEN_COMPLETE:
				if( mPreparedListener != null )
					mPreparedListener.onPrepared(null);
				break;
			case EVENT_TYPE_END_OF_STREAM:
				if( mCompleteListener != null )
					mCompleteListener.onCompletion(null);
				break;
			case EVENT_TYPE_BUFFERING_START:
				// Buffering start and end are mapped onto the percent callback as 0 and 100.
				if( mBufferingListener != null )
					mBufferingListener.onBufferingUpdate(null, 0);
				break;
			case EVENT_TYPE_BUFFERING_END:
				if( mBufferingListener != null )
					mBufferingListener.onBufferingUpdate(null, 100); // must be 100
				break;
			case EVENT_TYPE_BUFFERING_UPDATE:
				if( mBufferingListener != null )
					mBufferingListener.onBufferingUpdate(null, arg1);
				break;
			case EVENT_TYPE_VIDEO_SIZE_CHANGED:
				if( mVideoSizeChanged != null )
					mVideoSizeChanged.onVideoSizeChanged(null, arg1, arg2);
				break;
			case EVENT_TYPE_HIDE_SUBTITLE:
				if( mSubtitleListener != null )
					mSubtitleListener.onHideSubtitle(arg1);
				break;
			case EVENT_TYPE_TRACK_CHANGE_COMPLETED:
				if( mInfoListener != null )
					mInfoListener.onInfo(null, INFO_TRACK_CHANGE_COMPLETED, arg1);
				break;
			case EVENT_TYPE_INFO:
				if(mExtraInfoListener!=null )
					mExtraInfoListener.onExtraInfo(arg1, arg2, obj);
				break;
			case EVENT_TYPE_AUDIO_LEVEL_CHANGED:
				if(mAdaptiveListener!=null)
					mAdaptiveListener.onNewAudioLevelSelected(arg1, arg2);
				break;
			case EVENT_TYPE_VIDEO_LEVEL_CHANGED:
				if(mAdaptiveListener!=null)
					mAdaptiveListener.onNewVideoLevelSelected(arg1, arg2);
		}
	}

	private static final String EXCEPTION_NOT_INITIALIZED = "Player is not initialized";
	protected static final int EVENT_TYPE_ERROR 							= 1;
	protected static final int EVENT_TYPE_OPEN_COMPLETE 					= 2;
	protected static final int EVENT_TYPE_END_OF_STREAM 					= 3;
	protected static final int EVENT_TYPE_BUFFERING_START 				= 4;
	protected static final int EVENT_TYPE_BUFFERING_END 					= 5;
	protected static final int EVENT_TYPE_BUFFERING_UPDATE 				= 6;
	protected static final int EVENT_TYPE_VIDEO_SIZE_CHANGED 				= 7;
	protected static final int EVENT_TYPE_DISPLAY_SUBTITLE    			= 8;
	protected static final int EVENT_TYPE_HIDE_SUBTITLE    				= 9;
	protected static final int EVENT_TYPE_AUDIO_LEVEL_CHANGED     		= 10;
	protected static final int EVENT_TYPE_VIDEO_LEVEL_CHANGED     		= 11;
	protected static final int EVENT_TYPE_TRACK_CHANGE_COMPLETED     		= 12;
	protected static final int EVENT_TYPE_INFO     						= 15;
	/**
	 * Negative codes cannot collide with the positive event codes. The two complex-subtitle codes
	 * are handled in handleMessage and never reach handleEvent.
	 */
	protected static final int EVENT_TYPE_SHOW_COMPLEX_SUBTITLE    		= -300;
	protected static final int EVENT_TYPE_HIDE_COMPLEX_SUBTITLE    		= -301;
	protected static final int EVENT_TYPE_SET_SURFACE_SIZE 				= -123;


	public interface OnSubtitleEventListener {
		void onShowSubtitle(LgySubtitle subtitle);
		void onHideSubtitle(int subtitle);
	}

	public interface OnSEIMetadataListener {
		void onSEIUserDataReceived(byte[] rawdata, byte[] useradata);
	}

	public interface AdaptiveStreamingListener {
		void onNewVideoLevelSelected(int index, int bandwidth);
		void onNewAudioLevelSelected(int index, int bandwidth);
	}

	public void setOnSubtitleEventListener(OnSubtitleEventListener listener) {
		mSubtitleListener = listener;
	}

	public void setOnSEIMetadataListener(OnSEIMetadataListener listener) {
		mSEIListener = listener;
	}

	public void setAdaptiveStreamingListener(AdaptiveStreamingListener listener) {mAdaptiveListener = listener;}

	/**
	 * Sets the callback to be invoked when the player is ready for playback. This basically mirror the "EVENT_TYPE_OPEN_COMPLETE"
	 *
	 * @param listener the callback that will be run
	 */
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mPreparedListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mErrorListener = listener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) { mInfoListener = listener;}

	public void setExtraInfoListener(ExtraInfoListener l) { mExtraInfoListener = l; }

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mCompleteListener = listener;
	}

	public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		mBufferingListener = listener;
	}

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mVideoSizeChanged = listener;
    }

    	public interface ExtraInfoListener {
		int EXTRA_INFO_IP_ADDRESS = 256;
		int EXTRA_INFO_FRAME_DROPPED = 512;

		/**
		 * onExtraInfo callback
		 * @param what extra info id (see {@link ExtraInfoListener#EXTRA_INFO_IP_ADDRESS} or {@link ExtraInfoListener#EXTRA_INFO_FRAME_DROPPED})
		 * @param value depending on what value
		 * @param buffer raw data (if needed)
		 */
    	void onExtraInfo(int what, int value, Object buffer);
    }

	private void renderBitmap(int index) {
		// Rendering is synchronized on this, as surfaceChanged is, so both never lock the holder's
		// canvas at once. The index must be 0..3. A null bitmap throws NullPointerException, which
		// the catch below prints and swallows.
		synchronized (this) {

			Canvas canvas = null;
			try {
				// The source rectangle is only recomputed when the bitmap size differs from the
				// last one drawn.
				if( mSurfaceWidth==0 ||mSurfaceHeight==0 || mSurfaceWidth != mRenderBitmaps[index].getWidth() ||mSurfaceHeight != mRenderBitmaps[index].getHeight() ) {
					mSurfaceWidth = mRenderBitmaps[index].getWidth();
					mSurfaceHeight = mRenderBitmaps[index].getHeight();
					mInRect.left = 0;
					mInRect.top = 0;
					mInRect.right = mSurfaceWidth;
					mInRect.bottom = mSurfaceHeight;
				}
				canvas = mHolder.lockCanvas();
				if (canvas != null) {
					mLastRenderedBitmap = index;
					mOutRect.left = 0;
					mOutRect.right = 0;
					mOutRect.right = canvas.getWidth();
					mOutRect.bottom = canvas.getHeight();
					// The frame is stretched to the full canvas, and black is drawn first so
					// nothing from the previous frame remains.
					canvas.drawColor(Color.BLACK);
					canvas.drawBitmap(mRenderBitmaps[index], mInRect, mOutRect, mPaint);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// unlockCanvasAndPost is only called when lockCanvas returned a canvas.
				if (canvas != null) {
					try {
						mHolder.unlockCanvasAndPost(canvas);
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Set the screen to stay on while playing.
	 * @param screenOn set to true to keep the screen on while playing, false to disable this behaviour
	 */
	public void setScreenOnWhilePlaying(boolean screenOn) {
		mScreenOnWhilePlaying = screenOn;
		// The flag is stored so setDisplay and surfaceCreated apply it to later holders.
		if( mHolder!=null)
			mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
	}

	/** Sets the layout in which subtitles are shown */
	public void setSubtitlesContainer(FrameLayout container){
		mSubtitleContainer = container;
	}

	/**
	 * The runnable keeps the holder current at call time and applies setFixedSize on the handler
	 * thread, ahead of queued messages.
	 */
	private void setSurfaceSize(int width, int height) {
		Runnable runnable = new SetSurfaceSizeRunnable(mHolder, width, height);
		mHandler.postAtFrontOfQueue(runnable);
	}

    @Override
    public void finalize() throws Throwable {
       // uninit runs here only when release was never called.
       if( mPlayerContext != 0) {
           uninit(mPlayerContext);
       }
       super.finalize();
    }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The last drawn bitmap is redrawn only when the event comes from the current holder and
		// something has already been rendered.
		if( mHolder == holder && mLastRenderedBitmap >= 0 && mRenderBitmaps[mLastRenderedBitmap] != null) {
			synchronized (this) {
				Canvas canvas = null;
				try {
					canvas = mHolder.lockCanvas();
					if (canvas != null) {
						mOutRect.right = canvas.getWidth();
						mOutRect.bottom = canvas.getHeight();
						canvas.drawBitmap(mRenderBitmaps[mLastRenderedBitmap], mInRect, mOutRect, mPaint);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (canvas != null) {
						try {
							mHolder.unlockCanvasAndPost(canvas);
						} catch (Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		mHolder.setKeepScreenOn(mScreenOnWhilePlaying);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The native side is handed a null holder and a zero size before the surface goes away.
		mHolder = null;
		if( mPlayerContext != 0)
			setSurface(mPlayerContext, mHolder, 0, 0, mBackgroundColor);
	}

	private native void setSurface(int context, Surface surf);

	private native void setSurface(int context, SurfaceHolder holder, int w, int h, int backgroundColor);

	/**
	 * Without a subtitle container nothing is prepared and mSubtitle keeps its previous value.
	 */
	protected void prepareTextSubtitle(int duration, String text) {
		if( mSubtitleContainer != null ) {
			mSubtitle = new LgySubtitle(duration, text);
		}
	}

	protected void prepareImageSubtitle(int duration, ByteBuffer data, int width, int height) {
		if( mSubtitleContainer != null ) {
			// Bitmap subtitle received, decode it
			mSubtitle = new LgySubtitle(duration);
			try {
				// A width and height of 0 mean the buffer holds an encoded image for
				// BitmapFactory. Otherwise it is raw ARGB_8888 pixels and needs at least
				// width*height*4 bytes remaining, e.g. 320x40 needs 51200 bytes. A shorter buffer
				// makes copyPixelsFromBuffer throw, which the catch turns into mSubtitle = null.
				if( width==height&&width==0) {
					byte[] dataBuffer = new byte[data.remaining()];
					data.get(dataBuffer);
					Bitmap bitmap = BitmapFactory.decodeByteArray(dataBuffer, 0, dataBuffer.length);
					if( bitmap == null) // mark as wrong and won't display it
						mSubtitle = null;
					mSubtitle.setBitmap(bitmap);
				}
				else {// px raw data
					Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					data.order(ByteOrder.LITTLE_ENDIAN);
					bitmap.copyPixelsFromBuffer(data);
					mSubtitle.setBitmap(bitmap);
				}
			} catch(Exception ex ) {
				ex.printStackTrace();
				mSubtitle = null;
			}
		}
	}

	protected void applySubtitleExtent(double horiMargin, double vertMargin, double widthPercent,
			double heightPercent) {
		if( mSubtitle != null ) {
			mSubtitle.setLeftMargin(horiMargin);
			mSubtitle.setTopMargin(vertMargin);
			mSubtitle.setHorizontalExtent(widthPercent);
			// When the top margin is past half the height and the given height would stop short of
			// the bottom, the extent is stretched to reach the bottom. For example, margin 0.8
			// with height 0.1 gives 0.2, while margin 0.8 with height 0.3 keeps 0.3.
			mSubtitle.setVerticalExtent(vertMargin>0.5&&heightPercent<(1d-vertMargin)?(1d-vertMargin):heightPercent);
		}
	}

	protected void clearSubtitles() {
		// Pending delayed hides are dropped before immediate ones are posted, so each shown
		// subtitle receives one hide now instead of another one later.
		mHandler.removeMessages(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE);
		// post HIDE message
		for(LgySubtitle st : mSubtitles) {
			Message m = mHandler.obtainMessage(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE, st);
			mHandler.sendMessage(m);
		}
	}

	protected void showSubtitle(long delay) {
		if( mSubtitleContainer != null && mSubtitle != null ) {
			// post show event
			Message showmsg = mHandler.obtainMessage(EVENT_TYPE_SHOW_COMPLEX_SUBTITLE, mSubtitle);
			mHandler.sendMessage(showmsg);
			// post hide event
			Message hiemsg = mHandler.obtainMessage(EVENT_TYPE_HIDE_COMPLEX_SUBTITLE, mSubtitle);
			// hide after the given delay (never negative), plus 500 ms
			long won = delay;
			if( won < 0 ) won = 0;
			mHandler.sendMessageDelayed(hiemsg, won + 500);
			// A prepared subtitle is posted once. After this, showSubtitle does nothing until
			// another prepare call sets mSubtitle.
			mSubtitle = null;
		}
	}
}
