/*
 * A single instance, built by init from a Context, caches the connectivity, telephony, power and
 * wifi services and turns the active network into a small integer bearer code that
 * ConstraintChecker tests against its constraint bits. The instance also receives download
 * callbacks for a network check: onData accepts a reply only for the pending request id and only
 * while the bearer, and on wifi the access point's BSSID, match the values in currentBearer and
 * currentSsid. It parses the XML reply with ResponseParser, stores the verdict per bearer or per
 * wifi access point, then clears the pending id, unregisters from HssRequestManager and notifies
 * listeners. onError ends a check the same way but records nothing.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.cytavex.hss.data.HSSError;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public final class NetworkMonitor implements DownloadCallback {
	
	// instance
	public static NetworkMonitor instance = null;
	
	// app context
    public Context appContext = null;
    private ConnectivityManager connectivityManager = null;
    public WifiManager wifiManager = null;
    private TelephonyManager telephonyManager = null;
    public PowerManager powerManager = null;

    // wake & wifi lock
    public WifiManager.WifiLock wifiLock = null;
    public PowerManager.WakeLock wakeLock = null;
    
	// values for connection states
    private HashMap<Integer, Integer> bearerStates = new HashMap<Integer, Integer>();
    /**
     * Keyed by the value in currentSsid and filled only for wifi checks; values are 0 for a true
     * verdict and 2 for a false one, as in bearerStates.
     */
    private HashMap<String, Integer> ssidStates = new HashMap<String, Integer>();
    
    // request builder
    private XmlRequestBuilder tracker = null;
    
    // listeners
    private Set<Object> listeners = new HashSet<Object>();
	/**
	 * -1 means no check is waiting; isChecking, onData and onError all test this against it, and
	 * every path that ends a check puts it back to -1.
	 */
	private int pendingRequestId = -1;
	/**
	 * Bearer code from getBearer at check time; onData drops a reply when the live bearer no
	 * longer equals it.
	 */
	private int currentBearer = -1;
	private String currentSsid = null;
    
    
    /**
     * constructeur : contexte applicatif
     * @param context le contexte de l'application
     */
    private NetworkMonitor(Context context) {
    	// on recupere le connectivity manager
    	appContext = context.getApplicationContext();
    	connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        // Get WiFi Manager
        wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
    	// initialize request builder
    	tracker = new XmlRequestBuilder();
    }
    
    /**
     * get the singleton instance
     * @return NetworkMonitor.instance
     */
    public static synchronized NetworkMonitor getInstance() {
    	// Returns null until init has run, so callers such as ConstraintChecker need init first.
    	return instance;
    }
    
    /**
     * initialize the instance
     * @param context
     */
    public static void init(Context context) {
    	// Only the first call builds the instance; later calls ignore their context.
    	if(instance == null) {
    		instance = new NetworkMonitor(context);
    	}
    }
    
    /**
     * return a value that represents the active network
     * (0 disconnected, 6 wifi, 10 other)
     * @return an integer representing the active network
     */
    public final int getBearer() {
    	// Codes map onto ConstraintChecker bits: 3 and 5 need bit 2, 4 needs bit 4, 6 needs bit 1,
    	// and 0 fails even with no constraint.
    	int bearer;
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network, or one not yet connected, yields 0.
        if(info != null && info.isConnected()) {
	        if(info.getType() == ConnectivityManager.TYPE_WIFI) {
	        	bearer = 6;
	        }
	        else if (info.getType() == ConnectivityManager.TYPE_WIMAX) {
	        	bearer = 7;
			}
	        else if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
	        	bearer = 9;
			}
	        else if (info.getType() == ConnectivityManager.TYPE_ETHERNET) {
	        	bearer = 8;
			}
	        else if(info.getType() == ConnectivityManager.TYPE_MOBILE) {
	            // Mobile codes come from the radio subtype: for example HSPA gives 3, LTE gives 4,
	            // and any subtype not listed gives 10.
	            switch(telephonyManager.getNetworkType()) {
	                case TelephonyManager.NETWORK_TYPE_GPRS:
	                	bearer = 1;
	                	break;
	                case TelephonyManager.NETWORK_TYPE_EDGE:
	                	bearer = 2;
	                	break;
	                case TelephonyManager.NETWORK_TYPE_UMTS:
	                case TelephonyManager.NETWORK_TYPE_HSDPA:
	                case TelephonyManager.NETWORK_TYPE_HSUPA:
	                case TelephonyManager.NETWORK_TYPE_HSPA:
	                case TelephonyManager.NETWORK_TYPE_HSPAP:
	                	bearer = 3;
	                	break;
	                case TelephonyManager.NETWORK_TYPE_CDMA:
	                	bearer = 5;
	                	break;
	                case TelephonyManager.NETWORK_TYPE_LTE:
	                	bearer = 4;
	                	break;
	                default:
	                	bearer = 10;
	                	break;
	            }
	        }
	        else {
	        	bearer = 10;
	        }
        }
        else {
        	bearer = 0;
        }
        return bearer;
    }

    /**
     * is the device connected
     * @return true if connected
     */
    public final boolean isConnected() {
        final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /** Whether a network check is still waiting for its answer. */
    public final boolean isChecking() {
        return pendingRequestId != -1;
    }

    /**
     * release all locks
     */
    public final void releaseLocks() {
        if(wifiLock != null) {
            // Releasing until isHeld is false also undoes a lock acquired several times; nulling
            // it makes later calls skip the block.
            while(wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }
        if(wakeLock != null) {
            while(wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }
    }

    // notify listeners of the check state
	private void notifyListeners() {
    	final ArrayList<?> items;
    	synchronized (listeners) {
    		// Copying under the lock lets iteration run without holding it while the set is
    		// changed elsewhere.
    		items = new ArrayList<Object>(listeners);
		}
    	for(Object o : items) {
    	}
    }

	@Override
	public final void onData(int uid, byte[] data, String metadata) {
		// A reply that arrives after a switch, say from wifi (6) to LTE (4), or to a different
		// access point whose BSSID differs from currentSsid, is dropped untouched.
		if((pendingRequestId != uid) || (currentBearer != getBearer())
				|| ((currentBearer == 6) && !currentSsid.equals(wifiManager.getConnectionInfo() == null || wifiManager.getConnectionInfo().getBSSID() == null ? null : String.valueOf(wifiManager.getConnectionInfo().getBSSID())))) {
			return;
		}
    	// create xml parser
        final SAXParserFactory spf = SAXParserFactory.newInstance();
        // do not resolve external entities where supported
        try {
        	// Parsers that reject these features throw; the exception is ignored so parsing still
        	// goes ahead.
        	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception ignored) {
        }
        try {
        	// create sax parser
			final SAXParser sp = spf.newSAXParser();
			final ResponseParser handler = new ResponseParser();
        	// parse with sax
			sp.parse(new ByteArrayInputStream(data), handler);
			// A null result means the reply gave no verdict, so the check ends with nothing
			// stored.
			if((handler.result) == null) {
				// unknown result
	        	HssRequestManager.getInstance().removeListener(this);
				pendingRequestId = -1;
				notifyListeners();
			}
			else {
				// Wifi verdicts are kept per access point and others per bearer code; true maps to
				// 0 and false to 2.
				if(currentBearer == 6) {
					ssidStates.put(currentSsid, (!handler.result) ? 2 : 0);
				}
				else {
					bearerStates.put(currentBearer, (handler.result) ? 0 : 2);
				}
	        	HssRequestManager.getInstance().removeListener(this);
				pendingRequestId = -1;
				notifyListeners();
			}
		}
        catch (Exception ex) {
        	// A parse failure ends the check like an unknown result, with nothing stored.
        	ex.printStackTrace();
			pendingRequestId = -1;
        	HssRequestManager.getInstance().removeListener(this);
			notifyListeners();
		}
	}

	@Override
	public final void onError(int uid, HSSError error) {
		// Errors for other request ids are ignored, leaving the pending check open.
		if(pendingRequestId == uid) {
			pendingRequestId = -1;
	    	HssRequestManager.getInstance().removeListener(this);
			notifyListeners();
		}
	}
    
}
