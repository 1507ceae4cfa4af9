/*
 * Keeps one shared manager that fetches a list of native libraries from a server, downloads each
 * missing one, checks its MD5 against the expected value, and keeps the list and its flags in
 * CryptoManager files. requestLibList starts the chain with a "getLibs" request, and the reply
 * arrives in onData. downloadNextLib then picks the first unretrieved Lib and either asks for its
 * URL with "getLibUrl" or downloads it directly. Each verified download calls downloadNextLib
 * again until none are left. The busy flag stops chains from overlapping, and the stored request
 * ids send each callback to the right step.
 */
package com.cytavex.hss;

import android.content.Context;
import android.text.TextUtils;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.data.Lib;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import unnamed.DownloadCallback;
import unnamed.FileEntryHandler;
import unnamed.FileUtils;
import unnamed.RequestManager;
import unnamed.RequestCallback;
import org.apache.http.Header;
import unnamed.LibManifestParser;
import unnamed.HssRequestManager;
import unnamed.StatsLogger;
import unnamed.LibRequestConfig;
import unnamed.LibraryStatusListener;
import unnamed.XmlRequestBuilder;
import unnamed.FingerprintManager;

public class HSSLibraryManager implements DownloadCallback, RequestCallback {
	
	/**
	 * Set only by create; getInstance returns null until create has run.
	 */
	private static HSSLibraryManager mInstance = null;
	
	/**
	 * Read once, in the constructor: when set, the stored libs are wiped instead of fetched, and
	 * the flag is reset.
	 */
	public static boolean reloadPending = false;
	
	//by default there is not libs
	private List<Lib> libs = new ArrayList<Lib>();
	private PrefFile prefs = null;
	
	private int status = 0;
	
	/**
	 * Ids of the pending list request, URL request and download; the callbacks compare the
	 * incoming id with these to decide which step replied, and clearLibs sets the first two back
	 * to -1.
	 */
	private int libsRequestId = -1;
	private int urlRequestId = -1;
	private int libDownloadId = -1;
	
	private Set<LibraryStatusListener> listeners = new HashSet<LibraryStatusListener>();
	private HssRequestManager requests = null;
	private RequestManager downloader = null;
	
	/**
	 * True while a fetch chain runs; requestLibList returns early while it is set, and every
	 * ending path (all libs done, or any failure) clears it.
	 */
	private boolean busy = false;
	private HSSAgent agent = null;
	private XmlRequestBuilder requestFactory = null;
	private FingerprintManager logger = null;
	/**
	 * The Lib being fetched, chosen by downloadNextLib and read by every reply handler.
	 */
	private Lib currentLib = null;
	private LibRequestConfig fileStore = null;
	private Context context = null;
	/**
	 * Until this is true, savePrefs writes nothing, and hasAllLibs and hasLibList report false.
	 */
	private boolean initialized = false;
	
	static void create( HSSAgent hssAgent ) {
		if( mInstance == null ) {
			mInstance = new HSSLibraryManager(hssAgent);
		}
	}
	
	private HSSLibraryManager( HSSAgent hssAgent ) {
		agent = hssAgent;
		requestFactory = new XmlRequestBuilder();
		requests = HssRequestManager.getInstance();
		downloader = RequestManager.getInstance();
		logger = FingerprintManager.getInstance();
		// loadPrefs runs before initialized is set, so nothing it does can be written back by
		// savePrefs.
		loadPrefs();
		context = agent.context;
		fileStore = new LibRequestConfig(context); 
		synchronized (this) {
			initialized = true;
		}
		if( reloadPending ) {
			reloadPending = false;
			clearLibs();
		} else {
			// Without a pending reload, the fetch starts at once only when the agent's params ask
			// for it and some lib is still missing.
			if( agent.getParams().downloadLibsRightAway && ! hasAllLibs() ) {
				requestLibList();
			}
		}
	}
	
	public static HSSLibraryManager getInstance() {
		return mInstance;
	}
	
	/**
	 * Reads the prefs file with readFile(..., false), then with true if that throws; if both fail,
	 * it starts from empty prefs and logs a security event. The lib list is read back only when
	 * hasLibList was stored, and a null from the false read falls back to the true read.
	 */
	private void loadPrefs() {
		byte[] data = null;
		CryptoManager cryptoManager = CryptoManager.getInstance();
		if( cryptoManager == null ) {
			return;
		}
		
		try {
			if( cryptoManager.hasFile("HSSLibraryPrefs")) {
				try {
					data = cryptoManager.readFile("HSSLibraryPrefs", false);
					prefs = new PrefFile(data);
				} catch (Exception e) {
					try {
						data = cryptoManager.readFile("HSSLibraryPrefs", true);
						prefs = new PrefFile(data);
					} catch (Exception e2) {
						prefs = new PrefFile();
						if (FingerprintManager.getInstance() != null)
							FingerprintManager.getInstance().logSecurityEvent(3, "HSSLibraryManager could not load its preferences");
					}
				}
				
				if( prefs.getValueBoolean("hasLibList")) {
					// set again once the stored list is read back, else the list is fetched anew
					prefs.putBoolean("hasLibList", false);
					data = cryptoManager.readFile("HSSLibsList", false );
					if( data == null ) {
						data = cryptoManager.readFile("HSSLibsList", true);
					}
					if( data != null ) {
						ObjectInputStream oos = null;
						ByteArrayInputStream bais = new ByteArrayInputStream(data);
						try {
							oos = new ObjectInputStream(bais);
							libs = (List<Lib>) oos.readObject();
							prefs.putBoolean("hasLibList", true);
							// initialized is still false here, so hasAllLibs is true only with
							// local certificates, and status is 0 in every other case.
							if( hasAllLibs()) {
								status = 3;
							} else {
								status = 0;
							}
						} catch( StreamCorruptedException e ) {
							e.printStackTrace();
						} catch( IOException e ) {
							e.printStackTrace();
						} catch( ClassNotFoundException e ) {
							e.printStackTrace();
						}
					}
				}
			} else {
				prefs = new PrefFile();
			}
		} catch( Exception e ) {
			e.printStackTrace();
			prefs = new PrefFile();
		}
	}

	/**
	 * Writes prefs first, then the serialized lib list, but only when the list is not empty: an
	 * empty list leaves the earlier HSSLibsList file as it was. A false return from writeFile for
	 * the list logs a security event, and exceptions are printed and dropped.
	 */
	private void savePrefs() {
		synchronized (this) {
			if( ! initialized ) {
				return;
			}
		}
		try {
			synchronized (prefs) {
				CryptoManager.getInstance().writeFile(prefs.toBytes(), "HSSLibraryPrefs");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// save lib list
		if (libs != null && libs.size() > 0) {
			synchronized( libs ) {
				ObjectOutputStream oos = null;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				try {
					oos = new ObjectOutputStream(baos);
					oos.writeObject(libs);
					if ( ! CryptoManager.getInstance().writeFile(baos.toByteArray(), "HSSLibsList")) {
						if ( FingerprintManager.getInstance() != null) {
							FingerprintManager.getInstance().logSecurityEvent(3, "could not save data");
						}
					}
					oos.close();
				} catch (IOException e1) {
				    e1.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * @return true when local certificates are present, or when every known lib
	 * has been retrieved and the lib list is complete
	 */
	final boolean hasAllLibs() {
		boolean bRet = false;
		if( HSSAgent.hasLocalCertificates() ) {
			bRet = true;
		} else {
			if( libs != null && initialized ) {
				synchronized (libs ) {
					for( Lib lib : libs ) {
						// A single unretrieved lib makes the result false, and an empty list is
						// false even when the hasAllLibs flag is stored.
						if( ! lib.isRetrieved() ) return bRet; 
					}
				}
				bRet = prefs.getValueBoolean("hasAllLibs") && libs.size() > 0;
			}
		}
		return bRet;
	}
	
	private boolean hasLibList() {
		return libs != null && initialized ? prefs.getValueBoolean("hasLibList") : false;
	}
	
	final void addListener( LibraryStatusListener listener ) {
		listeners.add(listener);
	}
	
	final void removeListener( LibraryStatusListener listener ) {
		listeners.remove(listener);
	}
	
	private void notifyStatus( int status ) {
		this.status = status;
		// Iterates over a copy, so a listener may add or remove listeners during the callback; a
		// listener that throws doesn't stop the rest.
		ArrayList<LibraryStatusListener> listenerscopy = new ArrayList<LibraryStatusListener>(listeners);
		for( LibraryStatusListener listener : listenerscopy ) {
			try {
				listener.onStatusChanged( status ); 
			} catch( Exception e ) {
				e.printStackTrace();
			}
		}
	}
	
	final synchronized void requestLibList() {
		if( busy ) {
			return;
		}
		// A failed device check or a blocked device notifies 4 without setting busy.
		if( ! FingerprintManager.getInstance().checkDeviceSecurity() || FingerprintManager.getInstance().isBlocked() ) {
			notifyStatus(4);
			return;
		}
		busy = true;
		// With a list already known, the server is skipped and downloads start at once; otherwise
		// the getLibs reply arrives in onData under libsRequestId.
		if( ! hasLibList() ) {
			HashMap<String, String> attributes = new HashMap<String, String>();
			requests.addListener(this);
			libsRequestId = requests.enqueueSimple("libsReq", "hss-lite/device", XmlRequestBuilder.buildRequestXml("getLibs", null, null ), attributes );
		} else {
			notifyStatus(2);
			downloadNextLib();
		}
	}
	
	private Lib findLib( String name ) {
		if( libs != null ) {
			if( hasAllLibs() && libs.isEmpty() ) {
				loadPrefs();
			}
			
			synchronized (libs) {
				// look for a lib matching the name, or a sob containing it
				for( Lib lib : libs ) {
					if( lib.getName().equals(name)) return lib;
					if( lib.getType() == 98) {
						if (lib.getSobNames() != null) {
							for (String sobName : lib.getSobNames()) {
								if( sobName.equals(name)) return lib;
							} 
						}
					}
				}
				return null;
			}
		} else {
			if( hasAllLibs() ) {
				loadPrefs();
			}
		}
		return null;
	}
	

	/**
	 * load an hss lib
	 * 
	 * @param name the name of the lib
	 * @return 
	 *  one of <br>
	 *  - <B>0</B>: error<br>
	 *  - <B>1</B>: loaded<br>
	 */
	public int loadLibrary( String name ) {
		// Returns 0 when not all libs are retrieved, the name is unknown, the lib is type 98 or
		// encrypted, the MD5 differs, or loading throws; only a successful System.load returns 1.
		if( hasAllLibs() ) {
			Lib lib = findLib(name);
			if( lib != null ) {
				if( lib.getType() == 98 ) {
					// libs stored in a sob are not loaded here
					return 0;
				} else if( lib.isEncrypted() ) {
					return 0;
				}
				else {
					try {
						// The file on disk is hashed again just before loading, so a file changed
						// after download is refused.
						String md5 = CUtils.md5OfFile( lib.getPath());
						if( md5 != null && md5.equals(lib.getMd5())) {
							try {
								System.load( lib.getPath() );
								return 1;
							} catch( Exception | UnsatisfiedLinkError e ) {
								e.printStackTrace();
							}
						} else {
							logger.logSecurityEvent(3, "wrong md5 for lib "+lib.getName());
							return 0;
						}
					} catch( Exception e1 ) {
						e1.printStackTrace();
					}
					logger.logSecurityEvent(3, "could not load "+lib.getName());
				}
			}
		}
		return 0;
	}
	
	String getLibPath( String name ) {
		Lib lib = findLib(name);
		return lib != null ? lib.getPath() : null;
	}
	
	boolean isLibInSob( String name ) {
		Lib lib = findLib(name);
		return lib != null ? lib.getType() == 98 : false;
	}
	
	/**
	 * Picks the first unretrieved lib in list order. With none left, it stores hasAllLibs, saves,
	 * notifies 3 and ends the chain by clearing busy.
	 */
	private void downloadNextLib() {
		currentLib = null;
		synchronized (libs) { 
			for( Lib lib : libs ) {
				if( ! lib.isRetrieved() ) {
					currentLib = lib;
					break;
				}
			}
		}
		
		if( currentLib == null ) {
			prefs.putBoolean("hasAllLibs", true);
			savePrefs();
			notifyStatus(3);
			busy = false;
		} else {
			if( currentLib.hasAlwaysSameUrl() ) {
				startLibDownload();
			} else {
				// this lib needs an url from the server
				currentLib.setStartTime(System.currentTimeMillis());
				HashMap<String, String> attributes = new HashMap<String, String>();
				requests.addListener(this);
				int id = currentLib.getId();
				String name = currentLib.getName();
				String key = logger.buildServerKeyXml();
				HashMap<String, String> params = new HashMap<String, String>();
				HashMap<String, String> keyParams = new HashMap<String, String>();
				params.put("id", String.valueOf(id));
				params.put("name", name);
				keyParams.put("key", key);
				// The getLibUrl request carries the lib's id, name and the server key XML; its
				// reply comes back to onData under urlRequestId.
				urlRequestId = requests.enqueueSimple("libUrlReq", "hss-lite/device", XmlRequestBuilder.buildRequestXml("getLibUrl", params, keyParams ), attributes );
			}
		}
	}
	
	/**
	 * Stops a running chain by resetting the ids and busy, notifying 0 and cancelling the
	 * download. It then deletes each lib's file, logs a stats event, empties the list and clears
	 * both flags before saving.
	 */
	public final void clearLibs() {
		if( busy ) {
			if( busy ) {
				urlRequestId = -1;
				libsRequestId = -1;
				busy = false;
				notifyStatus(0);
				if( hasLibList() ) {
					downloader.cancelRequest(libDownloadId);
				}
			}
		}
		if( libs != null ) {
			synchronized (libs) {
				if( libs != null ) {
					HashMap<String, String> attributes = new HashMap<String, String>();
					attributes.put("e", "hsssdk");
					attributes.put("m", "drm-certicates-removed");
					StatsLogger.getInstance().logEvent(1, attributes);
					for( Lib lib : libs ) {
						try {
							if( lib.getPath() != null )
								new File(lib.getPath()).delete();
						} catch( Exception e ) {
							e.printStackTrace();
						}
					}
					// savePrefs skips an empty list, so the old HSSLibsList file stays; with
					// hasLibList now false, loadPrefs won't read it back.
					libs.clear();
				}
			}
			prefs.putBoolean("hasAllLibs", false);
			prefs.putBoolean("hasLibList", false);
			savePrefs();
		}
		savePrefs();
	}
	
	/**
	 * Sends the device id headers with the request. Type 2 libs are fetched into memory and later
	 * written through CryptoManager; other types are written to a file through fileStore, and that
	 * path is kept on the Lib. Any exception ends the chain with 4.
	 */
	private void startLibDownload() {
		try {
			String tag = Generator.randomString( 16 );
			savePrefs();
			HashMap<String, String> headers = new HashMap<String, String>(); 
			headers.put("X-Lgy-Hss-A", HSSAuthentManager.getInstance().getHashedDeviceId());
			headers.put("X-Lgy-Hss-Device-Id", HSSAuthentManager.getInstance().getDeviceId());
			currentLib.setStartTime(System.currentTimeMillis());
			if( currentLib.getType() == 2 ) {
				downloader.addListener(this);
				libDownloadId = downloader.startRequestWithData(tag, currentLib.getUrl(), 0, null, headers);
			} else {
				downloader.addListener(this);
				libDownloadId = downloader.startRequest(tag, currentLib.getUrl(), 0, null, 0, fileStore, true, headers );
			}
		} catch( Exception e ) {
			e.printStackTrace();
			busy = false;
			notifyStatus(4);
		}
	}
	
	@Override
	public final void onData(int requestId, byte[] data,
			String sourceIdentification) {
		if( requestId == libsRequestId ) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser = factory.newSAXParser();
				LibManifestParser handler = new LibManifestParser();
				parser.parse(new ByteArrayInputStream(data), handler );
				// A nonzero statusCode is thrown and handled like a parse failure.
				if( handler.statusCode == 0 ) {
					List<Lib> serverLibs = handler.libs;
					for( Lib lib : serverLibs )
					{
						// Lookup relies on Lib.equals. A known lib that is already retrieved and
						// has the same MD5 is kept, with its path and retrieved flag; otherwise
						// the server entry replaces it. Libs the server no longer lists stay in
						// the list.
						int idx = -1;
						synchronized (libs) { 
							idx = libs.indexOf(lib);
						}

						if( idx >= 0 ) {
							Lib knownLib = null;
							synchronized (libs) { 
								knownLib = libs.get(idx);
							}
							if( knownLib.getMd5() != null && knownLib.getMd5().equals(lib.getMd5()) && knownLib.isRetrieved() ) {
								// dans ce cas, il n'est pas necessaire de remplacer la lib courante : son md5 est le même
								continue;
							}
							
							// si la lib est différente ou n'a pas été downloadée,
							// il faut la remplacer par la nouvelle version
							synchronized (libs) { 
								libs.set(idx, lib);
							}
						} else {
							// lib inconnue, l'ajouter directement
							synchronized (libs) { 
								libs.add(lib);
							}
						}
					}
					if( libs == null || libs.isEmpty() ) {
						busy = false;
						prefs.putBoolean("hasLibList", false);
						notifyStatus(4);
					} else {
						prefs.putBoolean("hasLibList", true);
						savePrefs();
						notifyStatus(2);
						downloadNextLib();
					}
				} else {
					throw new Exception("wrong response status");
				}
			} catch( Exception e ) {
				e.printStackTrace();
				busy = false;
				prefs.putBoolean("hasLibList", false);
				notifyStatus(4);
			}
		} else if( requestId == urlRequestId ) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			try {
				SAXParser parser = factory.newSAXParser();
				FileEntryHandler handler = new FileEntryHandler();
				parser.parse(new ByteArrayInputStream(data), handler );
				if( handler.statusCode == 0 ) {
					// The URL and MD5 from this reply are what the download is later fetched from
					// and checked against; an empty URL ends the chain with 4.
					currentLib.setUrl(handler.url);
					currentLib.setMd5(handler.md5);
					if( currentLib.getUrl() == null || TextUtils.isEmpty(currentLib.getUrl()) ) {
						throw new Exception("url is empty");
					} else {
						startLibDownload();
					}
				} else {
					throw new Exception("wrong response status");
				}
			} catch( Exception e ) {
				e.printStackTrace();
				busy = false;
				notifyStatus(4);
			}
		} else if( requestId == libDownloadId ) {
			// download completed
			String md5 = CUtils.hash(data, "MD5");
			if( ! md5.equals(currentLib.getMd5()) ) {
				// wrong md5!
				busy = false;
				prefs.putBoolean("hasLibList", false);
				notifyStatus(4);
			} else {
				CryptoManager.getInstance().writeFile(data, currentLib.getName());
				currentLib.setRetrieved(true);
				savePrefs();
				downloadNextLib();
			}
		}
	}

	@Override
	public final void onStarted(int requestId, String sourceIdentification) {
		
	}

	@Override
	public final void onSuccess(int requestId, byte[] data, String filePath, Header[] headers) {
		if( requestId == libDownloadId ) {
			String md5 = null;
			// Type 2 hashes the bytes received, other types hash the saved file. A mismatch or a
			// failed hash wipes the file and clears hasLibList, so the next requestLibList fetches
			// the list again.
			if( currentLib.getType() == 2 ) {
				md5 = CUtils.hash(data, "MD5");
			} else {
				try {
					md5 = CUtils.md5OfFile(filePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if( md5 == null || ! md5.equals(currentLib.getMd5()) ) {
				// wrong md5!
				prefs.putBoolean("hasLibList", false);
				FileUtils.wipeAndDelete(filePath);
				busy = false;
				notifyStatus(4);
			} else {
				if( currentLib.getType() == 2 ) {
					CryptoManager.getInstance().writeFile(data, currentLib.getName());
				} else {
					currentLib.setPath(filePath);
				}
				currentLib.setRetrieved(true);
				savePrefs();
				// Removed once the lib is stored; startLibDownload adds the listener again for the
				// next lib.
				downloader.removeListener( this );
				downloadNextLib();
			}
		}
	}

	@Override
	public final void onFailure(int requestId, RequestErrors errorCode,
			String errorMessage, byte[] data, Header[] headers) {
		// Only download failures are handled here; both flags are cleared and saved, so the next
		// start asks the server for the list again.
		if( requestId == libDownloadId ) {
			prefs.putBoolean("hasLibList", false);
			prefs.putBoolean("hasAllLibs", false);
			savePrefs();
			busy = false;
			notifyStatus(4);
		}
	}

	@Override
	public final void onError(int requestId, HSSError hssError) {
		// A failure in any of the three steps clears hasLibList and ends the chain with 4.
		if( requestId == libsRequestId ||
			requestId == urlRequestId  ||
			requestId == libDownloadId ) {
			
			prefs.putBoolean("hasLibList", false);
			busy = false;
			notifyStatus(4);
		}
	}

}
