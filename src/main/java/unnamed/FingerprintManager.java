/*
 * Hashes a fixed set of system files, stores the hashes and a preference file through
 * CryptoManager, and reports them to the server as a security heartbeat. The private constructor
 * does the setup: it loads the stored preferences and hashes, recomputes the hashes, and runs the
 * root check. It then starts watching /system/xbin and connection changes. A Timer, a connection
 * change or a changed hash leads to sendHeartbeat, and onData or onError routes the answer by its
 * request id. Those answers store the server's policy in prefs, reschedule the timer and notify
 * listeners. The same prefs hold the secret key and IV that buildServerKeyXml encrypts with the
 * server public key received under keyRequestId.
 */
package unnamed;

import android.content.Context;
import android.os.FileObserver;
import android.os.Handler;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSClockManager;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.DownloadRemover;
import com.cytavex.hss.HSSLibraryManager;
import com.cytavex.hss.data.FingerKey;
import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.receivers.ConnectionChangeReceiver;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FingerprintManager implements DownloadCallback, ConnectionChangeReceiver.ConnectionListener {
	
	// Member Variables
	private static FingerprintManager instance = null;
	/**
	 * Persisted as HSSSecurityPreferences; holds the server policy under fp_* keys, the send
	 * timestamps, the server public key and the encoded secret key and IV.
	 */
	public PrefFile prefs = null;
	private Context context = null;
	boolean initialized = false;
	/**
	 * True until the constructor has loaded prefs, collected hashes and run the root check.
	 */
	boolean initializing = true;
	private int counter = 0;
	/**
	 * Allows only one fingerprint request in flight; it is set under the monitor in sendHeartbeat
	 * and cleared on every completion path of that request.
	 */
	private boolean sending = false;
	private Thread thread = null;
	private Handler handler = null;
	/**
	 * Id returned by enqueueWithHeaders; onData and onError compare it with the incoming id to
	 * tell heartbeat answers apart from key answers.
	 */
	private int fingerprintRequestId = -1;
	/**
	 * Compared against incoming ids in onData and onError and reset to -1 as soon as the key
	 * answer or error arrives.
	 */
	public int keyRequestId = -1;
	private HSSAgent agent = null;
	private boolean started = false;
	private FileObserver xbinObserver = null;

	/**
	 * Makes the rooted report run once per manager instance, even though the xbin observer can
	 * call checkDeviceSecurity many times.
	 */
	private boolean rootedReported = false;

	/**
	 * Maps each FingerKey's key to the FingerKey; collectFingerprints replaces it and savePrefs
	 * serializes it to HSSFingerprints.
	 */
	private HashMap<String, FingerKey> fingerprints = new HashMap<String, FingerKey>();
	private boolean paused = false;
	private long lastCheckTime = -1;
	/**
	 * At most one pending heartbeat timer; every scheduling cancels the previous one first.
	 */
	private Timer timer = null;
	
	/**
	 * Keyed by the listener itself, so adding the same listener twice keeps one entry.
	 */
	public HashMap<FingerprintCallback, FingerprintCallback> listeners = new HashMap<FingerprintCallback, FingerprintCallback>();

	// Constructor
	private FingerprintManager(Context ctx, HSSAgent agent) {
		// The application context is kept because the singleton outlives any single activity.
		context = ctx.getApplicationContext();
		this.agent = agent;

		initializing = true;
		// try to load security preference file
		try {
			// Read order: the file read with the flag false, then the same file read with the flag
			// true, then an empty PrefFile plus a security event.
			if (CryptoManager.getInstance().hasFile("HSSSecurityPreferences")) {
				try {
					byte[] data = CryptoManager.getInstance().readFile("HSSSecurityPreferences", false);
					// Null or empty data throws, so control falls through to the read with the
					// flag true.
					if (data != null && data.length != 0)
						prefs = new PrefFile(data);
					else
						throw new Exception("try backup exception");
				} catch (Exception e1) {
					try {
						byte[] data = CryptoManager.getInstance().readFile("HSSSecurityPreferences", true);
						prefs = new PrefFile(data);
					} catch (Exception e2) {
						try {
							e2.printStackTrace();
							prefs = new PrefFile();
							String details = "Security preference file corrupted !";
							logSecurityEvent(3, details);
						} catch (Exception e3) {
							prefs = new PrefFile();
							String details = "Crypto Manager was not initialized properly";
							logSecurityEvent(3, details);
						}
					}
				}
			} else {
				prefs = new PrefFile();
			}
		} catch (Exception e) {
			prefs = new PrefFile();
			String details = "Crypto Manager was not initialized properly";
			logSecurityEvent(3, details);
		}
		
		// load encoded fingerprints
		try {
			// The stored map is loaded only so collectFingerprints can compare against it; on any
			// read failure the map stays empty, so a device with at least one readable file counts
			// as changed.
			if (CryptoManager.getInstance().hasFile("HSSFingerprints")) {;
				byte[] data = CryptoManager.getInstance().readFile("HSSFingerprints", false);
				ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
				fingerprints = (HashMap<String, FingerKey>)in.readObject();
			}						
		} catch (Exception e) {
		}

		// One-time step guarded by check_fp_sent: if neither priv.dat nor priv.encr exists,
		// dropping fp_last_sent_success stops collectFingerprints from starting heartbeats.
		if (!prefs.hasKey("check_fp_sent")) {
			// if encryption keys don't exist, forget the last successful fingerprint send
			if (CryptoManager.getInstance() != null) {
				if (!CryptoManager.getInstance().hasFile("priv.dat") && !CryptoManager.getInstance().hasFile("priv.encr")) {
					prefs.remove("fp_last_sent_success");
				}
			}
			
			prefs.putBoolean("check_fp_sent", true);
			savePrefs();
		}
		
		// Must run after prefs is loaded, because both calls read policy values from prefs.
		collectFingerprints();
		checkDeviceSecurity();

		// check /proc/cpuinfo timestamp
		File file = new File("/proc/cpuinfo");
		if (file.exists()) {
			long lTime = file.lastModified();
			// Only a newer modification time replaces the stored value, so timestamp keeps the
			// latest value seen.
			if (lTime > prefs.getValueLong("timestamp")) {
				prefs.putLong("timestamp", lTime);
				savePrefs();
			}
		}
		
		initialized = true;
		initializing = false;
		
		// Any create, modify, move-in or attribute change in /system/xbin re-runs the root check.
		xbinObserver = new FileObserver("/system/xbin", FileObserver.MODIFY | FileObserver.ATTRIB | FileObserver.MOVED_TO | FileObserver.CREATE) {
			@Override
			public void onEvent(int event, String path) {
				checkDeviceSecurity();
			}
		};
		xbinObserver.startWatching();
		
		// Connection changes arrive in onConnectionChanged(int).
		ConnectionChangeReceiver.getInstance().addListener(this);
	}
	
	/**
	 * Only the first call builds the instance; later calls ignore their context and agent, and
	 * getInstance returns null until the first call.
	 */
	public static void initialize(Context ctx, HSSAgent agent) {
		if (instance == null) {
			instance = new FingerprintManager(ctx, agent);
		}
	}

	public static FingerprintManager getInstance() {
		return instance;
	}
	
	// save security preferences
	private void savePrefs() {
		// The early return leaves the whole method, so empty prefs also skip the fingerprint write
		// below.
		try {							
			if (prefs == null || prefs.toBytes().length == 0)
				return;
			
			// write preferences through the crypto manager
			if (!CryptoManager.getInstance().writeFile(prefs.toBytes(), "HSSSecurityPreferences")) {
				String details = "could not save preferences";
				logSecurityEvent(3, details);
			}						
		} catch (Exception e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream bOut = null;
		ObjectOutputStream out = null;
		try {
			// The fingerprint map goes to its own file after the preferences file.
			if (fingerprints == null) return;
			
			bOut = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bOut);
			out.writeObject(fingerprints);			
			CryptoManager.getInstance().writeFile(bOut.toByteArray(), "HSSFingerprints");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bOut != null) {
				try {
					bOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public final void addListener(FingerprintCallback listener) {
		listeners.put(listener, listener);
	}
	
	/**
	 * A server-sent value in prefs wins over the agent default.
	 */
	public boolean isRootAllowed() {
		if (prefs.hasKey("fp_root_allowed"))
			return prefs.getValueBoolean("fp_root_allowed");
		return HSSAgent.isRootAllowedDefault();
	}
	
	/**
	 * Period in seconds; the stored server value takes precedence over the agent default, and zero
	 * or less turns heartbeats off.
	 */
	private int getFingerprintFrequency() {
		if (prefs.hasKey("fp_frequency"))
			return prefs.getValueInt("fp_frequency", 24 * 3600);
		return HSSAgent.getFingerprintFrequency();
	}
	
	public boolean shouldSendFingerprint() {
		// Example: with a frequency of 86400 s and the last send 25 h ago, 90,000,000 ms exceeds
		// 86,400,000 ms, so the result is true; fp_changed forces true regardless of elapsed time.
		if (getFingerprintFrequency() > 0 && (HSSClockManager.getInstance().getCurrentTime() - prefs.getValueLong("fp_last_sent") > getFingerprintFrequency() * 1000L || prefs.getValueBoolean("fp_changed"))) {
			return true;
		}
		return false;
	}
	
	public boolean isBlocked() {
		return prefs.getValueBoolean("fp_blocked");
	}
	
	public boolean isFingerprintValid() {
		int freq = getFingerprintFrequency();
		// Tolerance is a multiplier of the period, so a frequency of 86400 s and a tolerance of 3
		// give 259200 s.
		int tolerance = freq * (prefs.hasKey("fp_tolerance") ? prefs.getValueInt("fp_tolerance", 0) : HSSAgent.getFingerprintTolerance());
		// Zero when the policy is not mandatory, meaning no deadline; otherwise the tolerance
		// converted to ms, e.g. 259,200,000.
		long fp_mandatory = (prefs.hasKey("fp_mandatory") ? (prefs.getValueBoolean("fp_mandatory") ? 1 : 0) : (HSSAgent.isFingerprintMandatory() ? 1 : 0)) * tolerance * 1000L;
		long successDelta = HSSClockManager.getInstance().getCurrentTime() - prefs.getValueLong("fp_last_sent_success");

		// Valid when heartbeats are off, or when the last success lies within the mandatory window
		// (if any) and the server has not blocked the device.
		return getFingerprintFrequency() <= 0 || ((fp_mandatory == 0 || successDelta <= fp_mandatory) && !isBlocked());
	}
	
	public void sendHeartbeat() {
		if (!NetworkMonitor.getInstance().isConnected()) return;
		
		synchronized (this) {
			// Check and set happen under one lock, so two callers cannot both start a request.
			if (sending) return;
			sending = true;
		}
		try {
			// Registering here lets onData and onError receive the answer, which they match by
			// fingerprintRequestId.
			HssRequestManager.getInstance().addListener(this);

			HashMap<String, String> headers = new HashMap<String, String>();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("e", "hss");
			params.put("m", "securityheartbeat");
			fingerprintRequestId = HssRequestManager.getInstance().enqueueWithHeaders("fingerprint", "hss-lite/device", buildFingerprintJson().getBytes(), params, headers);
		} catch (Exception e) {
			// If enqueueing fails, the flag is cleared and listeners still get onFinished, so
			// waiters are not left hanging.
			synchronized (this) {
				sending = false;
			}

			// Iterates over a copy so a callback that adds a listener does not disturb the loop.
			ArrayList<FingerprintCallback> list = new ArrayList<FingerprintCallback>(listeners.values());
			for (FingerprintCallback listener : list) {
				listener.onFinished();
			}
		}
	}
	
	private String buildFingerprintJson() {
		String result = "";
		JSONObject json = new JSONObject();
		
		try {
			// The body reports the agent defaults, not the server values stored in prefs, plus
			// each FingerKey's JSON.
			json.put("root_allowed", (HSSAgent.isRootAllowedDefault() ? 1 : 0));
			json.put("tv_allowed", (HSSAgent.isTvOutputAllowed() ? 1 : 0));
			json.put("frequency", HSSAgent.getFingerprintFrequency());
			json.put("mandatory", (HSSAgent.isFingerprintMandatory() ? 1 : 0));
			json.put("tolerance", HSSAgent.getFingerprintTolerance());
			JSONArray array = new JSONArray();
			
			Iterator<FingerKey> it = fingerprints.values().iterator();
			while (it.hasNext()) {
				array.put(it.next().toJSON());
			}
			
			json.put("fingerprints", array);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		result = json.toString();
		return result;
	}

    /**
     * Returns null when the file is absent, unreadable or hashing throws; otherwise it records
     * path, MD5 and length.
     */
    private static FingerKey createFingerKey(String path)
    {
        try {
            File file = new File(path);
            if (file.exists()) {
                if (file.canRead()) {
                    String md5 = CUtils.md5OfFile(path);

                    return new FingerKey(path, md5, file.length());
                }
            }
        }
        catch (Exception e) { }

        return null;
    }

	/**
	 * Hashes the eleven fixed paths into a fresh map; absent or unreadable files are simply left
	 * out, so a file disappearing changes the count.
	 */
	private void collectFingerprints() {
		HashMap<String, FingerKey> fps = new HashMap<String, FingerKey>();
		FingerKey fk = null;
		boolean changed = false;

		fk = createFingerKey("/system/framework/framework.jar");
		if (fk != null) fps.put(fk.getKey(), fk);

		fk = createFingerKey("/system/lib/libsurfaceflinger.so");
		if (fk != null) fps.put(fk.getKey(), fk);

		fk = createFingerKey("/system/lib/libcrypto.so");
		if (fk != null) fps.put(fk.getKey(), fk);

		fk = createFingerKey("/system/lib/libmedia.so");
		if (fk != null) fps.put(fk.getKey(), fk);

		fk = createFingerKey("/system/lib/libmedia_jni.so");
		if (fk != null) fps.put(fk.getKey(), fk);
				
		fk = createFingerKey("/system/lib/libmediaplayerservice.so");
		if (fk != null) fps.put(fk.getKey(), fk);
				
		fk = createFingerKey("/system/bin/linker");
		if (fk != null) fps.put(fk.getKey(), fk);
				
		fk = createFingerKey("/system/bin/netd");
		if (fk != null) fps.put(fk.getKey(), fk);
				
		fk = createFingerKey("/system/bin/toolbox");
		if (fk != null) fps.put(fk.getKey(), fk);

		fk = createFingerKey("/system/bin/screenshot");
		if (fk != null) fps.put(fk.getKey(), fk);

		fk = createFingerKey("/system/bin/screencap");
		if (fk != null) fps.put(fk.getKey(), fk);

		if (fingerprints != null) {
			// A different count, or any key whose MD5 differs (compared case-insensitively) or
			// whose size differs, sets fp_changed. That makes shouldSendFingerprint true until a
			// server answer clears it.
			if (fingerprints.size() != fps.size()) {
				changed = true;
				prefs.putBoolean("fp_changed", true);
			} else {
				Iterator<String> it = fps.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					FingerKey oldValue = fingerprints.get(key);
					FingerKey newValue = fps.get(key);
					if (oldValue == null || !oldValue.getValue().toUpperCase().equals(newValue.getValue().toUpperCase()) || oldValue.getSize() != newValue.getSize()) {
						changed = true;
						prefs.putBoolean("fp_changed", true);
						break;
					}
				}
			}
		} else {
			// With no stored map, the new map is only saved; fp_changed is not set.
			changed = true;
		}

		// Replaced before savePrefs so the saved file holds the current hashes.
		fingerprints = fps;
		if (changed)
			savePrefs();
		
		// Heartbeats start here only after one success has been recorded; otherwise nothing is
		// sent or scheduled from this point.
		if (prefs.hasKey("fp_last_sent_success")) {
			if (shouldSendFingerprint()) {
				sendHeartbeat();
			} else if (getFingerprintFrequency() > 0) {
				// check again after a while
				scheduleFingerprintTimer();
			}
		}
	}
	
	private void scheduleFingerprintTimer() {
		if (timer != null)
			timer.cancel();
		timer = new Timer();
		
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendHeartbeat();
			}
		}, Math.max(2000L, getFingerprintFrequency() * 1000L - (HSSClockManager.getInstance().getCurrentTime() - prefs.getValueLong("fp_last_sent"))));
	}

	/**
	 * Stores the server public key text under servPubKey, or removes it on null, and saves at
	 * once.
	 */
	final void setPublicKey(String pvtKey) {
		if (pvtKey == null)
			prefs.remove("servPubKey");
		else
			prefs.putString("servPubKey", pvtKey);
		savePrefs();
	}


	/**
	 * <p> This method builds the xml to be sent to the server with the secret key
	 * and the initialization vector, both encrypted with the server public key.
	 * <p> The secret values are created in the preference file when missing.
	 * @return the xml, or null if the server public key is missing or invalid
	 */
	public String buildServerKeyXml() {
		String xml = null;
		if (prefs == null)
			return null;
		
		// retrieve or create secret values
		if (!prefs.hasKey("secretKey") || !prefs.hasKey("initVector")) {
			prefs.putString("secretKey", ProtectionUtils.encode(Generator.randomBytes(32)));
			prefs.putString("initVector", ProtectionUtils.encode(Generator.randomBytes(16)));
			savePrefs();			
		}
		
		if (!prefs.hasKey("servPubKey")) {
			return null;
		}
		
		String xmlText = prefs.getValueString("servPubKey");
				
		PublicKey servPublicKey = null;

		try {
			// The stored text is decoded to X.509 SubjectPublicKeyInfo bytes for an RSA key; any
			// parse failure is caught below and null is returned.
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(ProtectionUtils.decode(xmlText.getBytes()));
	        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
	        servPublicKey = keyFactory.generatePublic(publicKeySpec);		
	        
	        //encrypt key and IV
			byte[] secretKey = ProtectionUtils.decode(prefs.getValueString("secretKey").getBytes());
			byte[] initVector = ProtectionUtils.decode(prefs.getValueString("initVector").getBytes());
			
			String encryptedKey = ProtectionUtils.encode(CryptoManager.rsaCrypt(secretKey, servPublicKey));
			String encryptedIv = ProtectionUtils.encode(CryptoManager.rsaCrypt(initVector, servPublicKey));
			
			StringBuffer buf = new StringBuffer();
			
			// A null result from either encryption is turned into an exception, so the method
			// returns null.
			if ( encryptedKey == null || encryptedIv == null ) 
			{
				InvalidParameterException ipe = new InvalidParameterException("wrong server certificate");
				throw ipe;
			}
					
			// Output has two lines, a key element and an IV element, each holding the encoded RSA
			// ciphertext.
			buf.append("<key>").append(encryptedKey).append("</key>\n");
			buf.append("<IV>").append(encryptedIv).append("</IV>\n");				
			xml= buf.toString();			
		} catch (Exception e) {
			e.printStackTrace();
		}		 
		
		return xml;
	}

    /**
     * Decodes the stored secret key; missing prefs or key logs a security event and returns null,
     * as does a decoding IOException.
     */
    public final byte[] getSecretKey()
    {
        byte[] result = null;
        try
        {
            if (prefs == null)
                logSecurityEvent(3, "Missing data");
            else if (!prefs.hasKey("secretKey"))
                logSecurityEvent(3, "Missing data");
            else
            {
                result = ProtectionUtils.decode(prefs.getValueString("secretKey").getBytes());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same lookup as getSecretKey, applied to the stored IV.
     */
    public final byte[] getInitVector()
    {
        byte[] result = null;
        try
        {
            if (prefs == null )
                logSecurityEvent(3, "Missing data");
            else if (!prefs.hasKey("initVector"))
                logSecurityEvent(3, "Missing data");
            else
            {
                result = ProtectionUtils.decode(prefs.getValueString("initVector").getBytes());
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Root counts as found when a superuser app or an su binary is present; returns true when none
     * is found or the policy allows root.
     */
    public final boolean checkDeviceSecurity()
    {
        boolean ok = true;
        if (((SecurityChecker.isSuperUserInstalled(context)) || (CUtils.hasSuBinary())))
        {
            if (!isRootAllowed())
            {
                // Libraries are cleared now, or flagged for reload if the library manager is not
                // created yet.
                if (HSSLibraryManager.getInstance() != null)
                    HSSLibraryManager.getInstance().clearLibs();
                else
                    HSSLibraryManager.reloadPending = true;

                try
                {
                    for (HSSDownload d : HSSDownloadManager.getInstance().getSortedDownloads())
                    {
                        // Each protected download is removed on the download manager's executor,
                        // off the calling thread.
                        if (d.isProtected())
                        {
                            HSSDownloadManager manager = HSSDownloadManager.getInstance();
                            long id = d.getId();
                            manager.executor.execute(new DownloadRemover(manager, id));
                        }
                    }
                }
                catch (Exception e) { }
            }

            if (!rootedReported)
            {
                rootedReported = true;

                // The marker file's existence, not its content, keeps the rooted stats event to
                // one per storage across restarts.
                if ((CryptoManager.getInstance() != null) && (!CryptoManager.getInstance().hasFile("rooted_found")))
                {
                    CryptoManager.getInstance().writeFile(new byte[3], "rooted_found");

                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("e", "hsssdk");
                    params.put("m", "rooted");
                    StatsLogger.getInstance().logEvent(1, params);
                }
                logSecurityEvent(8, "The phone is rooted !");
            }

            ok = isRootAllowed();
        }
        return ok;
    }

	@Override
	public void onData(int reqId, byte[] response, String url) {
		if (reqId == fingerprintRequestId) {
			try {

				JSONObject json = new JSONObject(new String(response));
				if (!json.isNull("root_allowed"))
					prefs.putBoolean("fp_root_allowed", json.optInt("root_allowed") != 0);
				if (!json.isNull("tv_allowed"))
					prefs.putBoolean("fp_tv_allowed", json.optInt("tv_allowed") != 0);
				if (!json.isNull("frequency"))
					prefs.putInt("fp_frequency", json.optInt("frequency", 60 * 60 * 24 * 10));
				if (!json.isNull("mandatory"))
					prefs.putBoolean("fp_mandatory", json.optInt("mandatory") != 0);
				if (!json.isNull("tolerance"))
					prefs.putInt("fp_tolerance", json.optInt("tolerance"));
				if (!json.isNull("status") && !json.optString("status", "ko").toLowerCase().equals("ok")) {
					prefs.putBoolean("fp_blocked", true);
					if (HSSLibraryManager.getInstance() != null)
						HSSLibraryManager.getInstance().clearLibs();
					else
						HSSLibraryManager.reloadPending = true;
				}
				// fp_last_sent moves on any parsed answer, while fp_last_sent_success moves only
				// when a status is present, which is what isFingerprintValid measures.
				prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getCurrentTime());
				prefs.putBoolean("fp_changed", false);
				if (!json.isNull("status")) {
					prefs.putLong("fp_last_sent_success", HSSClockManager.getInstance().getCurrentTime());
				}
				savePrefs();
				
				if (getFingerprintFrequency() > 0)
					scheduleFingerprintTimer();
				
				synchronized (this) {
					sending = false;
				}

				ArrayList<FingerprintCallback> list = new ArrayList<FingerprintCallback>(listeners.values());
				for (FingerprintCallback listener : list) {
					isFingerprintValid();
					listener.onFinished();
				}
			} catch (Exception e) {
				prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getCurrentTime());
				prefs.putBoolean("fp_changed", false);
				savePrefs();
				
				if (getFingerprintFrequency() > 0)
					scheduleFingerprintTimer();
				
				synchronized (this) {
					sending = false;
				}
				
				ArrayList<FingerprintCallback> list = new ArrayList<FingerprintCallback>(listeners.values());
				for (FingerprintCallback listener : list) {
					isFingerprintValid();
					listener.onFinished();
				}
			}

		}
		else if (reqId == keyRequestId) {
			keyRequestId = -1;
			try {
				String res = new String(response);
				String[] rTokens = res.split("\n");
				// Requires a first line "ok" and at least one more line; everything after the
				// first three characters is kept, e.g. "ok\nMIIB…" stores "MIIB…".
				if (rTokens != null && rTokens.length >= 2 && rTokens[0].equalsIgnoreCase("ok")) {
					
					setPublicKey(res.substring(3));
					// Building the XML is the validation step; a null result throws, and the catch
					// erases the stored key and reports false.
					if (buildServerKeyXml() == null) {
						InvalidParameterException ipe = new InvalidParameterException("wrong format for public key");
						throw ipe;
					}
					
					ArrayList<FingerprintCallback> list = new ArrayList<FingerprintCallback>(listeners.values());
					for (FingerprintCallback listener : list) {
						listener.onResult(true);
					}
				} else {
					ArrayList<FingerprintCallback> list = new ArrayList<FingerprintCallback>(listeners.values());
					for (FingerprintCallback listener : list) {
						listener.onResult(false);
					}
				}
			} catch (Exception e) {
				setPublicKey(null);
				
				ArrayList<FingerprintCallback> list = new ArrayList<FingerprintCallback>(listeners.values());
				for (FingerprintCallback listener : list) {
					listener.onResult(false);
				}
			}
		}
	}

	@Override
	public void onError(int reqId, HSSError error) {
		if (reqId == fingerprintRequestId) {			
			prefs.putLong("fp_last_sent", HSSClockManager.getInstance().getCurrentTime());
			prefs.putBoolean("fp_changed", false);
			savePrefs();
			
			synchronized (this) {
				sending = false;
			}
			
			if (getFingerprintFrequency() > 0)
				scheduleFingerprintTimer();
						
			ArrayList<FingerprintCallback> list = new ArrayList<FingerprintCallback>(listeners.values());
			for (FingerprintCallback listener : list) {
				isFingerprintValid();
				listener.onFinished();
			}
		}
		else if (reqId == keyRequestId) {
			keyRequestId = -1;
			
			ArrayList<FingerprintCallback> list = new ArrayList<FingerprintCallback>(listeners.values());
			for (FingerprintCallback listener : list) {
				listener.onResult(false);
			}
		}
	}	
	
	/**
	 * Wraps the code in an IntValue for the agent's security handler; exceptions, such as a null
	 * handler, are ignored.
	 */
	public final void logSecurityEvent(final int iEvt, final String details) {
		try {
	        agent.getSecurityHandler().onSecurityEvent(new IntValue(iEvt));
	    } catch (Exception e) {}
	}

	// connection change callback
	@Override
	public void onConnectionChanged(int what) {
		// A change with a nonzero value retries a due heartbeat after 2 s, replacing any pending
		// timer.
		if (what != 0 && shouldSendFingerprint()) {
			// send fingerprint after a short delay
			if (timer != null)
				timer.cancel();
			
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendHeartbeat();
				}
			}, 2000L);
		}
	}
}
