package com.cytavex.hss;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentFilter;
import android.media.MediaDrm;
import android.os.Build;
import android.text.TextUtils;

import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.key.LgyKeyTool;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.ResultCallback;
import unnamed.SecurityChecker;
import unnamed.RequestManager;
import unnamed.NetworkMonitor;
import unnamed.RequestResultListener;
import unnamed.MediaPoolProvider;
import unnamed.HssRequestManager;
import unnamed.StatsLogger;
import unnamed.Transformer;
import unnamed.FingerprintManager;
import unnamed.SecurityEventCallback;

/**
 * This is the main class of the HSS SDK. It initializes and provides access to
 * the framework features. A single instance is used across an application; the
 * SDK can be initialized via {@link HSSApplication}.
 *
 * @see HSSApplication
 */

public class HSSAgent {

    static public boolean logsEnabled = false;
    private static int errorCode = 0;

    /**
     * This static instance should be used everywhere (use
     * {@link #getSharedInstance()} to gain access to it). If the SDK has not
     * yet been initialized, this value remains null and SDK features cannot be
     * used.
     */
    public static HSSAgent instance = null;

    /**
     * Global application context (in case of a developer passing an activity
     * context instead of an application context, we call Context.
     * getApplicationContext())
     */
    public Context context;

    /**
     * HSS initialization parameters
     */
    protected HSSParams params;

    /**
     * Application security callback
     */
    protected SecurityEventCallback securityHandler;

    /**
     * Drm Handler
     */
    protected Transformer drmHandler;

    /**
     * Codes set here: 4 for a missing argument, 5 when CryptoManager.init throws, the nonzero
     * check_context result, or -1 for any other failure. It is never reset to 0.
     */
    public static int getErrorCode() {
        return errorCode;
    }

    /**
     * This method should be used to initialize everything needed to use the SDK
     * smoothly.
     *
     * @param context    the context used to initialize the SDK
     * @param params     the initialization parameters for the HSS SDK
     * @param secHandler your {@link SecurityEventCallback} implementation
     * @param license    the SDK binary license
     * @return true if the initialization was done successfully (and if SDK is
     * ready to use), false otherwise
     */
    public static boolean initialize(Context context, HSSParams params,
                                     SecurityEventCallback secHandler, byte license[]) {
        /*
         * We just don't allow the HSS library to be initialized more than once.
		 * HSSAgent should be used as a singleton.
		 */
        if (instance != null)
            return true;

        /*
         * On initialise l'instance singleton
		 */
        try {
            // The instance is assigned only after both steps succeed. On any exception it stays
            // null, so a later call can retry.
            LgyKeyTool.installKey(context, new ByteArrayInputStream(license));
            instance = new HSSAgent(context, params, secHandler);
        } catch (Exception e) {
            // A code already set by the constructor is kept. -1 covers other failures, for example
            // a null license making ByteArrayInputStream throw.
            if (errorCode == 0)
                errorCode = -1;
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Fields are assigned before validation. If construction throws, the object is never stored in
     * instance.
     */
    private HSSAgent(Context ctx, HSSParams hssParams,
                       SecurityEventCallback securityHandler) {
        this.params = hssParams;
        this.securityHandler = securityHandler;

        if (ctx == null) {
            errorCode = 4;
            throw new IllegalArgumentException("Context must not be null");
        }

        if (this.params == null) {
            errorCode = 4;
            throw new IllegalArgumentException(
                    "A HSSParams instance must be provided");
        }

        // Must follow the params null check because it reads this.params. Logs are forced off
        // unless the APK is debug-signed.
        logsEnabled = (SecurityChecker.isDebugSigned(ctx)) ? this.params.hssLogsEnabled
                : false;

        if (this.securityHandler == null) {
            errorCode = 4;
            throw new IllegalArgumentException(
                    "A HSSSecurityHandler instance must be provided");
        }

        context = ctx.getApplicationContext();

        StringBuilder logFilesDir = new StringBuilder();
        logFilesDir.append("files dir: ");
        logFilesDir.append(context.getFilesDir().toString());

        // Any nonzero result aborts construction before a subsystem is initialized and becomes the
        // error code.
        int checkContext = check_context(context.getPackageName(),
                Build.MODEL, context.getFilesDir().toString());
        if (checkContext != 0) {
            errorCode = checkContext;
            throw new IllegalStateException("No valid license found");
        }

        /*
         * Initialisation de tous les sous-composants du SDK
		 */
        String basedir = context.getFilesDir().getAbsolutePath()
                + File.separator + "hss";
        try {

            // Failure here is recorded as 5 but does not stop initialization, so initialize can
            // return true with a nonzero error code.
            CryptoManager.init(context, basedir);

        } catch (Exception e) {
            errorCode = 5;
            e.printStackTrace();
        }

        // Must precede the getInstance call below.
        RequestManager.init(context);

        // set the default media type provider
        RequestManager.getInstance().setPoolProvider(new MediaPoolProvider());

        HSSClockManager.init();
        NetworkMonitor.init(context);
        StatsLogger.initialize(context, this);
        HSSAuthentManager.init(context, this);
        FingerprintManager.initialize(context, this);
        HssRequestManager.init(this); // will be called after authent manager
        // creation
        HSSLibraryManager.create(this);
        LgyDRMHandler.init(context);
        // Read only after LgyDRMHandler.init.
        drmHandler = LgyDRMHandler.getInstance();
        HSSDownloadManager.init(context, this);
        // Registration failures are ignored and do not fail initialization.
        try {
            context.registerReceiver(ConnectionChangeReceiver.getInstance(),
                    new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        } catch (Exception e) {
        }
    }

    /**
     * Gain access to the {@link HSSDownloadManager} instance
     *
     * @return the {@link HSSDownloadManager} instance
     * @throws IllegalStateException if the SDK has not been initialized yet
     */
    static public HSSDownloadManager getDownloadManager() {
        // All three accessors use a null NetworkMonitor instance as their readiness test alongside
        // the null instance check.
        if (instance == null || NetworkMonitor.getInstance() == null)
            throw new IllegalStateException();
        return HSSDownloadManager.getInstance();
    }

    /**
     * Gain access to the {@link NetworkMonitor} instance
     *
     * @return the {@link NetworkMonitor} instance
     * @throws IllegalStateException if the SDK has not been initialized yet
     */
    static public NetworkMonitor getStorageManager() {
        if (instance == null || NetworkMonitor.getInstance() == null)
            throw new IllegalStateException();
        return NetworkMonitor.getInstance();
    }

    /**
     * Time provided by the clock manager (is not linked to the Operating System
     * time)
     *
     * @return the HSS clock time
     * @throws IllegalStateException if the SDK has not been initialized yet
     */
    static public long getClockTime() {
        if (instance == null || NetworkMonitor.getInstance() == null)
            throw new IllegalStateException();
        return HSSClockManager.getInstance().getCurrentTime();
    }

    /**
     * May return null if {@link #initialize(Context, HSSParams, SecurityEventCallback, byte[])} has not been called
     *
     * @return the single static instance of the HSSAgent
     */
    static public HSSAgent getInstance() {
        return instance;
    }

    /**
     * Each forwarded request gets the next id and its callback waits in pendingCallbacks until
     * answered. All access to these fields holds lock.
     */
    private static RequestResultListener requestHandler = null;
    private static int nextRequestId = 1;
    private static Object lock = new Object();
    private static HashMap<Integer, ResultCallback> pendingCallbacks = new HashMap<Integer, ResultCallback>();

    /* package */
    static boolean sendRequest(int type, byte[] data, String url, String method,
                               Map<String, String> headers, ResultCallback callback) {
        // True only when no requestHandler is set and nothing was forwarded. False means the
        // result arrives through onResponse.
        boolean ret = false;
        synchronized (lock) {
            if (requestHandler != null) {
                // The callback is stored before the handler runs, so an onResponse made from
                // inside onRequestResult still finds it. The monitor is reentrant for the same
                // thread.
                pendingCallbacks.put(nextRequestId, callback);
                requestHandler.onRequestResult(nextRequestId++, type, data, url,
                        method, headers);
            } else
                ret = true;
        }
        return ret;
    }

    /**
     * Unknown or already answered ids are ignored because remove returns null. The callback runs
     * outside the lock so it can issue new requests, and its exceptions are logged, not rethrown.
     */
    public static void onResponse(int requestId, byte[] data) {
        ResultCallback callback = null;
        synchronized (lock) {
            callback = pendingCallbacks.remove(requestId);
        }
        if (callback != null) {
            try {
                callback.onResult(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static {
        String[][] tokens = new String[1][];
        tokens[0] = new String[]{"test", "2"};

        try {
            // Loaded in this order when the class is first used, before any native method below is
            // called.
            System.loadLibrary("lgykeytool");
            System.loadLibrary("lgys");
            System.loadLibrary("lgyhss");
        } catch (Exception e) {
        }

    }

    private static native String hss_url();

    private static native String client();

    private static native String client_version();

    private static native String hss_service_id();

    private static native boolean is_marlin_allowed();

    private static native boolean is_verimatrix_allowed();

    private static native boolean is_playready_allowed();

    private static native boolean is_root_allowed();

    private static native boolean is_tv_output_allowed();

    private static native int stats_level();

    private static native int fingerprint_frequency();

    private static native boolean fingerprint_mandatory();

    private static native int fingerprint_tolerance();

    private static native boolean local_certificates();

    private static native int check_context(String packagename,
                                            String devicemodel, String filesPath);


    /*
     * Getter
         */

    final Transformer getDrmHandler() {
        return drmHandler;
    }

    public final SecurityEventCallback getSecurityHandler() {
        return securityHandler;
    }

    public final HSSParams getParams() {
        return params;
    }

    static public boolean isSecureDevice() {
        // Needs instance.context, so it throws before initialization.
        if (instance == null)
            throw new IllegalStateException();
        return !(SecurityChecker.isSuperUserInstalled(instance.context)
                || CUtils.hasSuBinary());
    }

    public static String getVersionString() {
        // Falls back to the fixed "4.8.110" when the native version is null or empty, giving "HSS
        // 4.8.110 for " plus client().
        return (!TextUtils.isEmpty(client_version())) ? "HSS "
                + client_version() + " for " + client() : "HSS 4.8.110"
                + " for " + client();
    }

    public static String getHssUrl() {
        return hss_url();
    }

    public static String getServiceId() {
        return hss_service_id();
    }

    public static boolean isRootAllowed() {
        FingerprintManager fpMgr = FingerprintManager.getInstance();
        // A FingerprintManager value overrides the native default. isRootAllowedDefault always
        // reads the native one.
        return (fpMgr != null) ? fpMgr.isRootAllowed() : is_root_allowed();
    }

    public static boolean isRootAllowedDefault() {
        return is_root_allowed();
    }

    public static boolean isTvOutputPermitted() {
        FingerprintManager fpMgr = FingerprintManager.getInstance();
        // "fp_tv_allowed" in the FingerprintManager prefs wins when present. Otherwise, or with no
        // FingerprintManager, the native default applies. isTvOutputAllowed ignores the prefs.
        return (fpMgr != null) ?
                ((fpMgr.prefs.hasKey("fp_tv_allowed")) ? fpMgr.prefs
                        .getValueBoolean("fp_tv_allowed")
                        : is_tv_output_allowed()) : is_tv_output_allowed();
    }

    public static int getFingerprintFrequency() {
        return fingerprint_frequency();
    }

    public static int getFingerprintTolerance() {
        return fingerprint_tolerance();
    }

    public static boolean isFingerprintMandatory() {
        return fingerprint_mandatory();
    }

    public static int getStatsLevel() {
        return stats_level();
    }

    static boolean hasLocalCertificates() {
        return local_certificates();
    }

    // Check if provider is allowed by HSS
    public static boolean isTvOutputAllowed() {
        return is_tv_output_allowed();
    }

    public static boolean isMarlinAllowed() {
        return is_marlin_allowed();
    }

    public static boolean isPlayReadyAllowed() {
        return is_playready_allowed();
    }

    public static boolean isVerimatrixAllowed() {
        return is_verimatrix_allowed();
    }

    public static HSSAgent getSharedInstance() {
        return instance;
    }


    /**
     * Bit flags: 1 PlayReady, 2 Marlin, 4 Verimatrix, 8 Widevine at another level, 32 Widevine L2,
     * 64 Widevine L1. For example, Widevine L1 with PlayReady gives 64 | 1 = 65.
     */
    @TargetApi(18)
    public final int getDrmSecurityFlags() {
        int ret = 0;



        // Marlin, PlayReady and Verimatrix each need both the native permission and their .so file
        // present in nativeLibraryDir.
        boolean marlin = is_marlin_allowed()
                && new File(context.getApplicationInfo().nativeLibraryDir
                + "/libWasabiJni.so").exists();
        boolean playReady = is_playready_allowed()
                && new File(context.getApplicationInfo().nativeLibraryDir
                + "/liblgymsdrm.so").exists();
        // MediaDrm exists only from API 18. Below that, or if probing throws, no Widevine bit is
        // set.
        if (Build.VERSION.SDK_INT >= 18) {
            try {
                boolean widevine = MediaDrm
                        .isCryptoSchemeSupported(HSSPlayer.WIDEVINE_UUID);
                if (widevine) {
                    MediaDrm wvdrm = new MediaDrm(HSSPlayer.WIDEVINE_UUID);
                    String level = wvdrm.getPropertyString("securityLevel");
                    level = level.toUpperCase();
                    // At most one Widevine bit is set, matched after uppercasing: 64 for L1, 32
                    // for L2, and 8 for any other level.
                    if (level != null && level.equals("L1")) {
                        ret |= 64;
                    } else if (level != null && level.equals("L2")) {
                        ret |= 32;
                    } else
                        ret |= 8;
                }
            } catch (Exception e) {
            }
        }
        boolean verimatrix = is_verimatrix_allowed()
                && new File(context.getApplicationInfo().nativeLibraryDir
                + "/libViewRightWebClient.so").exists();
        if (marlin)
            ret |= 2;
        if (playReady)
            ret |= 1;
        if (verimatrix)
            ret |= 4;

        return ret;
    }


}
