/*
 * Persists, schedules and runs offline media downloads, from fetching play information and
 * manifests, through segment or file transfer, to DRM license installation. A private looper
 * thread owns `handler`, which serves integer message codes for startup loading, launching,
 * delayed file deletion, saving and progress, while the `executor` pool runs download steps and
 * network callbacks. runDownloadStep drives each download by testing done bits (hasProperty) and
 * in-flight bits (hasCurrent). Each request it starts is recorded in pendingRequests or
 * playRequests under its request id, and the listener classes route the reply to
 * handleRequestComplete or handleRequestError, which set bits and queue the next step.
 * setDownloadState is the single point for state transitions, and failures go through addFailure,
 * which retries a task until it has failed three times.
 */
package com.cytavex.hss;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.cytavex.drm.MSDrmWrapper;
import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.hss.downloads.HSSDownloadStatus;
import com.cytavex.hss.receivers.SDCardReceiver;
import com.cytavex.hss.receivers.WifiStateReceiver;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.security.CryptoManager;
import com.cytavex.tools.security.utils.CUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import unnamed.AuthorizationProvider;
import unnamed.CacheStore;
import unnamed.DownloadCallback;
import unnamed.ConstraintChecker;
import unnamed.DashManifestParser;
import unnamed.DownloadStateListener;
import unnamed.FileUtils;
import unnamed.FingerprintCallback;
import unnamed.FingerprintManager;
import unnamed.HssRequestManager;
import org.apache.http.Header;
import unnamed.LabelledRequestConfig;
import unnamed.LibraryStatusListener;
import unnamed.ManifestParser;
import unnamed.SmoothManifestParser;
import unnamed.NetworkMonitor;
import unnamed.ProgressListener;
import unnamed.ProtectionUtils;
import unnamed.RedirectListener;
import unnamed.RequestCallback;
import unnamed.RequestManager;
import unnamed.ResultCallback;
import unnamed.SpeedTracker;
import unnamed.StatsLogger;
import unnamed.StorageUtils;
import unnamed.StreamInfo;
import unnamed.Transformer;

/**Public API to access downloaded HSS videos*/
public class HSSDownloadManager {
	
	//constants used for retries when fails occur
	private static final int MAX_FAILS_PER_TASK = 3;
	/**
	 * Compared in handleRequestError with how long a main-file or segment request ran: a request
	 * that failed after more than 15000 ms has the earlier failures of that task cleared first, so
	 * it counts as the first of MAX_FAILS_PER_TASK.
	 */
	private static final long PAUSE_AFTER_FAIL = 15000;
	
	/**
	 * Set once by init and returned by getInstance, which yields null until init has run.
	 */
	private static HSSDownloadManager instance = null;
	
	/**
	 * Guards saveDownloads so that a second concurrent call returns at once instead of writing the
	 * same file in parallel.
	 */
	static boolean saving = false;
	/**
	 * Start time of the last save, read by scheduleSave to choose between an immediate and a
	 * delayed save.
	 */
	static long lastSaveTime = 0;
	/**
	 * Set while launchDownloads is choosing downloads, so that a nested or concurrent call returns
	 * without launching twice.
	 */
	static boolean launching = false;
	
	/**
	 * Every known download by id. It stays null until loadDownloads runs on the worker thread,
	 * then holds the deserialized map or an empty one; callers lock on the map itself when copying
	 * or changing it.
	 */
	private HashMap<Long, HSSDownload> downloadsById = null;
	
	/**
	 * Maps RequestManager request ids to the download and the request kind, so the RequestListener
	 * callbacks can find the download a reply belongs to; entries are removed on success, on
	 * failure or by interruptDownload.
	 */
	private HashMap<Integer, HSSDownloadRequest> pendingRequests = new HashMap<Integer, HSSDownloadRequest>();
	/**
	 * Same role as pendingRequests, for play and replay requests sent through HssRequestManager
	 * and answered through PlayRequestListener.
	 */
	private HashMap<Integer, HSSDownloadRequest> playRequests = new HashMap<Integer, HSSDownloadRequest>();
	/**
	 * Downloads in the RUNNING state; runDownloadStep and onSegmentReceived stop early when a
	 * download is not in this list, so removing it halts further steps.
	 */
	private List<HSSDownload> activeDownloads = new ArrayList<HSSDownload>();
	/**
	 * Used as a set, since each listener maps to itself; getListeners copies the values before
	 * calling out.
	 */
	HashMap<DownloadStateListener, DownloadStateListener> listeners = new HashMap<DownloadStateListener, DownloadStateListener>();
	/**
	 * Readiness checks consulted before any license challenge is built; a license request is sent
	 * only when every entry reports ready.
	 */
	private HashMap<Transformer, Transformer> drmChecks = new HashMap<Transformer, Transformer>();
	
	/**
	 * Thread whose looper serves `handler`; getSortedDownloads compares against it so the worker
	 * never waits on itself.
	 */
	private Thread workerThread = null;
	/**
	 * Assigned on the worker thread and read by other threads after the constructor's wait, hence
	 * volatile.
	 */
	public volatile Handler handler = null;
	
	/**
	 * Per-download speed samples keyed by the download id cast to int, used to estimate the
	 * remaining time.
	 */
	private SpeedTracker progressTracker = new SpeedTracker();
	
	private HssRequestManager requestClient = null;
	private RequestManager downloader = null;
	private FingerprintManager drmManager = null;
	private HSSLibraryManager libraryManager = null;
	private HSSAgent agent = null;
	
	private Context context = null;
	
	/**
	 * Written after the download map in the saved file and read back in the same order.
	 */
	private long persistVersion = 0;
	
	private StatsLogger logger = null;
	
	/**
	 * With paused set or accepting cleared, launchDownloads starts nothing; clearing accepting
	 * also makes it release the network locks.
	 */
	private boolean paused = false;
	private boolean accepting = true;
	
	/**
	 * Becomes true once the startup load finishes; getSortedDownloads, saveDownloads,
	 * removeDownload and clearFailures all depend on it.
	 */
	public boolean ready = false;	
	
	private AuthorizationProvider authProvider = null;
	
	/**
	 * Per download id, the segments still to fetch. computeSegments builds the list once and
	 * launchPendingSegments consumes it; a StreamInfo with selected set has a request in flight,
	 * and an entry is dropped only once its file is found on disk.
	 */
	private HashMap<Long, ArrayList<StreamInfo>> segmentQueues = new HashMap<Long, ArrayList<StreamInfo>>();
	/**
	 * One request configuration per download, created on the first segment request and reused for
	 * every later one.
	 */
	private HashMap<Long, LabelledRequestConfig> segmentHandlers = new HashMap<Long, LabelledRequestConfig>();
	/**
	 * Upper bound on the segment requests of one download that launchPendingSegments keeps in
	 * flight at once.
	 */
	private int maxPendingSegments = 6;
	
	/**
	 * Replaced in the constructor by the agent parameters; used for any download whose own
	 * constraints are 0.
	 */
	private int defaultConstraints = 8;
	
	/**
	 * Three core threads over an unbounded queue: tasks beyond the three running ones wait in the
	 * queue.
	 */
	public ThreadPoolExecutor executor = null; 
	
	/**
	 * Orders downloads by ascending id, e.g. ids 7, 2, 5 become 2, 5, 7.
	 */
	private Comparator<HSSDownload> idComparator = new Comparator<HSSDownload>() {
		@Override
		public int compare(HSSDownload arg0, HSSDownload arg1) {
			return (int)(arg0.getId() - arg1.getId());
		}
	};
	
	/**
	 * Single listener instances, registered with the shared managers in the constructor.
	 */
	private FingerprintListener fingerprintListener = new FingerprintListener();
	private LibraryListener libraryListener = new LibraryListener();
	private PlayRequestListener playListener = new PlayRequestListener();
	private RequestListener requestListener = new RequestListener();
	
	/**
	 * Registers the listeners with the shared request, fingerprint and library managers, creates
	 * the executor, then starts the worker thread and blocks until its handler exists. The load
	 * itself happens later, through message 102.
	 */
	private HSSDownloadManager(Context context, HSSAgent agent) {
		this.context = context;
		this.agent = agent;
		this.downloader = RequestManager.getInstance();
		
		// Locked because these listener maps belong to the shared RequestManager and may be read
		// by its threads.
		synchronized(downloader.progressListeners) {
			downloader.progressListeners.put(requestListener, requestListener);
		}
		synchronized(downloader.redirectListeners) {
			downloader.redirectListeners.put(requestListener, requestListener);
		}
		downloader.addListener(requestListener);
		
		this.requestClient = HssRequestManager.getInstance();
		this.requestClient.addListener(playListener);
		
		this.drmManager = FingerprintManager.getInstance();

		this.logger = StatsLogger.getInstance();
		this.libraryManager = HSSLibraryManager.getInstance();
		this.libraryManager.addListener(libraryListener);
		
		defaultConstraints = agent.getParams().defaultNetworkConstraints;
		
		executor = new ThreadPoolExecutor(3, 10, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		
		drmManager.addListener(fingerprintListener);
		
		//separate thread owning the handler that manages the downloads
		workerThread = new Thread("HSS Downloads Thread") {
			@Override
			public void run() {
				// Looper.prepare must come before the Handler is created, since a Handler built
				// without a looper argument binds to the looper of the current thread.
				Looper.prepare();
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch(msg.what) {
							// Startup: loads the saved map, resets interrupted downloads and sets
							// the receivers. ready is set even if this throws, so threads waiting
							// in getSortedDownloads are released, and then the waiting downloads
							// are launched.
							case 102:
								try {
									loadDownloads();
									resumeDownloads();
									updateReceivers();
								} catch(Exception e) {
									e.printStackTrace();
								}
								ready = true;
								launchAsync();
								break;
							// Launch request, run on the worker thread itself.
							case 101:
								launchDownloads();
								break;
							// Posted by removeDownload 300 ms after the download left the map. The
							// folder deletion and license release run on the executor so the
							// looper is not blocked, and the final REMOVED state lets listeners
							// know the files are gone.
							case 100: {
								//we must delete everything for a download
								final HSSDownload download = (HSSDownload) msg.obj;
								executor.execute(new Runnable() {
									@Override
									public void run() {
										FileUtils.deleteRecursive(prepareDownloadFolder(download));
										//also release the license of the download
										try {
											// The license is released only when the libraries are
											// present, the DRM handler is ready and the rights
											// carry a content id.
											if(HSSLibraryManager.getInstance().hasAllLibs() && agent.getDrmHandler().isReady() && download.getRights() != null && download.getRights().getContentId() != null)
												((LgyDRMHandler) agent.getDrmHandler()).deleteLicenses(download.getRights().getContentId());
										} catch (Exception e) {
											e.printStackTrace();
										}
										setDownloadState(download, HSSDownloadState.REMOVED);
									}
								});
								break;
							}
							case 104: {
								// Sent 2000 ms after a download leaves RUNNING; the application is
								// told only if no download is active by then.
								if(context instanceof HSSApplication && activeDownloads.size() == 0) {
									((HSSApplication)context).hintOnListeningToDownloads(false);
								}
								break;
							}
							case 105: {
								// An exception from a step becomes error type 5 on that download
								// instead of ending the looper.
								try {
									runDownloadStep((HSSDownload)msg.obj);
								} catch(Exception e) {
									e.printStackTrace();
									HSSDownload download = (HSSDownload)msg.obj;
									setDownloadError(download, new HSSDownloadError(5, "Unhandled exception: " + e.getMessage()));
								}
								break;
							}
							// Coalesced save requested by scheduleSave.
							case 106: {
								saveDownloads();
								break;
							}
							case 107: {
								// Delayed progress tick scheduled by launchPendingSegments; it
								// stamps lastProgressUpdate so the next update is throttled from
								// this moment.
								HSSDownload download = (HSSDownload)msg.obj;
								download.lastProgressUpdate = System.currentTimeMillis();
								for(DownloadStateListener l : getListeners()) {
									download.getBytesDownloaded();
									download.getSize();
									download.getPercentComplete();
								}
								break;
							}
							// Clears errors of type 1, the type handleRequestError uses for plain
							// network failures, so those downloads become launchable again.
							case 108: {
								//clear network failures on all unfinished downloads
								for(HSSDownload dwl : getUnfinishedDownloads()) {
									try {
										if(dwl.getError() != null && dwl.getError().type == 1) {
											setDownloadError(dwl, (HSSDownloadError) null);
										}
									} catch(Exception e) {}
								}
								break;
							}
							default:
								break;
						}
					}
				};
				
				// Wakes the constructor only after `handler` is assigned.
				synchronized(workerThread) {
					workerThread.notify();
				}
				Looper.loop();
			}
		};
		// A daemon thread, so the looper never keeps the process alive on its own.
		workerThread.setDaemon(true);
		// The worker is started and waited on inside one monitor: it cannot enter
		// synchronized(workerThread) to notify until wait() releases the monitor, so the
		// notification cannot be lost.
		synchronized(workerThread) {
			try {
				workerThread.start();
				workerThread.wait();
			} catch(InterruptedException ie) {ie.printStackTrace();}
		}
		
		// Loading is asynchronous: until message 102 is handled, ready stays false and readers
		// block in getSortedDownloads.
		handler.sendEmptyMessage(102);
	}
	
	/**To access the instance of the HSSDownloadManager*/
	public static HSSDownloadManager getInstance() {
		return instance;
	}
	
	/**
	 * Only the first call, made while instance is null, builds the manager; later calls ignore
	 * their arguments.
	 */
	static void init(final Context context, final HSSAgent agent) {
		if(instance == null) {
			instance = new HSSDownloadManager(context, agent);
		}
	}
	
	/**To launch the downloads that can be run, from the executor*/
	final void launchAsync() {
		// Runs on the executor rather than inline, so callers such as setDownloadState, which
		// launchDownloads itself calls, do not re-enter launchDownloads on the same stack.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				launchDownloads();
			}
		});
	}
	
	/**To retrieve a download from a local database using its ID*/
	public final HSSDownload getDownload(long id) {
		// Reads the map directly, without the ready wait of getSortedDownloads; returns null for
		// an unknown id.
		return downloadsById.get(id);
	}
	
	
	/**
	 * Both path helpers go through prepareDownloadFolder, which also assigns and creates the
	 * folder on first use.
	 */
	private String getPieceFilePath(HSSDownload download) {
		return joinPath(prepareDownloadFolder(download), "");
	}
	
	final String getDownloadFilePath(HSSDownload download) {
		return joinPath(prepareDownloadFolder(download), "");
	}
	
	/**
	 * Finds the first download, in id order, that has a slice (property 2) and whose file path
	 * matches ignoring case, then decrypts its piece with the fingerprint key and IV; returns null
	 * when nothing matches.
	 */
	private byte[] getPieceDataForDownloadAtPath(String path) {
		ArrayList<HSSDownload> downloads = getSortedDownloads();
		byte[] data = null;
		for(HSSDownload download : downloads) {
			if(!download.hasProperty(2L))
				continue;
			if(!path.equalsIgnoreCase(getDownloadFilePath(download)))
				continue;
			//we found our piece
			data = CUtils.decryptFileToBytes(FingerprintManager.getInstance().getSecretKey(), FingerprintManager.getInstance().getInitVector(), getPieceFilePath(download));			
			break;
		}
		return data;
	}
	
	/**
	 * Decrypts a stored piece with the fingerprint key and IV; handleRequestComplete treats a null
	 * result as an invalid slice.
	 */
	private static byte[] readPieceData(String path) {
		return CUtils.decryptFileToBytes(FingerprintManager.getInstance().getSecretKey(), FingerprintManager.getInstance().getInitVector(), path);
	}
	
	/**
	 * Chooses the size reported for the matching download: the declared size, else the bytes
	 * downloaded, else the file length on disk; e.g. size 0 with 1200 bytes downloaded gives 1200.
	 * No match gives 0.
	 */
	private long getFileSizeForDownloadAtPath(String path) {
		ArrayList<HSSDownload> downloads = new ArrayList<HSSDownload>();
		synchronized (this) {
			downloads.addAll(downloadsById.values());
		}
		for(HSSDownload download : downloads) {
			String downloadPath = getDownloadFilePath(download);
			if(downloadPath != null && downloadPath.equals(path)) {
				long size = download.getSize() == 0 ? download.getBytesDownloaded() : download.getSize();
				if(size == 0) {
					size = new File(downloadPath).length();
				}
				return size;
			}
		}
		return 0;
	}
	
	/**To get a list of all registered downloads, sorted by id*/
	public final ArrayList<HSSDownload> getSortedDownloads() {
		//wait for the downloads to get ready
		while(!ready && Thread.currentThread() != workerThread) {
			// Polls once per second until the startup load is done; the worker thread is exempt
			// because it is the thread that sets ready and would otherwise wait on itself.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		ArrayList<HSSDownload> downloads = null;
		// Copied under the map lock so callers can iterate and sort while other threads add or
		// remove downloads.
		synchronized(downloadsById) {
			downloads = new ArrayList<HSSDownload>(downloadsById.values());
		}
		Collections.sort(downloads, idComparator);
		return downloads;
	}
	
	/**To get a list of all registered downloads that are not done nor removed*/
	public final ArrayList<HSSDownload> getUnfinishedDownloads() {
		ArrayList<HSSDownload> downloads = getSortedDownloads();
		// Drops DONE, REMOVED and REMOVING, keeping WAITING, RUNNING, PAUSED and any other state,
		// in id order.
		for(Iterator<HSSDownload> it = downloads.iterator(); it.hasNext(); ) {
			HSSDownload dwl = it.next();
			HSSDownloadState state = dwl.getState();
			if(state == HSSDownloadState.DONE || state == HSSDownloadState.REMOVED || state == HSSDownloadState.REMOVING) {
				it.remove();
				continue;
			}
		}
		return downloads;
	}
		
	private ArrayList<HSSDownload> getLaunchableDownloads() {
		ArrayList<HSSDownload> downloads = getSortedDownloads();
		for(Iterator<HSSDownload> it = downloads.iterator(); it.hasNext(); ) {
			HSSDownload dwl = it.next();
			HSSDownloadState state = dwl.getState();
			if(state == HSSDownloadState.DONE || state == HSSDownloadState.REMOVED || state == HSSDownloadState.REMOVING) {
				it.remove();
				continue;
			}
		}
		// Lower priority values come first, and the sort is stable, so ties keep id order; e.g.
		// ids 1, 2, 3 with priorities 2, 0, 1 become 2, 3, 1. launchDownloads treats earlier
		// entries as more important.
		Collections.sort(downloads, new Comparator<HSSDownload>() {
			@Override
			public int compare(HSSDownload arg0, HSSDownload arg1) {
				return arg0.getPriority() - arg1.getPriority();
			}
		});
		return downloads;
	}
	
	/**
	 * Counts downloads in the DONE state; updateReceivers uses the count to keep the storage
	 * receiver enabled while finished downloads exist.
	 */
	private int countDone() {
		ArrayList<HSSDownload> downloads = getSortedDownloads();
		for(Iterator<HSSDownload> it = downloads.iterator(); it.hasNext(); ) {
			if(it.next().getState() != HSSDownloadState.DONE)
				it.remove();
		}
		return downloads.size();
	}	
	
	private int countUnfinished() {
		return getUnfinishedDownloads().size();
	}
	
	final void scheduleSave() {
		// Saves at once when the last save started more than 2000 ms ago, otherwise 1000 ms later;
		// removeMessages keeps a single pending save. E.g. a save at t=0 followed by calls at
		// t=500 and t=800 leaves one save at t=1800.
		long delta = 2000;
		if(lastSaveTime + delta < System.currentTimeMillis()) {
			handler.removeMessages(106);
			handler.sendEmptyMessage(106);
		} else {
			handler.removeMessages(106);
			handler.sendEmptyMessageDelayed(106, 1000);
		}
	}
	
	final void saveDownloads() {
		// Returns until the startup load is done, so the file is never overwritten before it has
		// been read.
		if(!ready)
			return;
		// The flag is tested and set under this lock, so a concurrent save is skipped rather than
		// queued.
		synchronized (this) {
			if (saving) {
				return;
			}
			saving = true;
		}
		lastSaveTime = System.currentTimeMillis();
		java.io.ObjectOutputStream os = null;
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				os = new java.io.ObjectOutputStream(bos);
				// The map is locked while it is serialized, so no thread changes it during the
				// write; the version follows it in the stream, matching the read order in
				// loadDownloads.
				synchronized(downloadsById) {
					os.writeObject(downloadsById);
				}
				os.writeLong(persistVersion);
				os.flush();
				
				// The serialized bytes go through CryptoManager, which owns the file format on
				// disk.
				CryptoManager.getInstance().writeFile(bos.toByteArray(), "hss_downloads_file");
				os.close();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				// Cleared in finally so that one failed save does not block every later one.
				saving = false;
				if(os != null) {
					try {
						os.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
	}
	
    /**
     * Runs on the worker thread during startup. The file is read with the flag false, then read
     * again with true if that gave nothing. Any parse error leaves the map null, and it is then
     * replaced by an empty map with version 0; when CryptoManager is null the map stays null.
     */
    @SuppressWarnings("unchecked")
	private synchronized void loadDownloads() {
		CryptoManager crypt = CryptoManager.getInstance();
		if(crypt != null) {
			if(crypt.hasFile("hss_downloads_file")) {
				byte[] toParse = crypt.readFile("hss_downloads_file", false);
				if(toParse == null) {
					toParse = crypt.readFile("hss_downloads_file", true);
				}
				if(toParse != null) {
					java.io.ObjectInputStream os = null;
					try {
						os = new java.io.ObjectInputStream(new ByteArrayInputStream(toParse));
						downloadsById = (HashMap<Long, HSSDownload>)os.readObject();
						persistVersion = os.readLong();
						os.close();
					} catch(Exception e) {
						e.printStackTrace();
					} finally {
						if(os != null) {
							try {
								os.close();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
			if(downloadsById == null) {
				downloadsById = new HashMap<Long, HSSDownload>();
				persistVersion = 0;
			}
		}
	}	
	
    /**
     * Called on the worker right after loadDownloads. Every in-flight marker and failure count is
     * cleared because no request survives a restart. RUNNING becomes WAITING so launchDownloads
     * can start the download again, and a REMOVING download finishes its removal. Expired
     * protected downloads, failures and orphan folders are handled afterwards.
     */
    private synchronized void resumeDownloads() {
    	// Set first so that removeDownload and clearFailures, which check ready, do their work
    	// during this pass.
    	ready = true;
		// Iterates a copy because removeDownload deletes from the map.
		for(HSSDownload download : new ArrayList<HSSDownload>(downloadsById.values())) {
			download.clearCurrents();
			download.clearFails();
			if(download.getState() == HSSDownloadState.RUNNING) {
				setDownloadState(download, HSSDownloadState.WAITING);
			} else if(download.getState() == HSSDownloadState.REMOVING) {
				removeDownload(download);
			}
		}

		if(agent.getParams().autoDeleteExpired) {
			deleteExpiredDownloads();
		}
		
		//clear failed
		clearFailures();
		
		//if folders on storage don't have a corresponding download : delete them
		try {
			// Folders named by a numeric id with no matching download are deleted; folders with
			// non-numeric names fail parseLong and are left alone.
			File dlDir = new File(getDownloadsDir());
			if(dlDir.exists() && dlDir.isDirectory()) {
				for(File f : dlDir.listFiles()) {
					if(f.isDirectory()) {
						String name = f.getName();
						try {
							long downloadId = Long.parseLong(name);
							HSSDownload dwl = downloadsById.get(downloadId);
							if(dwl == null) {
								FileUtils.deleteRecursive(f.getAbsolutePath());
							}
						} catch(Exception e) {
							//directory name was not a number
						}
					}
				}
			}
		} catch(Exception e) {
			
		}
	}
    
    private synchronized void deleteExpiredDownloads() {
    	// Protected downloads whose rights are no longer valid are collected first and only then
    	// moved to REMOVING, because that state removes them from downloadsById, which must not
    	// change while its values are iterated.
    	if(downloadsById != null) {
    		ArrayList<HSSDownload> all = new ArrayList<HSSDownload>();
    		for(HSSDownload download : downloadsById.values()) {
    			if(download.isProtected() && download.getRights() != null && !download.getRights().isValid()) {
    				all.add(download);
    			}
    		}
    		
    		for(HSSDownload download : all) {
    			setDownloadState(download, HSSDownloadState.REMOVING);
    		}
    	}
    }
    
	/**To get the network constraints of a specific download, or the default ones if it has none*/
	public final int getConstraintsFor(HSSDownload download) {
		int constraints;
		// A value of 0 on the download means it has no constraints of its own; e.g. 0 with
		// defaultConstraints 8 gives 8, while 3 gives 3.
		if(download.getNetworkConstraints() != 0) {
			constraints = download.getNetworkConstraints();
		} else {
			constraints = defaultConstraints;
		}
		return constraints;
	}
	
	private List<DownloadStateListener> getListeners() {
		synchronized(listeners) {
			// Copied under the lock so listeners can register or unregister while others are being
			// notified.
			return new ArrayList<DownloadStateListener>(listeners.values());
		}
	}	
	
	private void queueStep(final HSSDownload download) {
		// Runs the step on the executor; runDownloadStep itself drops a call while another step of
		// the same download is running.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runDownloadStep(download);
			}
		});
	}
	
	/**
	 * Central state transition. A repeat of the current state is ignored, except for REMOVING and
	 * REMOVED. The new state is written under the download's lock, and the side effects follow
	 * outside it: upkeep of the active list, request interruption, receiver updates, removal,
	 * listener notification, a scheduled save and, for any state but RUNNING, a relaunch to fill
	 * the freed slot.
	 */
	public final void setDownloadState(final HSSDownload download, HSSDownloadState state) {
		if(download == null)
			return;
		HSSDownloadState oldState = null;
		
		synchronized (download) {
			if(state == download.getState() && (state != HSSDownloadState.REMOVING && state != HSSDownloadState.REMOVED ))
				return;
			oldState = download.getState();
			download.setState(state);
		}
		
		switch(state) {
		// Joining activeDownloads is what lets runDownloadStep proceed; the speed channel is reset
		// and the remaining time set to -1 until new samples exist.
		case RUNNING: {
			synchronized (activeDownloads) {
				if(!activeDownloads.contains(download)) {
					activeDownloads.add(download);
				}
			}
			progressTracker.resetChannel((int)download.getId());
			download.setRemainingTime(-1);
			
			// begin downloads
			queueStep(download);
			break;
		}
		// Falls through to the shared cases after clearing the errors.
		case PAUSED:
			//before we pause a download, we must be sure to clear any error, otherwise it will never be restarted
			clearErrors(download);
			//the next lines are common to all cases
		case REMOVING:
		case REMOVED:
		case WAITING: {
			// Lets the worker decide 2 s later whether any download is still active.
			handler.sendEmptyMessageDelayed(104, 2000);
			
			// move from active to waiting : interrupt download
			if(oldState == HSSDownloadState.RUNNING) {
				// Only a download that was RUNNING has requests to cancel.
				interruptDownload(download);
			}
			break;
		}
		case DONE: {
			// Reaching DONE also marks the status finished and frees the active slot.
			setDownloadStatus(download, HSSDownloadStatus.STATUS_FINISHED);
			
			synchronized (activeDownloads) {
				activeDownloads.remove(download);
			}
			break;
		}
		default:
			break;
		}
		
		// The state is already REMOVING here, so countUnfinished excludes this download;
		// removeDownload then drops it from the map and schedules the file deletion.
		if(state == HSSDownloadState.REMOVING) {
			if(countUnfinished() == 0)
				updateReceivers();
			removeDownload(download);
		} else if(state == HSSDownloadState.DONE && countUnfinished() == 0) {
			updateReceivers();
		}
		for(DownloadStateListener l : getListeners())
			l.onDownloadStateChanged(download, state);
		
		scheduleSave();
		
		// Any state other than RUNNING may free a slot, so the launcher runs again.
		if(state != HSSDownloadState.RUNNING)
			launchAsync();
	}
	
	/**
	 * The status change is persisted through the throttled scheduleSave.
	 */
	private void setDownloadStatus(HSSDownload download, HSSDownloadStatus status) {
		download.setStatus(status);
		for(DownloadStateListener l : getListeners()) {
			download.getStatus();
		}
		scheduleSave();
	}
	
	/**
	 * Records a failed task. Each request-type code is paired with the in-flight bit to clear: 0
	 * slice (2), 4 main file (4), 8 license (64), 12 play (1), 16 playlist (16), 20 segments (32),
	 * 24 extra file (128). Clearing the bit lets the next step launch the task again.
	 */
	private void addFailure(final HSSDownload download, long requestType, int errorType, Object extra) {
		synchronized (download) {
			//we must clear the current task associated to this failure, otherwise it never gets retried
			switch((int)requestType) {
			case 0:
				download.clearCurrent(2L);
				break;
			case 4:
				download.clearCurrent(4L);
				break;
			case 8:
				download.clearCurrent(64L);
				break;
			case 12:
				download.clearCurrent(1L);
				break;
			case 16:
				download.clearCurrent(16L);
				break;
			case 20:
				download.clearCurrent(32L);
				break;
			case 24:
				download.clearCurrent(128L);
				break;
			default:
				break;
			}
		}
		
		//network error without connection: wait for the network instead of counting a failure
		if(errorType == 1 && !NetworkMonitor.getInstance().isConnected()) {
			// A network error while disconnected parks the download in WAITING without counting a
			// failure; launchDownloads restarts it only once the network is connected.
			setDownloadState(download, HSSDownloadState.WAITING);
		} else {
			download.addFail(requestType);
			// check if we reached the limit of failed requests
			if(download.failedCount(requestType) >= MAX_FAILS_PER_TASK) {
				if (requestType == 8L) {
					//license failures: try with the next protection type first
					download.curProtectionIndex++;
					if(download.curProtectionIndex < download.getProtectionCount()) {
						download.clearFail(8L);
						queueStep(download);
						return;
					} else {
						//all protections were tried, reset counter to 0 so we will try again
						download.curProtectionIndex = 0;
					}
				}
				setDownloadError(download, new HSSDownloadError(errorType, extra));
			} else {
				// Below the limit, the task is retried at once through a new step.
				queueStep(download);
			}
		}
	}
	
	public final void setDownloadError(final HSSDownload download, HSSDownloadError errorCode) {
		// The error is stored before the state change, so launchDownloads skips the download once
		// it is WAITING; clearing the error with null triggers a relaunch instead.
		download.setError(errorCode);
		
		if(errorCode != null && (download.getState() == HSSDownloadState.RUNNING || activeDownloads.contains(download))) {
			setDownloadState(download, HSSDownloadState.WAITING);
		} else if(errorCode == null) {
			launchAsync();
		}
		
		for(DownloadStateListener l : getListeners()) {}
	}
	
	/**
	 * Stops every request of a download leaving RUNNING. It leaves activeDownloads first, so
	 * callbacks still arriving stop at their active check. RequestManager requests are cancelled
	 * while iterating a clone, so the map lock is not held during cancellation; play requests are
	 * only forgotten, so PlayRequestListener drops their replies; queued segments are unmarked so
	 * they are sent again on relaunch.
	 */
	@SuppressWarnings("unchecked")
	private void interruptDownload(HSSDownload download) {
		synchronized (activeDownloads) {
			activeDownloads.remove(download);
		}
		
		download.clearCurrents();
		
		ArrayList<Integer> toRemove = new ArrayList<Integer>();
		
		HashMap<Integer, HSSDownloadRequest> tmpRequests = null;
		synchronized(pendingRequests) {
			tmpRequests = (HashMap<Integer, HSSDownloadRequest>)pendingRequests.clone();
		}
		for(Integer reqId : tmpRequests.keySet()) {
			HSSDownloadRequest req = tmpRequests.get(reqId);
			if(req != null && req.download.equals(download)) {
				toRemove.add(reqId);
				downloader.cancelRequest(reqId.intValue());
			}
		}
		synchronized(pendingRequests) {
			for(Integer key : toRemove)
				pendingRequests.remove(key);
		}
		toRemove.clear();
		
		HashMap<Integer, HSSDownloadRequest> tmpPlayRequests = null;
		synchronized(playRequests) {
			tmpPlayRequests = (HashMap<Integer, HSSDownloadRequest>)playRequests.clone();
		}
		for(Integer reqId : tmpPlayRequests.keySet()) {
			HSSDownloadRequest req = tmpPlayRequests.get(reqId);
			if(req.download.equals(download)) {
				toRemove.add(reqId);
			}
		}
		synchronized(playRequests) {
			for(Integer key : toRemove)
				playRequests.remove(key);
		}
		
		synchronized(segmentQueues) {
			ArrayList<StreamInfo> sgmQueue = segmentQueues.get(download.getId());
			if(sgmQueue != null) {
				//mark all segments of this download as not running
				for(StreamInfo info : new ArrayList<StreamInfo>(sgmQueue)) {
					info.selected = false;
				}
			}
		}
	}
		
	/**
	 * Acts only once ready. The download leaves the map at once, and its files are deleted 300 ms
	 * later through message 100 on the worker.
	 */
	private void removeDownload(HSSDownload download) {
		if(ready) {
			if(download != null) {
				synchronized (downloadsById) {
					downloadsById.remove(Long.valueOf(download.getId()));
				}
				//files are deleted a bit later, from the download manager thread
				handler.sendMessageDelayed(handler.obtainMessage(100, 0, 0, download), 300);
			}
		}
	}

	/**
	 * Clears the errors of every unfinished download once ready; exceptions are ignored.
	 */
	public final void clearFailures() {
		if(ready) {
			try {
				for(HSSDownload dwl : getUnfinishedDownloads()) {
					clearErrors(dwl);
				}
			} catch(Exception e) {}
		}
	}
	
	/**
	 * Resets the failure counts and clears any error except type 13, the type
	 * installPlayReadyLicense sets when a license is expired right after install, so that download
	 * stays blocked.
	 */
	private void clearErrors(HSSDownload dwl) {
		dwl.clearFails();
		//clear all errors except type 13 so the downloads are retried
		if(dwl.getError() != null) {
			switch(dwl.getError().type) {
			case 13:
				break;
			default:
				setDownloadError(dwl, (HSSDownloadError) null);
				break;
			}
		}
	}
	
	/**
	 * Returns a copy so callers can iterate while states change.
	 */
	public final List<HSSDownload> getActiveDownloads() {
		synchronized (activeDownloads) {
			return new ArrayList<HSSDownload>(activeDownloads);
		}
	}
	
	/**To start effectively the downloads that can be run*/
	public final synchronized void launchDownloads() {
		// Picks which downloads run. Nothing starts when not accepting, not ready, with nothing
		// unfinished, when disconnected, paused or already launching. The active list is sorted so
		// its last entry has the largest priority value. Each launchable download that is not yet
		// active either takes a free slot or, when all slots are full, displaces that last entry
		// only if its own priority value is smaller. E.g. with max 2, active priorities 1 and 5
		// and a candidate at 3, the priority-5 download goes to WAITING and the candidate to
		// RUNNING.
		if(!accepting) {
			NetworkMonitor.getInstance().releaseLocks();
			return;
		}
		if(!ready) {
			return;
		}
		if(getUnfinishedDownloads().size() == 0) {
			NetworkMonitor.getInstance().releaseLocks();
			return;
		}
		if(!NetworkMonitor.getInstance().isConnected()) {
			return;
		}
		if(paused) {
			return;
		}
		if(launching) {
			return;
		}
		launching = true;
		// A maxSimultaneousDownloads of 0 or less means no limit, since the slot check requires a
		// positive value.
		int maxDownloads = agent.getParams().maxSimultaneousDownloads;
		ArrayList<HSSDownload> active = null;
		synchronized(activeDownloads) {
			active = new ArrayList<HSSDownload>(activeDownloads);
		}
		Collections.sort(active, new Comparator<HSSDownload>() {
			@Override
			public int compare(HSSDownload lhs, HSSDownload rhs) {
				return lhs.getPriority() - rhs.getPriority();
			}
		});
		int curDownloads = active.size();
		for(HSSDownload dwl : getLaunchableDownloads()) {
			// for each download in order of priority
			if(!active.contains(dwl)) {
				if(maxDownloads > 0 && curDownloads >= maxDownloads) {
					// no slot left: only take the place of the last active download if we have a higher priority
					if(active.size() <= 0 || dwl.getPriority() >= active.get(active.size() - 1).getPriority() || dwl.getError() != null || !ConstraintChecker.checkConstraints(getConstraintsFor(dwl))) {
						continue;
					}
					HSSDownload pausable = active.get(active.size() - 1);
					active.remove(pausable);
					curDownloads --;
					setDownloadState(pausable, HSSDownloadState.WAITING);
				}
				// Only a WAITING download with no error and with its constraints met is started;
				// PAUSED ones stay paused.
				if(ConstraintChecker.checkConstraints(getConstraintsFor(dwl)) && dwl.getState() == HSSDownloadState.WAITING && dwl.getError() == null) {
					active.add(dwl);
					setDownloadState(dwl, HSSDownloadState.RUNNING);
					curDownloads ++;
				}
			}
		}

		if(context instanceof HSSApplication && activeDownloads.size() == 0) {
			((HSSApplication)context).hintOnListeningToDownloads(true);
		}
		
		//keep the wifi and cpu locks while downloads are running
		if(curDownloads > 0) {
			// The locks are created once and acquired only when not already held, so repeated
			// launches never stack acquisitions; the early returns above release them through
			// releaseLocks. API level 12 and later get the high-performance Wi-Fi mode.
			NetworkMonitor monitor = NetworkMonitor.getInstance();
			if(monitor.wifiLock == null) {
				if(Build.VERSION.SDK_INT >= 12) {
					monitor.wifiLock = monitor.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, monitor.appContext.getPackageName());
				} else {
					monitor.wifiLock = monitor.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, monitor.appContext.getPackageName());
				}
				monitor.wakeLock = monitor.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, monitor.appContext.getPackageName());
			}
			if(!monitor.wifiLock.isHeld()) {
				monitor.wifiLock.acquire();
			}
			if(!monitor.wakeLock.isHeld()) {
				monitor.wakeLock.acquire();
			}
		}
		
		launching = false;
	}
	
	/**
	 * Enables the Wi-Fi receiver only while unfinished downloads exist, and the storage receiver
	 * while unfinished or finished ones exist; PackageManager keeps the component setting across
	 * app restarts.
	 */
	private void updateReceivers() {
		PackageManager pm = context.getPackageManager();
		if(getUnfinishedDownloads().size() == 0) {
			pm.setComponentEnabledSetting(new ComponentName(context, WifiStateReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1); //DONT_KILL_APP
			if(countDone() == 0) {
				pm.setComponentEnabledSetting(new ComponentName(context, SDCardReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
			} else {
				pm.setComponentEnabledSetting(new ComponentName(context, SDCardReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
			}
		} else {
			pm.setComponentEnabledSetting(new ComponentName(context, WifiStateReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1); //DONT_KILL_APP
			pm.setComponentEnabledSetting(new ComponentName(context, SDCardReceiver.class), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 1);
		}
	}
	
	/**
	 * Handles protection type 3. It succeeds only when this type is allowed and key storage is not
	 * requested, by marking type 3 installed and the license done (8192). When reached from
	 * runDownloadStep, the nested runDownloadStep call returns at the launchingStep guard, and the
	 * outer step goes on to the extra-file and segment checks.
	 */
	private void launchAesLicense(final HSSDownload download) {
		if(HSSAgent.isVerimatrixAllowed()) {
			if(agent.getParams().storeVerimatrixKeysForDownloads) {
				addFailure(download, 8L, 5, "offline storage of verimatrix keys is not supported");
			} else {
				download.setInstalledProtectionType(3);
				download.setProperty(8192L);
				runDownloadStep(download);
			}
		} else {
			addFailure(download, 8L, 5, "offline storage of HLS AES is not supported yet");
		}
	}
	
	/**
	 * Handles protection type 4 through a runtime loaded by name via reflection, so a class that
	 * cannot be loaded ends in the catch as failure 12. It needs exactly one DRM header, used as
	 * the content id, and a license URL; the service token, or the license URL when there is none,
	 * is processed, then the stored licenses for that id are examined.
	 */
	private void launchMarlinLicense(final HSSDownload download) {
		if(download.getDRMHeaders() == null) {
			addFailure(download, 8L, 18, "Missing KID for download");
		} else {
			if(download.getDRMHeaders().size() > 1) {
				addFailure(download, 8L, 18, "HSS does not support contents with multiple KID");
			} else if(download.getLicenseUrl() == null || download.getLicenseUrl().length() == 0){
				addFailure(download, 8L, 8, "Missing Marlin license for download");
			} else {
				byte[] data = download.getDRMHeaders().get(0);
				final String contentId = new String(data);
				try {
					Class<?> runtimeClass =  Class.forName("com.intertrust.wasabi.Runtime");
					Method initialize = runtimeClass.getMethod("initialize", String.class);
					initialize.invoke(null, context.getFilesDir().getAbsolutePath());
					Method isPersonalized = runtimeClass.getMethod("isPersonalized");
					Boolean personalized = (Boolean) isPersonalized.invoke(null, (Object[])null);
					if(!personalized) {
						Method personalize = runtimeClass.getMethod("personalize");
						personalize.invoke(null);
					}
					Method process = runtimeClass.getMethod("processServiceToken", String.class);
					String tok = download.getMarlinLicenseToken() == null ? download.getLicenseUrl() : download.getMarlinLicenseToken();
					process.invoke(null, tok);

					Class<?> licenseStoreClass = Class.forName("com.intertrust.wasabi.licensestore.LicenseStore");
					Class<?> licenseClass = Class.forName("com.intertrust.wasabi.licensestore.License");
					Method findWithIds = licenseStoreClass.getMethod("findLicensesByContentIds", String[].class);
					Object store = licenseStoreClass.newInstance();
					Object[] licenses = (Object[])findWithIds.invoke(store, new Object[] { new String[] {contentId} });

					if(licenses == null || licenses.length == 0) {
						addFailure(download, 8L, 12, "Installed license is not valid for content");
					} else {
						Method expiration = licenseClass.getMethod("getExpirationData");
						// The longest expiry wins, and -1 ends the search; e.g. expiries of 30 and
						// 120 minutes give 120, stored as 7,200,000 ms.
						int rights = 0;//expiration is in minutes
						for(Object license : licenses) {
							Integer expiry = (Integer)expiration.invoke(license);
							if(expiry == -1) {
								rights = -1;
								break;
							} else if(expiry > rights) {
								rights = expiry;
							}
						}
						download.setRights(new HSSDownloadRights(-1, -1L, rights == -1 ? rights : 60000L * rights, contentId, false));
						download.setInstalledProtectionType(4);
						// Saved before the license is marked done; the step is then queued to
						// continue with the segments.
						saveDownloads();
						download.setProperty(8192L);
						download.clearCurrent(64L);
						queueStep(download);
					}
				} catch (Exception e) {
					e.printStackTrace();
					addFailure(download, 8L, 12, "Could not install Marlin license: " + e.getMessage());
				}
			}
		}
	}
	
	private void launchExtraFile(HSSDownload download) {
		// In-flight bit 128 stops runDownloadStep from starting a second extra-file request; on
		// completion handleRequestComplete sets property 16384.
		download.setCurrent(128L);
		String folder = prepareDownloadFolder(download);
		if(folder == null) {
			setDownloadError(download, new HSSDownloadError(3, "cannot get path for download"));
		} else {
			agent.getParams();
			LabelledRequestConfig file = new LabelledRequestConfig(context, folder, true, false, false);
			HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeExtraFile, download, null);
			synchronized(pendingRequests) {
				HashMap<String, String> params = new HashMap<String, String>();
				int reqId = downloader.startRequest("", download.extraFileUrl(), 0, null, 2, file, true, params);
				pendingRequests.put(reqId, cRequest);
			}
		}
	}	
	
	/**
	 * Handles protection type 5 through MediaDrm. An expired license URL (4096) is refreshed
	 * first, by a replay when a token exists or from the authorization provider otherwise. The
	 * runnable builds an offline key request, or a provisioning request when the device is not
	 * provisioned, and sends it; the callback installs the reply and reruns the step.
	 */
	@SuppressLint("NewApi")
	private void launchWidevineLicense(final HSSDownload download) {
		//if the license url expired, replay the play request or ask the authorization provider for a new one
		if(download.hasProperty(4096L) && download.getLicenseUrl() != null) {
			if(download.getToken() != null) {
				// A replay already in flight will bring the new URL, so nothing else is sent.
				if(download.hasCurrent(1L))
					return;
				replayPlayRequest(download);
			} else {
				if(authProvider != null) {
					download.setLicenseUrl(authProvider.getLicenseUrl());
					download.clearProperty(4096L);
				}
			}
		}
		download.setCurrent(64L);
		// Only fragmented downloads (property 128) pass their first DRM header as init data; the
		// others pass null.
		final byte[] data = download.hasProperty(128L) ? download.getDRMHeaders().get(0) : null;
		
		Runnable launchMediaDrmTasks = new Runnable() {
			@Override
			public void run() {
				try {
					byte[] sessionId = null;
					final MediaDrm mediaDrm = new MediaDrm(HSSPlayer.WIDEVINE_UUID);
					int provisioning;
					byte[] request;
					String url;
					try {
						sessionId = mediaDrm.openSession();
						request = mediaDrm.getKeyRequest(sessionId, data, "video/avc", MediaDrm.KEY_TYPE_OFFLINE, null).getData();
						String url1 = download.getWidevineLicenseUrl();
						url = url1 == null ? download.getLicenseUrl() : url1;
						provisioning = 0;
					} catch(NotProvisionedException e) {
						// Provisioning: the request body is empty, the signed request travels in
						// the URL, and sessionId stays null so the callback knows to provide a
						// provisioning response.
						MediaDrm.ProvisionRequest pr = mediaDrm.getProvisionRequest();
						request = new byte[0];
						url = pr.getDefaultUrl() + "&signedRequest=" + new String(pr.getData());
						provisioning = 1;
					}

					HashMap<String, String> properties = new HashMap<String, String>();
					
					final byte[] sessionIdFinal = sessionId;
					ResultCallback callback = new ResultCallback() {
						@Override
						public void onResult(Object result) {
							if(result != null) {
								final byte[] response = (byte[])result;

								try {
									// A session id means the reply is a key response.
									if(sessionIdFinal != null) {
										byte[] keySetId = mediaDrm.provideKeyResponse(sessionIdFinal, response);
										
										HashMap<String, String> licenseInfos = mediaDrm.queryKeyStatus(sessionIdFinal);
										
										String playTime = licenseInfos.get("PlaybackDurationRemaining");
										String canPlay = licenseInfos.get("PlayAllowed");
										licenseInfos.get("RenewAllowed");
										String duration = licenseInfos.get("LicenseDurationRemaining");
										licenseInfos.get("LicenseType");
										String persist = licenseInfos.get("PersistAllowed");
										licenseInfos.get("RenewalServerUrl");
										
										// The license is kept only if a key set id came back and
										// the status says that both playback and persistence are
										// allowed.
										if(keySetId != null && canPlay != null && canPlay.equalsIgnoreCase("true") && persist != null && persist.equalsIgnoreCase("true")) {
											if(playTime != null) {
												Long.parseLong(playTime);
											}
											long d;
											// LicenseDurationRemaining is read in seconds; a
											// negative value or Long.MAX_VALUE becomes -1. E.g.
											// "86400" gives an expiry of now + 86,400,000 ms.
											if(duration != null) {
												d = Long.parseLong(duration);
												if(d < 0 || d == Long.MAX_VALUE)
													d = -1;
											} else {
												d = -1;
											}
											HSSDownloadRights rights = new HSSDownloadRights(-1, -1L, 
													d <= 0 ? -1L : 1000L * d + System.currentTimeMillis(), ProtectionUtils.encode(keySetId), playTime != null);
											// The rights store the encoded key set id as their
											// content id, which forceCheckRights decodes to
											// restore the keys.
											download.setRights(rights);
											saveDownloads();
											
											// Also cached against the init data, with the same
											// expiry.
											CacheStore.storePayload(data, keySetId, d <= 0 ? -1L : 1000L * d + System.currentTimeMillis());
											
											download.setInstalledProtectionType(5);
											download.setProperty(8192L);
											download.clearCurrent(64L);
											runDownloadStep(download);
										} else {
											addFailure(download, 8L, 12, "license is not valid or not persistent");
										}
									} else {
										// After provisioning, the step runs again so that a real
										// key request is built.
										mediaDrm.provideProvisionResponse(response);
										download.clearCurrent(64L);
										runDownloadStep(download);
									}
								} catch(Exception e) {
									e.printStackTrace();
									addFailure(download, 8L, 12, "an exception occurred: " + e.getMessage());
								} finally {
									// The session and MediaDrm are released on every path of the
									// callback.
									if(sessionIdFinal != null)
										mediaDrm.closeSession(sessionIdFinal);
									mediaDrm.release();
								}
							} else {
								if(sessionIdFinal != null)
									mediaDrm.closeSession(sessionIdFinal);
								mediaDrm.release();
								addFailure(download, 8L, 8, "empty license");
							}
						}
					};
					
					// Type 1 is provisioning and 2 a license. Only when sendRequest returns true
					// is the request also started on the RequestManager; the callback travels as
					// the request data so that handleRequestComplete can hand it the reply.
					if(HSSAgent.sendRequest(provisioning != 0 ? 1 : 2, request, download.getMainUrl(), url, properties, callback)) {
						HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeLicense, download, callback);
						synchronized(pendingRequests) {
							int reqId = downloader.startRequestWithData("license", url, 1, request, properties);
							pendingRequests.put(reqId, cRequest);
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
					addFailure(download, 8L, 11, "could not generate challenge: " + e.getMessage());
				}
			}
		};
		
		//must wait for the drm checks to be ready
		boolean waiting = false;
		// The runnable runs only when every registered check is ready; otherwise nothing is sent
		// in this pass.
		ArrayList<Transformer> checks = null;
		synchronized (drmChecks) {
			checks = new ArrayList<Transformer>(drmChecks.values());
		}
		for(Transformer check : checks) {
			if(!check.isReady()) {
				waiting = true;
				break;
			}
		}
		if(!waiting) {
			launchMediaDrmTasks.run();
		}
	}
	
	/**
	 * Handles protection type 2. Without the libraries it only requests them, and LibraryListener
	 * requeues the active downloads once they arrive. The header comes from the decrypted slice
	 * (property 2), else from the first bytes of the main file (property 16); a fragmented
	 * download's first DRM header overrides both.
	 */
	private void launchPlayReadyLicense(final HSSDownload download) {
		if(!libraryManager.hasAllLibs()) {
			//wait for the libraries before fetching a license
			libraryManager.requestLibList();
			return;
		}
		
		if(download.hasProperty(4096L) && download.getLicenseUrl() != null) {
			if(download.getToken() != null) {
				if(download.hasCurrent(1L))
					return;
				replayPlayRequest(download);
			} else {
				if(authProvider != null) {
					download.setLicenseUrl(authProvider.getLicenseUrl());
					download.clearProperty(4096L);
				}
			}
		}

		download.setCurrent(64L);
		
		byte[] data = null;
		if(download.hasProperty(2L)) {
			data = readPieceData(getPieceFilePath(download));
		}
		if(data == null && download.hasProperty(16L)) {
			//no piece, read the header from the beginning of the full file
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(getDownloadFilePath(download));
				// Reads at most 512000 bytes; e.g. 200000 bytes downloaded gives a 200000-byte
				// buffer.
				data = new byte[Math.min(512000, (int)download.getBytesDownloaded())];
				fis.read(data);
			} catch(Exception e) {
			} finally {
				if(fis != null) {
					try {fis.close();} catch(IOException ee) {ee.printStackTrace();}
				}
			}
		}
		if(download.hasProperty(128L)) {
			data = download.getDRMHeaders().get(0);
		}
		final byte[] headerData = data;
		
		// Without a ready DRM handler, the license fails with type 14.
		if(LgyDRMHandler.getInstance().isReady()) {
			Runnable requestChallenge = new Runnable() {
				@Override
				public void run() {
					try {
						StringBuffer s = new StringBuffer();
						// The handler turns the header and the optional custom data into a
						// challenge, and writes a fallback server URL into s.
						String challenge = agent.getDrmHandler().transform(headerData, download.getLicenseCustomData() != null ? download.getLicenseCustomData().getBytes() : null, s);
						HashMap<String, String> properties = new HashMap<String, String>();
						properties.put("Content-Type", "text/xml; charset=utf-8");
						properties.put("SOAPAction", "http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense");
						
						// URL order: the type-specific URL, then the general license URL, then the
						// one found by the handler.
						String drmLicenseServerUrl = download.getPlayreadyLicenseUrl();
						if (drmLicenseServerUrl == null) {
							drmLicenseServerUrl = download.getLicenseUrl();
						}
						if (drmLicenseServerUrl == null) {
							drmLicenseServerUrl = s.toString();
						}
						
						ResultCallback callback = new ResultCallback() {
							@Override
							public void onResult(Object result) {
								if(result != null) {
									final byte[] response = (byte[])result;
									try {
										installPlayReadyLicense(download, response);
									} catch(Exception e) {
										e.printStackTrace();
										addFailure(download, 8L, 12, "an exception occurred: " + e.getMessage());
									}
								} else {
									addFailure(download, 8L, 8, "empty license");
								}
							}
						};
						
						// The request data is null here; the reply reaches installPlayReadyLicense
						// through the protection-type switch in handleRequestComplete.
						if(HSSAgent.sendRequest(0, challenge.getBytes(), download.getMainUrl(), drmLicenseServerUrl, properties, callback)) {
							HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeLicense, download, null);
							synchronized(pendingRequests) {
								int reqId = downloader.startRequestWithData("license", drmLicenseServerUrl, 1, challenge.getBytes(), properties);
								pendingRequests.put(reqId, cRequest);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
						addFailure(download, 8L, 11, "could not generate challenge: " + e.getMessage());
					}
				}
			};
			
			//must wait for the drm checks to be ready
			boolean waiting = false;
			ArrayList<Transformer> checks = null;
			synchronized (drmChecks) {
				checks = new ArrayList<Transformer>(drmChecks.values());
			}
			for(Transformer check : checks) {
				if(!check.isReady()) {
					waiting = true;
					break;
				}
			}
			if(!waiting) {
				requestChallenge.run();
			}
		} else {
			addFailure(download, 8L, 14, "could not init DRM agent");
		}
	}
	
	/**To run the next step in the download of a listed download*/
	private void runDownloadStep(final HSSDownload download) {
		//check if download is still active and has not been paused
		synchronized (activeDownloads) {
			// Advances one download as far as it can in one pass. It gives up unless the download
			// is active and its network constraints hold, and launchingStep allows one pass per
			// download at a time; the finally block resets it on every exit. Play information
			// (property 1) comes first. Fragmented downloads (128) then fetch their fragment list,
			// license, extra file and segments, and plain ones their slice, extra file, main file
			// and license. Each task starts only if its in-flight bit is clear and it has failed
			// fewer than three times.
			if(!activeDownloads.contains(download)) {
				return;
			}
		}
		// Moving to WAITING takes the download off the active list; launchDownloads restarts it
		// once the constraints hold again.
		if(!ConstraintChecker.checkConstraints(getConstraintsFor(download))) {
			//the current connection does not allow this download: move it from running to waiting
			setDownloadState(download, HSSDownloadState.WAITING);
			return;
		}
		//only one step at a time for a download
		synchronized (download) {
			if(download.launchingStep)
				return;
			download.launchingStep = true;
		}
		try {
			if(!download.hasProperty(1L)) {
				//play infos not retrieved yet
				setDownloadStatus(download, HSSDownloadStatus.STATUS_RETRIEVING_INFOS);
				// A play request is sent only if none is in flight and fewer than three have
				// failed; a missing token is a lasting error of type 8.
				if(!download.hasCurrent(1L) && download.failedCount(12L) < MAX_FAILS_PER_TASK) {
					if(TextUtils.isEmpty(download.getToken())) {
						setDownloadError(download, new HSSDownloadError(8, "Missing parameter to init download"));
					} else {
						// The play request body is the server key XML, so that key is fetched
						// first. keyRequestId below 0 means no key request is pending, and
						// FingerprintListener.onResult requeues the downloads without play
						// information when the key arrives.
						if(FingerprintManager.getInstance().buildServerKeyXml() == null) {
							//the server public key must be retrieved first
							drmManager.addListener(fingerprintListener);
							FingerprintManager manager = drmManager;
							if(manager.keyRequestId < 0) {
								HssRequestManager.getInstance().addListener(manager);
								HashMap<String, String> params = new HashMap<String, String>();
								params.put("", "get-credential");
								params.put("", "");
								if(HSSAgent.getServiceId() != null) {
									params.put("", HSSAgent.getServiceId());
								}
								manager.keyRequestId = HssRequestManager.getInstance().enqueue("public_key", "hss-lite/device", null, params, null);
							}
						} else {
							HashMap<String, String> headers = new HashMap<String, String>();
							headers.put("", "play");
							headers.put("", "play");
							if(download.getToken() != null) {
								headers.put("", download.getToken());
							}
			            	headers.put("delivery", "DOWNLOAD");
			            	if (download.getTokenMode() != null) {
			            		headers.put("type", download.getTokenMode());
			            	}
			            	
			            	HashMap<String, String> forcedHeaders = new HashMap<String, String>();
							// Bit 1 is set before enqueueing, so later steps and URL refreshes
							// wait for this reply, which reaches handleRequestComplete as
							// RequestTypePlay.
							download.setCurrent(1L);
							HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlay, download, null);
			            	synchronized(playRequests) {
			            		int reqId = requestClient.enqueueWithHeaders("play", "", FingerprintManager.getInstance().buildServerKeyXml().getBytes(), headers, forcedHeaders);
			            		playRequests.put(reqId, cRequest);
			            	}
						}
					}
				}
			} else {
				setDownloadStatus(download, HSSDownloadStatus.STATUS_DOWNLOADING);
				// Without the fragment list (property 256), it is fetched only if no playlist
				// request is in flight and fewer than three playlist failures were counted.
				if(download.hasProperty(128L)) {
					//fragmented download
					if(!download.hasProperty(256L)) {
						//fragment list not retrieved yet
						if(!download.hasCurrent(16L) && download.failedCount(16L) < MAX_FAILS_PER_TASK) {
							// Property 32 marks an expired main URL. A token allows a replay, and
							// the step ends if one is already in flight; otherwise the
							// authorization provider may supply a fresh URL.
							if(download.hasProperty(32L)) {
								//main url expired
								if(download.getToken() != null) {
									if(download.hasCurrent(1L))
										return;
									replayPlayRequest(download);
								} else {
									if(authProvider != null) {
										String mainUrl = authProvider.getMainUrl();
										if(mainUrl != null) {
											download.clearProperty(32L);
											download.setMainUrl(mainUrl);
										}
									}
								}
							}
							// Type 1 fetches the master playlist and types 2 and 4 a manifest;
							// type 3 fetches only the headers of the file, which
							// processFileHeaders turns into byte-range segments. Any other value
							// throws, and the catch below sets error 5.
							switch(download.getFragmentationType()) {
							case 1:
								//HLS
								downloadMasterPlaylist(download);
								break;
							case 2:
								//SMOOTH
								downloadSsmManifest(download);
								break;
							case 3: {
								//FILE: only retrieve the headers
								download.setCurrent(16L);
								HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, download, null);
								synchronized(pendingRequests) {
									int reqId = downloader.startSimpleRequest("touch", download.getMainUrl(), 2);
									pendingRequests.put(reqId, cRequest);
								}
								break;
							}
							case 4:
								//DASH
								downloadDashManifest(download);
								break;
							default:
								throw new AssertionError("");
							}
						}
						// The step stops here; processing the list sets property 256 and queues
						// the next step.
						return;
					}

					//we have fragments
					if(download.getPlaylists() == null)
						loadPlaylists(download);
					
					// Playlists are read back from the folder above after a restart; completed
					// starts true, and each unfinished task below clears it.
					boolean completed = true;

					// A license is needed when the download is protected (2048), has no license
					// installed (8192) and does not defer it; completed is false even while the
					// request is in flight.
					if(download.hasProperty(2048L) && !download.hasProperty(8192L) && !download.retrieveLicenseLater()) {
						completed = false;
						if(!download.hasCurrent(64L) && download.failedCount(8L) < MAX_FAILS_PER_TASK) {
							// The fingerprint must be sent first; FingerprintListener.onFinished
							// requeues the protected active downloads when that completes.
							if(FingerprintManager.getInstance().shouldSendFingerprint()) {
					    		FingerprintManager.getInstance().sendHeartbeat();
					    		return;
					    	} else if(FingerprintManager.getInstance().isBlocked()) {
					    		addFailure(download, 8L, 19, "device blocked");
					    		return;
					    	}
							// curProtectionIndex reaching the count means every protection type
							// has failed in turn.
							if(download.curProtectionIndex >= download.getProtectionCount()) {
								//we tried all protection types we had, and got an error for all
								addFailure(download, 8L, 12, "could not retrieve a license with any drm agent");
								return;
							}
							switch(download.getProtectionType(download.curProtectionIndex)) {
							case 2:
								//PlayReady
								launchPlayReadyLicense(download);
								break;
							case 3:
								//AES
								download.mCurrentKey = -1;
								launchAesLicense(download);
								break;
							case 4:
								//Marlin
								launchMarlinLicense(download);
								break;
							case 5:
								//Widevine
								launchWidevineLicense(download);
								break;
							default:
								addFailure(download, 8L, 18, "Download marked as protected but protection type not handled");
								return;
							}
						}
					}
					
					if(download.extraFileUrl() != null && download.extraFileUrl().length() > 0 && !download.hasProperty(16384L)) {
						completed = false;
						if(!download.hasCurrent(128L)) {
							launchExtraFile(download);
						}
					}
					
					// While segments are missing (property 512 clear), the queue is computed or
					// resumed unless a segment batch is in flight or three segment failures were
					// counted.
					if(!download.hasProperty(512L)) {
						//still has segments to download
						completed = false;
						if(!download.hasCurrent(32L) && download.failedCount(20L) < MAX_FAILS_PER_TASK) {
							download.setCurPlaylist(-1);
							download.setCurSegment(0);
							
							// The largest segment count among the playlists bounds the index loop
							// in computeSegments; e.g. playlists of 120 and 118 segments give at
							// least 120, and no playlists give 1.
							if(download.getPlaylists() != null) {
								for(HSSDownloadPlaylist playlist : download.getPlaylists()) {
									if(playlist.segments != null && playlist.segments.size() > download.getMaxSegmentsPerPlaylist())
										download.setMaxSegmentsPerPlaylist(playlist.segments.size());
								}
							} else {
								download.setMaxSegmentsPerPlaylist(1);
							}

							computeSegments(download);
						}
					}
					
					// Reached only when the license, the extra file and the segments were all
					// found done in this pass; a download with a token then sends a replay notice.
					if(completed) {
						setDownloadStatus(download, HSSDownloadStatus.STATUS_FINISHED);
						setDownloadState(download, HSSDownloadState.DONE);
						if(download.getToken() != null) {
							sendReplayRequest(download);
						}
					}
				} else {
					//download is a file
					boolean completed = true;
					
					// The label lets the expired-URL case skip the slice request while a replay is
					// in flight, without leaving the method.
					sliceStep:
					if(download.hasProperty(2L) && !download.hasProperty(4L)) {
						completed = false;
						if(!download.hasCurrent(2L) && download.failedCount(0L) < MAX_FAILS_PER_TASK) {
							// Property 8 marks an expired slice URL.
							boolean sliceUrlExpired = download.hasProperty(8L);
							
							String destFolder = prepareDownloadFolder(download);
							if(destFolder == null) {
								setDownloadError(download, new HSSDownloadError(3, "cannot get path for download"));
							} else {
								if(sliceUrlExpired) {
									if(download.getToken() != null) {
										if(download.hasCurrent(1L))
											break sliceStep;
										replayPlayRequest(download);
									} else {
										if(authProvider != null) {
											String mainUrl = authProvider.getSliceUrl();
											if(mainUrl != null) {
												download.setMainUrl(mainUrl);
												download.clearProperty(32L);
											}
										}
									}
								} 
								// Bit 2 is set before sending, so the next step does not request
								// the slice a second time.
								download.setCurrent(2L);
								agent.getParams();
								LabelledRequestConfig requestHandler = new LabelledRequestConfig(context, destFolder, true, false, false);
								HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeSlice, download, null);
								// A missing device or service id is printed, and the request still
								// goes out with the values already added.
								synchronized(pendingRequests) {
									HashMap<String, String> params = new HashMap<String, String>();
									try {
										params.put("", HSSAuthentManager.getInstance().getSignedDeviceId());
										params.put("", HSSAuthentManager.getInstance().getDeviceId());
										params.put("", HSSAgent.getServiceId());
									} catch(Exception e) {
										e.printStackTrace();
									}
									// The reply is checked in handleRequestComplete, where a piece
									// that does not decrypt counts as an invalid slice.
									int reqId = downloader.startRequest("", download.getSliceUrl(), 0, null, 2, requestHandler, true, params);
									pendingRequests.put(reqId, cRequest);
								}
							}
						}
					}
					
					if(download.extraFileUrl() != null && download.extraFileUrl().length() > 0 && !download.hasProperty(16384L)) {
						completed = false;
						if(!download.hasCurrent(128L)) {
							launchExtraFile(download);
						}
					}
					
					// Same pattern for the main file: property 16 means a file to fetch, 64 that
					// it is done, 32 that its URL expired, and bit 4 that it is in flight.
					mainFileStep:
					if(download.hasProperty(16L) && !download.hasProperty(64L)) {
						completed = false;
						if(!download.hasCurrent(4L) && download.failedCount(4L) < MAX_FAILS_PER_TASK) {
							boolean mainUrlExpired = download.hasProperty(32L);
							
							String destFolder = prepareDownloadFolder(download);
							if(destFolder == null) {
								setDownloadError(download, new HSSDownloadError(3, "cannot get path for download"));
							} else {
								if(mainUrlExpired) {
									if(download.getToken() != null) {
										if(download.hasCurrent(1L))
											break mainFileStep;
										replayPlayRequest(download);
									} else {
										if(authProvider != null) {
											String mainUrl = authProvider.getMainUrl();
											if(mainUrl != null) {
												download.setMainUrl(mainUrl);
												download.clearProperty(32L);
											}
										}
									}
								}
								download.setCurrent(4L);
								agent.getParams();
								LabelledRequestConfig requestHandler = new LabelledRequestConfig(context, destFolder, false, true, false);
								HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeMainFile, download, null);
								synchronized(pendingRequests) {
									HashMap<String, String> params = new HashMap<String, String>();
									try {
										params.put("", HSSAuthentManager.getInstance().getSignedDeviceId());
										params.put("", HSSAuthentManager.getInstance().getDeviceId());
										params.put("", HSSAgent.getServiceId());
									} catch(Exception e) {
										e.printStackTrace();
									}
									int reqId = downloader.startRequest("", download.getMainUrl(), 0, null, 2, requestHandler, true, params);
									pendingRequests.put(reqId, cRequest);
								}
							}
						}
					}
					
					// Plain files use launchPlayReadyLicense only; the fingerprint comes first, as
					// in the fragmented branch, and the download cannot complete while a license
					// is needed.
					if(download.hasProperty(2048L) && !download.hasProperty(8192L) && !download.retrieveLicenseLater()) {
						if(FingerprintManager.getInstance().shouldSendFingerprint()) {
				    		FingerprintManager.getInstance().sendHeartbeat();
				    		return;
				    	} else if(FingerprintManager.getInstance().isBlocked()) {
				    		addFailure(download, 8L, 19, "device blocked");
				    		return;
				    	}
						
						//that download needs a license too
						if(!download.hasCurrent(64L) && download.failedCount(8L) < MAX_FAILS_PER_TASK) {
							launchPlayReadyLicense(download);
						}
						completed = false;
					}
					
					if(completed) {
						setDownloadStatus(download, HSSDownloadStatus.STATUS_FINISHED);
						setDownloadState(download, HSSDownloadState.DONE);
						if(download.getToken() != null) {
							sendReplayRequest(download);
						}
					}
				}
			}
        } catch(Exception e) {
        	e.printStackTrace();
        	String message = "unhandled error: " + e.getMessage();
        	setDownloadError(download, new HSSDownloadError(5, message));
        } finally {
			download.launchingStep = false;
		}
	}
	
	/**
	 * Notifies the server after completion; the request is not recorded in playRequests, so its
	 * reply is ignored.
	 */
	private void sendReplayRequest(HSSDownload download) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("", "play");
		headers.put("", "");
		headers.put("", download.getToken());
		requestClient.enqueueWithHeaders("", "", FingerprintManager.getInstance().buildServerKeyXml().getBytes(), headers, null);
	}
	
	/**
	 * Requests fresh play information for expired URLs. Bit 1 is set before enqueueing, so other
	 * steps do not send another; the reply, handled as RequestTypePlay, replaces the URLs and
	 * clears their expired bits.
	 */
	private void replayPlayRequest(HSSDownload download) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("", "play");
		headers.put("", "replay");
		if(download.getToken() != null) {
			headers.put("", download.getToken());
		}
		// The FID value is added only when an external id exists.
		if(download.getExternalId() != null) {
			headers.put("", download.getFID());
		}
		headers.put("delivery", "DOWNLOAD");
		
		HashMap<String, String> forcedHeaders = new HashMap<String, String>();
		download.setCurrent(1L);
		HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlay, download, null);
		synchronized(playRequests) {
			int reqId = requestClient.enqueueWithHeaders("replay", "", FingerprintManager.getInstance().buildServerKeyXml().getBytes(), headers, forcedHeaders);
			playRequests.put(reqId, cRequest);
		}
	}	
	
	/**
	 * Fetches a manifest into playlist index 0. The playlists are cleared first, so the manifest
	 * entry is rebuilt at index 0 holding only the path of the main URL. The request data 0 is
	 * that index, used by handleRedirect; a path that cannot be parsed counts as a playlist
	 * failure.
	 */
	private void downloadDashManifest(final HSSDownload download) {
		download.setCurrent(16L);
		HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, download, 0);

		download.setPlaylists(null);
		String url = null;
		try {
			url = Uri.parse(download.getMainUrl()).getPath();
		} catch (Exception e) {
			addFailure(download, 16L, 8, "Manifest URL is malformed or unsupported format");
			return;
		}
		if(download.getPlaylists() == null || download.getPlaylists().size() == 0) {
			HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
			playlist.url = url;
			playlist.bitrate = 0;
			playlist.download = true;
			download.addPlaylist(playlist);
		}
		download.setCurPlaylist(0);
		agent.getParams();
		LabelledRequestConfig handler = new LabelledRequestConfig(context, null, true, false, true);
		synchronized(pendingRequests) {
			// processDashManifest parses the reply, reached through handleRequestComplete.
			int reqId = downloader.startRequest("manifest_request", download.getMainUrl(), 0, null, 2, handler, true, null);
			pendingRequests.put(reqId, cRequest);
		}
	}	
	
	/**
	 * Same flow as downloadDashManifest; processSmoothManifest parses the reply.
	 */
	private void downloadSsmManifest(HSSDownload download) {
		download.setCurrent(16L);
		HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, download, 0);

		download.setPlaylists(null);
		String url = null;
		try {
			url = Uri.parse(download.getMainUrl()).getPath();
		} catch (Exception e) {
			addFailure(download, 16L, 8, "Manifest URL is malformed or unsupported format");
			return;
		}
		if(download.getPlaylists() == null || download.getPlaylists().size() == 0) {
			HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
			playlist.url = url;
			playlist.bitrate = 0;
			playlist.download = true;
			download.addPlaylist(playlist);
		}
		download.setCurPlaylist(0);
		agent.getParams();
		LabelledRequestConfig handler = new LabelledRequestConfig(context, null, true, false, true);
		synchronized(pendingRequests) {
			int reqId = downloader.startRequest("manifest_request", download.getMainUrl(), 0, null, 2, handler, true, null);
			pendingRequests.put(reqId, cRequest);
		}
	}	
	
	/**
	 * Index 0 keeps the full main URL; processHlsPlaylist fetches the variant playlists appended
	 * later one by one, each with its own index.
	 */
	private void downloadMasterPlaylist(HSSDownload dwl) {
		dwl.setCurrent(16L);
		
		dwl.setPlaylists(null);
		HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
		playlist.url = dwl.getMainUrl();
		dwl.addPlaylist(playlist);
		HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, dwl, 0);
		synchronized(pendingRequests) {
			int reqId = downloader.startSimpleRequest("master playlist", dwl.getMainUrl(), 0);
			pendingRequests.put(reqId, cRequest);
		}
	}
	
	/**
	 * Keeps up to maxPendingSegments requests of one download in flight, walking its queue in
	 * order; launchingPendingSegment stops two threads from walking the queue at once. A segment
	 * whose file exists is dropped from the queue and added to the counts, and when the queue is
	 * empty every segment is on disk and the download is marked complete.
	 */
	private void launchPendingSegments(final HSSDownload download) {
		synchronized (download) {
			if (download.launchingPendingSegment) {
				return;
			}
			download.launchingPendingSegment = true;
		}
		try {
			ArrayList<StreamInfo> streams = null;
			synchronized (segmentQueues) {
				streams = segmentQueues.get(download.getId());
			}
			String destDir = prepareDownloadFolder(download);
			
			int index = 0;
			int running = 0;
			
			// A seek file names the segment from which to continue; the queue is reordered from
			// that segment's value, and the file is wiped afterwards.
			if(FileUtils.fileExists(joinPath(destDir, "seek"))) {
				//a seek file gives the segment from which the download should continue
				try {
					byte[] toSeek = FileUtils.readBytes(joinPath(destDir, "seek"));
					String toSeekUri = new String(toSeek);
					for(StreamInfo info : streams) {
						if(info.name != null && info.name.equals(toSeekUri)) {
							sortSegmentsFrom(streams, info.bitrate);
							break;
						}
					}
					FileUtils.wipeAndDelete(joinPath(destDir, "seek"));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			while (running < maxPendingSegments && index < streams.size() && download.launchingPendingSegment) {
				StreamInfo toDownload = streams.get(index++);
				// A segment already in flight counts toward the limit but sends nothing.
				if (toDownload.selected) {
					// already launched
					running ++;
					continue;
				}
				
				String fileName = joinPath(destDir, toDownload.name);
				File fileCheck = new File(fileName);
				// A segment gets its final name only after onSegmentReceived renames it, so an
				// existing file means a finished segment.
				if(fileCheck.exists()) {
					//segment already downloaded
					streams.remove(index - 1);
					index --;
					download.setDownloadedSegments(download.getDownloadedSegments() + 1);
					download.setDownloaded(download.getBytesDownloaded() + fileCheck.length());
					// The totals are re-estimated from the ratio; e.g. 10 of 40 segments done with
					// 50 MB downloaded gives 25% and an estimated size of 200 MB.
					download.setPercentComplete(100.0 * download.getDownloadedSegments() / download.getTotalSegments());
					download.setSize((long) (download.getBytesDownloaded() * 100L / download.getPercentComplete()));
					continue;
				}
				
				// With less than 15 MiB (15,728,640 bytes) free, the download stops with a segment
				// failure of type 2.
				if(CUtils.getAvailable(destDir) < 15 * 1024 * 1024) {
					//out of disk space
					download.launchingPendingSegment = false;
					addFailure(download, 20L, 2, 0);
					return;
				}

				HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypeSegment, download, toDownload);
				
				HashMap<String, String> headers = new HashMap<String, String>();
				// A non-negative offset makes a ranged request; e.g. offset 0 and duration 2097151
				// give "bytes=0-2097151".
				if(toDownload.offset >= 0) {
					headers.put("Range", "bytes=" + toDownload.offset + "-" + toDownload.duration);
				}
				
				LabelledRequestConfig fileHandler = null;
				synchronized (segmentHandlers) {
					fileHandler = segmentHandlers.get(download.getId());
					if (fileHandler == null) {
						agent.getParams();
						fileHandler = new LabelledRequestConfig(context, destDir, true, false, false);
						segmentHandlers.put(download.getId(), fileHandler);
					}
				}
				synchronized (pendingRequests) {
					int reqId = downloader.startRequest("tmp_" + toDownload.name, toDownload.url, 0, null, 2, fileHandler, true, headers);
					pendingRequests.put(reqId, cRequest);
				}
				// Marked after the request is recorded, so the next pass counts it as running.
				toDownload.selected = true;
				running ++;
			}

			progressTracker.addSample((int)download.getId(), download.getBytesDownloaded(), download.getSize());
			download.setRemainingTime(progressTracker.estimateRate((int)download.getId()));
			
			// Listener updates are throttled to one per 500 ms; otherwise one pending message 107
			// per download is kept, with removeMessages matching on the download object.
			if(download.lastProgressUpdate + 500 < System.currentTimeMillis()) {
				handler.removeMessages(107, download);
				download.lastProgressUpdate = System.currentTimeMillis();
				for(DownloadStateListener l : getListeners()) {
					download.getBytesDownloaded();
					download.getSize();
					download.getPercentComplete();
				}
			} else {
				//schedule a progress update
				handler.removeMessages(107, download);
				handler.sendMessageDelayed(handler.obtainMessage(107, download), 500);
			}

			// Every segment was found on disk, so the size and progress become final, property 512
			// is set, and a step is queued to complete the download.
			if (streams.size() == 0) {
				// nothing left to download
				download.setSize(download.getBytesDownloaded());
				download.setPercentComplete(100.0);
				download.setProperty(512L);
				download.clearCurrent(32L);
				queueStep(download);
			}
		} finally {
			download.launchingPendingSegment = false;
		}
	}

	//puts the segments with an index from the given one first
	private void sortSegmentsFrom(ArrayList<StreamInfo> streams, final int from) {
		// Moves entries whose bitrate field is at least from to the front in ascending order. The
		// others follow and keep their relative order, because the comparator returns 0 between
		// them and the sort is stable; e.g. values 3, 7, 5, 1 with from 5 become 5, 7, 3, 1.
		// Nothing happens when from lies outside 0 to size - 1.
		if(streams != null && from >= 0 && from < streams.size()) {
			Collections.sort(streams, new Comparator<StreamInfo>() {
			@Override
			public int compare(StreamInfo obj1, StreamInfo obj2) {
				if(obj1.bitrate >= from && obj2.bitrate >= from) {
					return obj1.bitrate - obj2.bitrate;
				} else if(obj1.bitrate >= from && obj2.bitrate < from) {
					return -1;
				} else if(obj1.bitrate < from && obj2.bitrate >= from) {
					return 1;
				}
				return 0;
			}
			});
		}
	}
	
	/**
	 * Builds the segment queue once per download and launches it. A manifest that was redirected
	 * but not yet re-checked is fetched again first, with property 256 cleared, since segment URLs
	 * are resolved against the redirected location. The queue interleaves playlists by segment
	 * index, so index 0 of every selected playlist comes before index 1; existing files are
	 * counted as loaded and their sizes summed instead of being queued.
	 */
	private void computeSegments(HSSDownload download) {
		Uri playlistUri;
		String destDir = prepareDownloadFolder(download);
		try {
			playlistUri = Uri.parse(download.getMainUrl());
		} catch(Exception e) {
			addFailure(download, 20L, 8, "the manifest/playlist url is invalid");
			return;
		}
		ArrayList<StreamInfo> streams;
		synchronized (segmentQueues) {
			streams = segmentQueues.get(download.getId());
		}
		if(streams == null) {
			//a redirected manifest must be retrieved again before computing the segments
			if(download.getFragmentationType() == 2 && download.getPlaylists() != null && download.getPlaylists().size() > 0) {
				HSSDownloadPlaylist manifest = download.getPlaylists().get(0);
				if(manifest.redirectedUri != null && !manifest.redirectionChecked) {
					if(!download.hasCurrent(16L)) {
						download.clearProperty(256L);
						downloadSsmManifest(download);
					}
					return;
				}
			}
			if(download.getFragmentationType() == 4 && download.getPlaylists() != null && download.getPlaylists().size() > 0) {
				HSSDownloadPlaylist manifest = download.getPlaylists().get(0);
				if(manifest.redirectedUri != null && !manifest.redirectionChecked) {
					if(!download.hasCurrent(16L)) {
						download.clearProperty(256L);
						downloadDashManifest(download);
					}
					return;
				}
			}
			if(download.getFragmentationType() == 1 && download.getPlaylists() != null && download.getPlaylists().size() > 0) {
				HSSDownloadPlaylist manifest = download.getPlaylists().get(0);
				if(manifest.redirectedUri != null && !manifest.redirectionChecked) {
					if(!download.hasCurrent(16L)) {
						download.clearProperty(256L);
						downloadMasterPlaylist(download);
					}
					return;
				}
			}
		}
		
		// Bit 32 stays set while segments are in flight; launchPendingSegments clears it when the
		// queue empties.
		download.setCurrent(32L);
		
		if(streams == null) {
			int segmentsCount = 0, loadedSegments = 0;
			streams = new ArrayList<StreamInfo>();
			
			download.setDownloaded(0);
			
			for(int index = 0; index < download.getMaxSegmentsPerPlaylist(); index ++) {
				for(int i = 0; i < download.getPlaylists().size(); i ++) {
					// Building stops if the step guard has been released.
					if(!download.launchingStep) {
						return;
					}
					HSSDownloadPlaylist playlist = download.getPlaylists().get(i);
					if(playlist.download && playlist.segments != null && playlist.segments.size() > index) {
						HSSDownloadSegment segment = playlist.segments.get(index);
						if(segment.uri != null) {
							segmentsCount ++;
							String nameUrl = null;
							// A ranged segment's name includes its range, so several ranges of one
							// URL get distinct files.
							if (segment.rangeStart >= 0) {
								nameUrl = CUtils.encodeName(segment.uri + segment.rangeStart + ":" + segment.rangeEnd, "UTF-8", "");
							}
							else {
								nameUrl = CUtils.encodeName(segment.uri, "UTF-8", "");
							}
							File ckFile = new File(joinPath(destDir, nameUrl));
							if(!ckFile.exists()) {
								// A redirected playlist resolves the segment against the directory
								// of the redirected URL; otherwise the scheme and host of the main
								// URL are used.
								if(playlist.redirectedUri != null) {
									Uri redirectUri = Uri.parse(playlist.redirectedUri);
									String path = redirectUri.getPath().substring(0, redirectUri.getPath().lastIndexOf('/') + 1);
									StreamInfo info = new StreamInfo(String.format("", redirectUri.getScheme(), redirectUri.getHost(), path, segment.originalUri), nameUrl, segment.rangeStart, segment.rangeEnd, index);
									streams.add(info);
								} else {
									StreamInfo info = new StreamInfo(String.format("", playlistUri.getScheme(), playlistUri.getHost(), segment.uri), nameUrl, segment.rangeStart, segment.rangeEnd, index);
									streams.add(info);
								}
							} else {
								loadedSegments ++;
								download.setDownloaded(download.getBytesDownloaded() + ckFile.length());
							}
						}
					}
				}
			}
			
			// With no segment on disk yet, the queue is reordered from max(1, maxSegments - 3);
			// e.g. 120 segments per playlist gives 117.
			if(loadedSegments == 0) {
				sortSegmentsFrom(streams, Math.max(1, download.getMaxSegmentsPerPlaylist() - 3));
			}
			
			download.setDownloadedSegments(loadedSegments);
			download.setTotalSegments(segmentsCount);

			synchronized (segmentQueues) {
				segmentQueues.put(download.getId(), streams);
			}
		}
		launchPendingSegments(download);
	}
	
	/**
	 * Refreshes the rights of a download from its stored data, then saves. A slice download, or a
	 * main-file download using its first 512 KiB, is checked by the DRM handler; a fragmented one
	 * is checked according to its installed protection type. Returns without saving when the DRM
	 * handler is not ready.
	 */
	@TargetApi(18)
	public final void forceCheckRights(final HSSDownload download) {
		try {
			if(download.hasProperty(2L)) {
				byte[] data = readPieceData(getPieceFilePath(download));
				if(LgyDRMHandler.getInstance().isReady()) {
					download.setRights(LgyDRMHandler.getInstance().checkRights(data));
				} else {
					return;
				}
			} else if(download.hasProperty(16L)) {
				byte[] data = StorageUtils.readFile(getDownloadFilePath(download), 512 * 1024);
				if(LgyDRMHandler.getInstance().isReady()) {
					download.setRights(LgyDRMHandler.getInstance().checkRights(data));
				} else {
					return;
				}
			} else if(download.hasProperty(128L)) {
				// After a restart, the headers come back from the download folder.
				if(download.getDRMHeaders() == null) {
					loadPlaylists(download);
				}
				if(download.getDRMHeaders() != null && download.getDRMHeaders().size() > 0) {
					if(download.getInstalledProtectionType() == 2) {
						//PlayReady
						if(LgyDRMHandler.getInstance().isReady()) {
							download.setRights(LgyDRMHandler.getInstance().checkRights(download.getDRMHeaders().get(download.protectionIndex(2))));
						} else {
							return;
						}
					}
					if(download.getInstalledProtectionType() == 4) {
						checkMarlinRights(download);
					} else if(download.getInstalledProtectionType() == 5) {
						//Widevine
						MediaDrm mediaDrm = null;
						try {
							// Keys are restored only when the rights carry a key set id and may
							// change after the first play.
							if(download.getRights().getContentId() != null && download.getRights().willChangeAfterFirstPlay()) {
								mediaDrm = new MediaDrm(HSSPlayer.WIDEVINE_UUID);
								byte[] sessionId = mediaDrm.openSession();

								mediaDrm.restoreKeys(sessionId, ProtectionUtils.decode(download.getRights().getContentId()));
								
								HashMap<String, String> licenseInfos = mediaDrm.queryKeyStatus(sessionId);
								
								String playTime = licenseInfos.get("PlaybackDurationRemaining");
								licenseInfos.get("PlayAllowed");
								licenseInfos.get("RenewAllowed");
								String duration = licenseInfos.get("LicenseDurationRemaining");
								licenseInfos.get("LicenseType");
								licenseInfos.get("PersistAllowed");
								licenseInfos.get("RenewalServerUrl");
								
								long pt = -1;
								if(playTime != null) {
									pt = Long.parseLong(playTime);
									if(pt < 0 || pt == Long.MAX_VALUE)
										pt = -1;
								}
								long dl = -1;
								if(duration != null) {
									dl = Long.parseLong(duration);
									if(dl < 0 || dl == Long.MAX_VALUE)
										dl = -1;
								}
								//keep the smallest known remaining duration
								long remaining;
								// The smaller known remaining duration wins, with -1 meaning
								// unknown: 3600 and 86400 give 3600, -1 and 7200 give 7200, and
								// both -1 give -1. Any result of 0 or less is stored as -1.
								if(dl != pt) {
									remaining = dl == -1 || (pt != -1 && dl >= pt) ? pt : dl;
								} else {
									remaining = dl;
								}
								HSSDownloadRights rights = new HSSDownloadRights(-1, -1L, remaining > 0 ? 1000L * remaining + System.currentTimeMillis() : -1L, download.getRights().getContentId(), false);
								download.setRights(rights);
								saveDownloads();
								mediaDrm.closeSession(sessionId);
							}
						} catch(Exception e) {
							//the rights are just not checked
						} finally {
							try {
								if(mediaDrm != null)
									mediaDrm.release();
							} catch(Exception e) {}
						}
					}
				}
			}
			saveDownloads();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same license lookup as launchMarlinLicense, without processing a token; when no license is
	 * found the rights are left unchanged, and errors are only printed.
	 */
	private void checkMarlinRights(final HSSDownload download) {
		try {
			byte[] data = download.getDRMHeaders().get(0);
			final String contentId = new String(data);
			Class<?> runtimeClass =  Class.forName("com.intertrust.wasabi.Runtime");
			Method initialize = runtimeClass.getMethod("initialize", String.class);
			initialize.invoke(null, context.getFilesDir().getAbsolutePath());
			Method isPersonalized = runtimeClass.getMethod("isPersonalized");
			Boolean personalized = (Boolean) isPersonalized.invoke(null, (Object[])null);
			if(!personalized) {
				Method personalize = runtimeClass.getMethod("personalize");
				personalize.invoke(null);
			}
			Class<?> licenseStoreClass = Class.forName("com.intertrust.wasabi.licensestore.LicenseStore");
			Class<?> licenseClass = Class.forName("com.intertrust.wasabi.licensestore.License");
			Method findWithIds = licenseStoreClass.getMethod("findLicensesByContentIds", String[].class);
			Object store = licenseStoreClass.newInstance();
			Object[] licenses = (Object[])findWithIds.invoke(store, new Object[] { new String[] {contentId} });

			if(licenses != null && licenses.length != 0) {
				Method expiration = licenseClass.getMethod("getExpirationData");
				int rights = 0;//expiration is in minutes
				for(Object license : licenses) {
					Integer expiry = (Integer)expiration.invoke(license);
					if(expiry == -1) {
						rights = -1;
						break;
					} else if(expiry > rights) {
						rights = expiry;
					}
				}
				download.setRights(new HSSDownloadRights(-1, -1L, rights == -1 ? rights : rights * 60000L, contentId, false));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
	
	/**
	 * Logs stats event 2 with the result and the error code; the token and the CID are added only
	 * when present, with a blank value otherwise.
	 */
	private static void sendLicenseEvent(HSSDownload download, boolean ok, int errorDetected) {
		String cid = download != null ? download.getCID() : null;
		String token = download != null ? download.getToken() : null;
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("", "player");
		data.put("", "license");
		data.put("status", ok ? "" : "");
		data.put("code", String.valueOf(errorDetected));
		data.put("", "");
		if(!TextUtils.isEmpty(token)) {
			data.put("", token);
		} else {
			data.put("", "");
		}
		if(!TextUtils.isEmpty(cid)) {
			data.put("", cid);
		} else {
			data.put("", "");
		}
		StatsLogger.getInstance().logEvent(2, data);
	}
	
	//returns the path with the most available space
	private static String pickStoragePath(List<String> dirs) {
		// Returns the directory with the most available space, creating missing ones first; e.g. 0
		// bytes, 5 GB and 2 GB pick the second. When none reports more than 0, the first is
		// returned.
		if(dirs == null) {
			return null;
		}
		
		int selected = -1;
		long size = 0;
		
		for(int i = 0; i < dirs.size(); i ++) {
			String dirPath = dirs.get(i);
			try {
				File dir = new File(dirPath);
				if(!dir.exists()) {
					dir.mkdirs();
				}
				long dirSize = CUtils.getAvailable(dirPath);
				if(dirSize > size) {
					size = dirSize;
					selected = i;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if(selected >= 0) {
			return dirs.get(selected);
		}
		
		return dirs.get(0);
	}

	private String getExternalDownloadsDir() {
		Class<?> cl = context.getClass();
		try {
			// Called by reflection, so a context without this method falls through, like a null
			// result, to a folder under external storage named after the service id.
			Method m = cl.getMethod("getExternalFilesDir", String.class);
			File f = (File)m.invoke(context, "downloads");
			if(f != null) {
				return f.getAbsolutePath();
			}
		} catch(Exception e) {
			
		}
		
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + HSSAgent.getServiceId() + "/downloads";
	}
	
	//returns either the forced location, or the auto-selected one, or by default the app external files dir /downloads
	private String getDownloadsDir() {
		// Order: a forced location; otherwise the default app directory unless auto-selection is
		// enabled; otherwise the storage directory with the most free space.
		String dir = null;
		if(agent.params.forcedSaveLocation != null) {
			dir = agent.params.forcedSaveLocation + "/" + "downloads";
			try {
				File dwlDir = new File(dir);
				if(!dwlDir.isDirectory()) {
					dwlDir.mkdirs();
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			dir = agent.params.forcedSaveLocation + "/" + "downloads";
		} else if(!agent.params.autoSelectSaveLocation) {
			//default behaviour
			dir = getExternalDownloadsDir();
		} else {
			//select the storage path that has the most free space
			List<String> storagePaths = StorageUtils.getStorageDirs(context, "downloads");
			if(storagePaths.size() == 0) {
				storagePaths.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + HSSAgent.getServiceId() + "/downloads");
			}
			dir = pickStoragePath(storagePaths);
		}
		return dir;
	}
	
	//returns the folder of the download, creating it if needed
	final String prepareDownloadFolder(HSSDownload download) {
		// The folder is assigned once, from the downloads directory and the id, and saved at once
		// so later runs use the same place. A newly created folder under /storage/emulated/0 is
		// switched to the /sdcard app path; any exception is ignored and the stored path returned
		// as it is.
		if(download.getDownloadFolder() == null) {
			download.setDownloadFolder(getDownloadsDir() + "/" + download.getId());
			saveDownloads();
		}
		try {
			File f = new File(download.getDownloadFolder());
			if(!f.exists()) {
				f.mkdirs();
				if(download.getDownloadFolder().startsWith("/storage/emulated/0")) {
					//use the /sdcard path instead
					download.setDownloadFolder("/sdcard/Android/data/" + context.getPackageName() + "/files/downloads/" + download.getId());
					File f2 = new File(download.getDownloadFolder());
					if(!f2.exists()) {
						f2.mkdirs();
					}
				}
			}
		} catch(Exception e) {
		}
		return download.getDownloadFolder();
	}
	
	/**
	 * A null in either part gives null; a trailing slash is not doubled, so "a/" or "a" joined
	 * with "b" both give "a/b".
	 */
	static String joinPath(String path, String name) {
		if(path == null || name == null) {
			return null;
		}
		if(path.charAt(path.length() - 1) == '/')
			return path + name;
		return path + "/" + name;
	}
	
    /**
     * Linear search for the first occurrence of target in array; e.g. [1, 2, 3, 2, 3] with [2, 3]
     * gives 1. An empty target, or one longer than the array, gives -1.
     */
    private static int indexOfBytes(byte[] array, byte[] target) {
        if (target.length == 0) {
            return -1;
        }
     
        outer:
        for (int i = 0; i < array.length - target.length+1; i++) {
            for (int j = 0; j < target.length; j++) {
                if (target[j] != array[i+j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
    
	/***
	 * Extract PlayReady data contained in a piece of a file
	 * @param fileData The contents of the piece
	 * @return the header, or null if none was found
	 */
	private static byte[] extractPlayReadyHeader(byte[] fileData) {
		// Locates a start marker and an end marker; the header is copied from the start marker's
		// offset to 24 bytes past the end marker's offset. Returns null when either marker is
		// absent or the input is null.
		byte[] header = null;
		
		if(fileData != null) {
			byte[] start = new byte[] {};
			byte[] end = new byte[] {};

			int si = indexOfBytes(fileData, start);
			if(si >= 0) {
				int ei = indexOfBytes(fileData, end);
				if(ei >= 0) {
					ei += 24;
					header = new byte[ei - si];
					System.arraycopy(fileData, si, header, 0, ei - si);
				}
			}
		}
		
		return header;
	}

	/***
	 * Extract Widevine data contained in a piece of a file
	 * @param fileData The contents of the piece
	 * @return the header, or null if none was found
	 */
	private static byte[] extractWidevineHeader(byte[] fileData) {
		// Looks for a first marker, then for a second one; the 4 bytes at marker + 16 are read as
		// a big-endian length, and that many bytes are copied from marker + 20. E.g. bytes 00 00
		// 01 2C give a 300-byte header.
		byte[] header = null;
		
		if(fileData != null) {
			byte[] start = new byte[] {};
			byte[] end = new byte[] {};

			int si = indexOfBytes(fileData, start);
			if(si >= 0) {
				int length = fileData[si + 16];
				for(int i = 1; i < 4; i ++) {
					length = (length << 8) | (fileData[si + 16 + i] & 0xFF);
				}
				header = new byte[length];
				System.arraycopy(fileData, si + 20, header, 0, length);
			} else {
				si = indexOfBytes(fileData, end);
				if(si >= 0) {
					int length = fileData[si + 16];
					for(int i = 1; i < 4; i ++) {
						length = (length << 8) | (fileData[si + 16 + i] & 0xFF);
					}
					header = new byte[length];
					System.arraycopy(fileData, si + 20, header, 0, length);
				}
			}
		}
		
		return header;
	}
	
	/**
	 * Writes the value as 8 little-endian bytes; e.g. 0x0102 gives 02 01 00 00 00 00 00 00.
	 */
	private static void writeLong64(FileOutputStream fs, long value) throws IOException {
		fs.write((int) (value & 0x000000FF));
		fs.write((int) ((value & 0x0000FF00) >>> 8));
		fs.write((int) ((value & 0x00FF0000) >>> 16));
		fs.write((int) ((value & 0xFF000000) >>> 24));
		fs.write((int) ((value & 0xFF00000000L) >>> 32));
		fs.write((int) ((value & 0xFF0000000000L) >>> 40));
		fs.write((int) ((value & 0xFF000000000000L) >>> 48));
		fs.write((int) ((value & 0xFF00000000000000L) >>> 56));
	}
	
	//splits a plain file into ranges to download
	private void processFileHeaders(HSSDownload download, Header[] headers) {
		// Turns a plain file into byte ranges once its headers arrive. The last Content-Length
		// header sets the size, and the file is split into about 500 ranges of at least 2 MiB
		// each. The ranges are stored as the segments of a single playlist, and a map file records
		// each range's start and end.
		if(headers == null) {
			addFailure(download, 16L, 8, "no headers received from CDN");
			return;
		}
		
		long size = -1;
		for(Header header : headers) {
			if(header.getName().equals("Content-Length")) {
				try {
					size = Long.parseLong(header.getValue());
				} catch(Exception e) {
					addFailure(download, 16L, 8, "invalid content-length: " + header.getValue());
					return;
				}
			}
		}
		
		if(size <= 0) {
			addFailure(download, 16L, 8, "invalid size for download: " + size);
			return;
		}
		
		download.setSize(size);
		
		int nbSegs = 500;
		long segmentSize = size / nbSegs, currentOffset = 0;
		int index = 0;
		
		// E.g. for 5,000,000 bytes, 5,000,000 / 500 = 10,000 is raised to 2,097,152, giving the
		// ranges 0-2097151, 2097152-4194303 and 4194304-4999999.
		if(segmentSize < 4 * 512 * 1024) {
			segmentSize = 4 * 512 * 1024;
		}
		
		FileOutputStream fos = null;
		
		//we use a playlist to store the ranges to download
		HSSDownloadPlaylist playlist = new HSSDownloadPlaylist();
		playlist.url = download.getMainUrl();
		playlist.download = true;
		download.setPlaylists(null);
		download.addPlaylist(playlist);
		
		try {
			Uri parsedUri = Uri.parse(download.getMainUrl());
			String url = parsedUri.getPath() + (parsedUri.getQuery() == null ? "" : "?" + parsedUri.getQuery());
			
			//prepare the map file
			String playlistFilePath = joinPath(prepareDownloadFolder(download), "");
			fos = new FileOutputStream(playlistFilePath);
			
			// Each range writes two 8-byte values, so the map file holds 16 bytes per range.
			while(size > 0) {
				writeLong64(fos, currentOffset);
				long toDownload = Math.min(size, segmentSize);
				HSSDownloadSegment segment = new HSSDownloadSegment(url, index);
				segment.rangeStart = currentOffset;
				currentOffset += toDownload;
				segment.rangeEnd = currentOffset - 1;
				writeLong64(fos, segment.rangeEnd);
				size -= toDownload;
				playlist.addSegment(segment);
				index ++;
			}

			// The playlists are saved before property 256 is set, so a restart finds the ranges.
			savePlaylists(download);
			
			download.setProperty(256L);
			download.clearCurrent(16L);
			
			queueStep(download);
		} catch(Exception e) {
			addFailure(download, 16L, 3, "could not write map file");
		} finally {
			if(fos != null) {
				try {
					fos.close();
				} catch(IOException ioe) {}
			}
		}
	}
	
	/**
	 * Saves the raw manifest, parses it, and replaces every playlist after index 0 with the parsed
	 * ones, each carrying the manifest's redirect so computeSegments does not fetch it again.
	 * Playlists are grouped by their index field: in each video group one is selected, in any
	 * other group the first. Protection entries are kept only for types whose native library
	 * exists and which the agent allows, and the first usable one becomes the download's
	 * protection, with its DRM headers.
	 */
	private void processDashManifest(HSSDownload download, byte[] data) {
		try {
			HSSDownloadPlaylist manifest = download.getPlaylists().get(0);
			String manifestUrl = manifest.redirectedUri;
			String fileName = CUtils.encodeName(manifest.url, "UTF-8", "");
			String destFolder= prepareDownloadFolder(download);
			if(data != null) {
				FileUtils.writeBytes(joinPath(destFolder, fileName), data);
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			DashManifestParser xmlParser = new DashManifestParser(manifest.url);
			
			parser.parse(new ByteArrayInputStream(data), xmlParser);
			
			synchronized (download) {
				//keep only the main manifest, the parsed playlists are added after it
				while(download.getPlaylists().size() > 1) {
					download.getPlaylists().remove(download.getPlaylists().size() - 1);
				}
				
				for(HSSDownloadPlaylist pl : xmlParser.playlists) {
					pl.redirectedUri = manifestUrl;
					pl.redirectionChecked = true;
					download.addPlaylist(pl);
				}
				
				HashMap<Object, ArrayList<HSSDownloadPlaylist> > lists = new HashMap<Object, ArrayList<HSSDownloadPlaylist> >();
				
				for(int i = 1; i < download.getPlaylists().size(); i ++) {
					HSSDownloadPlaylist pl = download.getPlaylists().get(i);
					ArrayList<HSSDownloadPlaylist> plList = lists.get(pl.index);
					if(plList == null) {
						plList = new ArrayList<HSSDownloadPlaylist>();
						lists.put(pl.index, plList);
					}
					
					plList.add(pl);
				}
				
				for(ArrayList<HSSDownloadPlaylist> plList : lists.values()) {
					String type = plList.get(0).type;
					long minBitrate = Long.MAX_VALUE;
					long lookingFor = 0;
					// A maximum video bitrate of 0 or less means no cap.
					long target = download.getMaxVideoBitrate() > 0 ? download.getMaxVideoBitrate() : Long.MAX_VALUE;
					int bestIndex = -1;
					int minIndex = -1;
					
					if(type != null && type.equalsIgnoreCase("VIDEO")) {
						//select the proper bitrate
						for(int i = 0; i < plList.size(); i ++) {
							HSSDownloadPlaylist pl = plList.get(i);
							if(pl.bitrate < minBitrate) {
								minBitrate = pl.bitrate;
								minIndex = i;
							}
						}
						
						// Picks the highest bitrate strictly below the cap and falls back to the
						// lowest; e.g. 500k, 1.5M and 3M with a 2M cap choose 1.5M, and a 400k cap
						// chooses 500k.
						for(int i = 0; i < plList.size(); i ++) {
							HSSDownloadPlaylist pl = plList.get(i);
							if(pl.bitrate > lookingFor && pl.bitrate < target) {
								lookingFor = pl.bitrate;
								bestIndex = i;
							}
						}
						
						if(bestIndex >= 0) {
							download.setForcedVideoLevel(bestIndex);
							plList.get(bestIndex).download = true;
						} else if(minIndex >= 0) {
							download.setForcedVideoLevel(minIndex);
							plList.get(minIndex).download = true;
						}
					} else {
						//audio or subtitles, only one
						plList.get(0).download = true;
					}
				}
				
				if(xmlParser.marlinContentIds.size() > 0) {
					ArrayList<Integer> usableProtections = new ArrayList<Integer>();
					for(Integer protection : xmlParser.marlinContentIds.keySet()) {
						switch(protection) {
							case 2:
								//PlayReady
								if(new File(context.getApplicationInfo().nativeLibraryDir + "").exists() && HSSAgent.isPlayReadyAllowed()) {
									usableProtections.add(protection);
								}
								break;
							case 4:
								//Marlin
								if(new File(context.getApplicationInfo().nativeLibraryDir + "/libWasabiJni.so").exists() && HSSAgent.isMarlinAllowed()) {
									usableProtections.add(protection);
								}
								break;
							default:
								break;
						}
					}
					
					if(usableProtections.size() == 0) {
						addFailure(download, 16L, 18, "No DRM found supported by this SDK");
						return;
					} else {
						// The first usable type in the map's iteration order is used.
						download.addProtectionType(usableProtections.get(0));
						download.setDRMHeaders(xmlParser.marlinContentIds.get(usableProtections.get(0)));
					}
				}
			}
			
			savePlaylists(download);
			
			download.setProperty(256L);
			download.clearCurrent(16L);
			// Marked as checked so computeSegments no longer fetches this manifest again.
			manifest.redirectionChecked = true;
			
			queueStep(download);
		} catch(Exception e) {
			e.printStackTrace();
			addFailure(download, 16L, 0, "Could not parse the Dash Streaming manifest: " + e.getMessage());
		}
	}	
	
	/**
	 * Handles the master playlist (index 0) and each variant (higher indexes). It saves and parses
	 * the data, records usable protections, appends segments and variants, and on the master marks
	 * the best allowed variant for download. It then requests the next playlist after index that
	 * is marked for download, whose reply comes back here with that index. When none is left, the
	 * playlists are saved, properties 256 and 1024 are set, and the step is rerun.
	 */
	private void processHlsPlaylist(HSSDownload download, byte[] data, int index) {
		try {
			HSSDownloadPlaylist playlist = download.getPlaylists().get(index);
			
			//save the playlist to parse it again later
			String fileName = CUtils.encodeName(Uri.parse(playlist.url).getPath(), "UTF-8", "");
			String destFolder= prepareDownloadFolder(download);
			if(data != null) {
				FileUtils.writeBytes(joinPath(destFolder, fileName), data);
			}
			
			ManifestParser xmlParser = new ManifestParser(playlist.url);
			if(xmlParser.parse(data)) {
				if(xmlParser.drmKeys.size() > 0) {
					download.setProperty(2048L);
					ArrayList<Integer> usableProtections = new ArrayList<Integer>();
					for(Integer protection : xmlParser.drmKeys.keySet()) {
						switch(protection) {
							case 2:
								//PlayReady
								if(new File(context.getApplicationInfo().nativeLibraryDir + "").exists() && HSSAgent.isPlayReadyAllowed()) {
									usableProtections.add(protection);
								}
								break;
							case 3:
								//HLS AES
								usableProtections.add(protection);
								break;
							default:
								break;
						}
					}
					
					// On the master, the entries after index 0 are removed before the variants are
					// appended.
					if(index == 0) {
						//on the master playlist, keep only the master
						while(download.getPlaylists().size() > 1) {
							download.getPlaylists().remove(download.getPlaylists().size() - 1);
						}						
					}
					
					if(usableProtections.size() == 0) {
						addFailure(download, 16L, 18, "No DRM found supported by this SDK");
						return;
					} else {
						download.addProtectionType(usableProtections.get(0));
						for(byte[] header : xmlParser.drmKeys.get(usableProtections.get(0))) {
							download.addDRMHeader(header);
						}
					}
				}
				if(playlist.segments == null) {
					playlist.segments = new ArrayList<HSSDownloadSegment>();
				}
				playlist.segments.addAll(xmlParser.segments);
				
				for(HSSDownloadPlaylist variant : xmlParser.playlists) {
					download.addPlaylist(variant);
				}
				playlist.redirectionChecked = true;
				
				// Picks the highest variant bitrate not above the cap; e.g. 800k, 1.6M and 3.2M
				// with a 2M cap pick 1.6M at index 2, stored as forced video level 1 because index
				// 0 is the master.
				if(index == 0) {
					//select the best bitrate allowed
					int bestBitrateIndex = -1;
					long bestBitrate = 0;
					for(int i = 1; i < download.getPlaylists().size(); i ++) {
						HSSDownloadPlaylist variant = download.getPlaylists().get(i);
						if(variant.bitrate > bestBitrate && variant.bitrate <= download.getMaxVideoBitrate()) {
							bestBitrate = variant.bitrate;
							bestBitrateIndex = i;
						}
					}
					
					if(bestBitrateIndex > 0) {
						download.getPlaylists().get(bestBitrateIndex).download = true;
						download.setForcedVideoLevel(bestBitrateIndex - 1);
					} else if(bestBitrateIndex == -1 && download.getPlaylists().size() > 1) {
						addFailure(download, 16L, 8, "HLS playlists must include bitrate information");
						return;
					}
				}

				//check if we have a variant playlist to download (master is stored in index 0)
				int i;
				for(i = index + 1; i < download.getPlaylists().size(); i ++) {
					if(download.getPlaylists().get(i).download) {
						HSSDownloadRequest cRequest = new HSSDownloadRequest(HSSDownloadRequest.RequestType.RequestTypePlaylist, download, i);
						synchronized(pendingRequests) {
							int reqId = downloader.startSimpleRequest("variant playlist", download.getPlaylists().get(i).url, 0);
							pendingRequests.put(reqId, cRequest);
						}
						return;
					}
				}
				
				if(i == download.getPlaylists().size()) {
					//all playlists retrieved, the segments can be downloaded
					savePlaylists(download);
					download.setProperty(256L);
					download.setProperty(1024L);
					download.clearCurrent(16L);
					
					download.setCurSegment(-1);
					
					// Runs the step directly on this executor thread.
					runDownloadStep(download);
				}
			} else {
				addFailure(download, 16L, 0, "Could not parse the HLS playlist");
			}
		} catch(Exception e) {
			e.printStackTrace();
			addFailure(download, 16L, 0, "Could not parse the HLS playlist: " + e.getMessage());
		}
	}	
	
	/**
	 * Same structure as processDashManifest, but protection comes from the manifest itself: its
	 * protection data becomes a DRM header, and a matching system id marks protection type 2 and
	 * property 2048. Property 1024 is set as well, so no header check on segments follows.
	 */
	private void processSmoothManifest(HSSDownload download, byte[] data) {
		try {
			HSSDownloadPlaylist manifest = download.getPlaylists().get(0);
			String manifestUrl = manifest.redirectedUri;
			String fileName = CUtils.encodeName(manifest.url, "UTF-8", "");
			String destFolder= prepareDownloadFolder(download);
			
			if(data != null) {
				FileUtils.writeBytes(joinPath(destFolder, fileName), data);
			}

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			SmoothManifestParser xmlParser = new SmoothManifestParser(manifest.url);
			parser.parse(new ByteArrayInputStream(data), xmlParser);
			
			synchronized (download) {
				//keep only the main manifest, the parsed playlists are added after it
				while(download.getPlaylists().size() > 1) {
					download.getPlaylists().remove(download.getPlaylists().size() - 1);
				}
				
				for(HSSDownloadPlaylist pl : xmlParser.playlists) {
					pl.redirectedUri = manifestUrl;
					pl.redirectionChecked = true;
					download.addPlaylist(pl);
				}
				if(xmlParser.protectionData != null) {
					download.addDRMHeader(xmlParser.protectionData);
				}
				if(xmlParser.systemId != null && xmlParser.systemId.toUpperCase().replace("-", "").indexOf("") >= 0) {
					download.addProtectionType(2);
					download.setProperty(2048L);
				}
				
				HashMap<Object, ArrayList<HSSDownloadPlaylist> > lists = new HashMap<Object, ArrayList<HSSDownloadPlaylist> >();
				
				for(int i = 1; i < download.getPlaylists().size(); i ++) {
					HSSDownloadPlaylist pl = download.getPlaylists().get(i);
					ArrayList<HSSDownloadPlaylist> plList = lists.get(pl.index);
					if(plList == null) {
						plList = new ArrayList<HSSDownloadPlaylist>();
						lists.put(pl.index, plList);
					}
					
					plList.add(pl);
				}
				
				for(ArrayList<HSSDownloadPlaylist> plList : lists.values()) {
					String type = plList.get(0).type;
					long minBitrate = Long.MAX_VALUE;
					long lookingFor = 0;
					long target = download.getMaxVideoBitrate() > 0 ? download.getMaxVideoBitrate() : Long.MAX_VALUE;
					int bestIndex = -1;
					int minIndex = -1;
					
					if(type.equalsIgnoreCase("VIDEO")) {
						//select the proper bitrate
						for(int i = 0; i < plList.size(); i ++) {
							HSSDownloadPlaylist pl = plList.get(i);
							if(pl.bitrate < minBitrate) {
								minBitrate = pl.bitrate;
								minIndex = i;
							}
						}
						
						for(int i = 0; i < plList.size(); i ++) {
							HSSDownloadPlaylist pl = plList.get(i);
							if(pl.bitrate > lookingFor && pl.bitrate < target) {
								lookingFor = pl.bitrate;
								bestIndex = i;
							}
						}
						
						if(bestIndex >= 0) {
							download.setForcedVideoLevel(bestIndex);
							plList.get(bestIndex).download = true;
						} else if(minIndex >= 0) {
							download.setForcedVideoLevel(minIndex);
							plList.get(minIndex).download = true;
						}
					} else {
						//audio or subtitles, only one
						plList.get(0).download = true;
					}
				}
			}
			
			savePlaylists(download);
			download.setProperty(256L);
			download.clearCurrent(16L);
			
			download.setProperty(1024L);
			
			manifest.redirectionChecked = true;
			queueStep(download);
		} catch(Exception e) {
			e.printStackTrace();
			addFailure(download, 16L, 0, "Could not parse the Smooth Streaming manifest: " + e.getMessage());
		}
	}
	
	/**
	 * Reads the playlists and then the DRM headers from the download folder, in the order
	 * savePlaylists writes them; on a parse error nothing is replaced and security event 3 is
	 * logged.
	 */
	private static void loadPlaylists(HSSDownload download) {
		java.io.ObjectInputStream os = null;
		byte[] read = null;
		try {
			read = FileUtils.readBytes(joinPath(download.getDownloadFolder(), ""));
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		if(read != null) {
			try {
				os = new java.io.ObjectInputStream(new ByteArrayInputStream(read));
				@SuppressWarnings("unchecked")
				List<HSSDownloadPlaylist> playlists = (List<HSSDownloadPlaylist>)os.readObject();
				@SuppressWarnings("unchecked")
				List<byte[]> DRMHeaders = (List<byte[]>)os.readObject();
				download.setPlaylists(playlists);
				download.setDRMHeaders(DRMHeaders);
				os.close();
			} catch(Exception e) {
				e.printStackTrace();
				if(FingerprintManager.getInstance() != null)
					FingerprintManager.getInstance().logSecurityEvent(3, "HSSDownloadManager could not load its downloads");
			} finally {
				if(os != null) {
					try {
						os.close();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Writes the playlists and then the DRM headers, the order loadPlaylists expects.
	 */
	private static void savePlaylists(HSSDownload download) {
		java.io.ObjectOutputStream os = null;
		try {
			ByteArrayOutputStream bos = null;
			bos = new ByteArrayOutputStream();
			os = new java.io.ObjectOutputStream(bos);
			os.writeObject(download.getPlaylists());
			os.writeObject(download.getDRMHeaders());
			os.flush();
			FileUtils.writeBytes(joinPath(download.getDownloadFolder(), ""), bos.toByteArray());
			os.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(os != null) {
				try {
					os.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Installs a license reply. Result 0 marks type 2 installed, logs success and re-reads the
	 * rights; valid rights mark the license done (8192) and queue the step, otherwise failure type
	 * 13 is counted, which clearErrors leaves in place. Any other result logs its code, marks the
	 * license URL expired (4096) so the next attempt refreshes it, and counts failure type 12.
	 */
	private void installPlayReadyLicense(HSSDownload download, byte[] response) {
		MSDrmWrapper wrapper = LgyDRMHandler.getInstance().drmWrapper;
		StringBuffer errorMessage = new StringBuffer();
		int result = MSDrmWrapper.install_license(wrapper.handle, response, errorMessage);
		
		if(result == 0) {
			download.setInstalledProtectionType(2);
			sendLicenseEvent(download, true, 0);
			forceCheckRights(download);
			if(download.getRights() != null && download.getRights().isValid()) {
				download.setProperty(8192L);
				download.clearCurrent(64L);
				ArrayList<Transformer> checks;
				synchronized (drmChecks) {
					checks = new ArrayList<Transformer>(drmChecks.values());
				}
				for(Transformer check : checks) {}
				queueStep(download);
			} else {
				download.clearCurrent(64L);
				addFailure(download, 8L, 13, "license expired just after install");
			}
		} else {
			sendLicenseEvent(download, false, result);
			download.setProperty(4096L);
			addFailure(download, 8L, 12, response);
		}
	}
	
	/**
	 * Moves a finished segment from its temporary file to its final name, which
	 * launchPendingSegments treats as done. Under bit 8, the first segment of a ranged file (type
	 * 3), or of a type 4 download when a segment whose bitrate field is 0 arrives, is scanned once
	 * for DRM headers. If the download is still active, more segments are launched.
	 */
	private void onSegmentReceived(final HSSDownload download, String sourceFile, StreamInfo slice) {
		int playlistIndex = 0;
		try {
			String destDir = prepareDownloadFolder(download);
			String destFile = joinPath(destDir, slice.name);
			
			File dest = new File(destFile);
			File source = new File(sourceFile);

			if (!source.renameTo(dest)) {
				throw new Exception("could not rename");
			}

			synchronized (segmentQueues) {
				slice.selected = false;
			}
			
			boolean performCheck = false;
			
			synchronized (download) {
				if(download.getFragmentationType() == 3 && !download.hasProperty(1024L) && !download.hasCurrent(8L)) {
					download.setCurrent(8L);
					performCheck = true;
				} else if(download.getFragmentationType() == 4 && !download.hasProperty(1024L) && !download.hasCurrent(8L) && slice.bitrate == 0) {
					download.setCurrent(8L);
					//use the first segment of the first downloaded playlist
					for(int i = 0; i < download.getPlaylists().size(); i ++) {
						HSSDownloadPlaylist pl = download.getPlaylists().get(i);
						if(pl.download && pl.segments != null && pl.segments.size() > 0) {
							playlistIndex = i;
							break;
						}
					}
					performCheck = true;
				}
			}
			
			if(performCheck) {
				//look for DRM headers in the first segment
				try {
					HSSDownloadSegment segment = download.getPlaylists().get(playlistIndex).segments.get(0);
					
					String nameUrl = null;
					if (segment.rangeStart >= 0) {
						nameUrl = CUtils.encodeName(segment.uri + segment.rangeStart + ":" + segment.rangeEnd, "UTF-8", "");
					}
					else {
						nameUrl = CUtils.encodeName(segment.uri, "UTF-8", "");
					}
					byte[] data = FileUtils.readBytes(joinPath(prepareDownloadFolder(download), nameUrl));
					// The header kinds looked for depend on the agent's security flags; a found
					// header adds its protection type, marks the download protected and queues a
					// step.
					if((agent.getDrmSecurityFlags() & 0x68) != 0) {
						byte[] header = extractWidevineHeader(data);
						if (header != null) {
							download.addProtectionType(5);
							download.setProperty(2048L);
							download.addDRMHeader(header);
							savePlaylists(download);
							queueStep(download);
						}
					}
					if((agent.getDrmSecurityFlags() & 1) != 0 || (agent.getDrmSecurityFlags() & 0x10) != 0) {
						byte[] header = extractPlayReadyHeader(data);
						if (header != null) {
							download.addProtectionType(2);
							download.setProperty(2048L);
							download.addDRMHeader(header);
							savePlaylists(download);
							queueStep(download);
						}
					}
					// Marked as checked whether or not a header was found; bit 8 is released in
					// finally, even on error.
					download.setProperty(1024L);
				} catch(Exception e) {
				} finally {
					download.clearCurrent(8L);
				}
			}

			synchronized (activeDownloads) {
				if(!activeDownloads.contains(download))
					return;
			}

			launchPendingSegments(download);
		} catch (Exception e) {
			// A failed rename marks the segment as not in flight and counts a segment failure of
			// type 3.
			synchronized (segmentQueues) {
				slice.selected = false;
			}
			e.printStackTrace();
			addFailure(download, 20L, 3, "Could not move temporary file to destination folder");
		}
	}
	
	private void onRequestStarted(HSSDownloadRequest request) {
		// A new main-file request restarts the speed estimate.
		if(request.type == HSSDownloadRequest.RequestType.RequestTypeMainFile) {
			progressTracker.resetChannel((int)request.download.getId());
		}
	}
	
	/**
	 * Updates the progress of main-file requests only; e.g. 25 MB done of 100 MB gives 25%. Once
	 * more than 512000 bytes are in, with no slice and no header check done yet, the first 512000
	 * bytes are scanned once for a DRM header.
	 */
	private void onRequestProgress(HSSDownloadRequest request, long done, long bytesTotal) {
		HSSDownload download = request.download;
		
		//the download progress is based on the size of the file downloaded
		if(request.type == HSSDownloadRequest.RequestType.RequestTypeMainFile) {
			download.setDownloaded(done);
			if(download.getSize() == 0)
				download.setSize(bytesTotal);
			
			progressTracker.addSample((int)download.getId(), done, bytesTotal);
			download.setRemainingTime(progressTracker.estimateRate((int)download.getId()));
			download.setPercentComplete(100.0 * done / bytesTotal);
			
			boolean check = false;
			synchronized (download) {
				if(!download.hasProperty(2L) && !download.hasProperty(1024L) && done > 512000 && !download.hasCurrent(8L)) {
					download.setCurrent(8L);
					check = true;
				}
			}
			
			//if file is large enough, we can check if it is PlayReady protected
			if(check) {
				if(extractPlayReadyHeader(StorageUtils.readFile(getDownloadFilePath(download), 512000)) != null) {
					download.addProtectionType(2);
					download.setProperty(2048L);
				}
				download.setProperty(1024L);
				download.clearCurrent(8L);
			}
			
			for(DownloadStateListener listener : getListeners()) {}
		}
	}
	
	/**
	 * Maps the error to a download error type and counts a failure for the task. A RequestManager
	 * failure (what 0) carries a RequestErrors ordinal: file I/O gives 3, missing space 2, and
	 * everything else, including an ordinal out of range, 1.
	 */
	private void handleRequestError(HSSDownloadRequest cRequest, final HSSError hssError) {
		HSSDownload download = cRequest.download;
		
		//find network error type
		int dlError = 1;
		if(hssError != null && hssError.what == 0) {
			try {
				switch(RequestErrors.values()[hssError.extra]) {
					case FILE_IO_ERROR:
						dlError = 3;
						break;
					case NOT_ENOUGH_SPACE_ERROR:
						dlError = 2;
						break;
					default:
						break;
				}
			} catch(Exception e) {
				dlError = 1;
			}
		}
		
		switch(cRequest.type) {
		case RequestTypePlaylist:
			addFailure(download, 16L, dlError, hssError);
			break;
		case RequestTypePlay:
			addFailure(download, 12L, dlError, hssError);
			break;
		case RequestTypeSlice:
			addFailure(download, 0L, dlError, hssError);
			break;
		case RequestTypeMainFile:
			// A request that ran longer than PAUSE_AFTER_FAIL clears the earlier main-file
			// failures, so a long transfer that drops counts as a single failure.
			if(System.currentTimeMillis() - cRequest.startTime > PAUSE_AFTER_FAIL) {
				//the request ran for a while: do not count the previous failures
				download.clearFail(4L);
			}
			addFailure(download, 4L, dlError, hssError);
			break;
		case RequestTypeSegment: {
			// Unmarked first, so a retry sends this segment again.
			synchronized (segmentQueues) {
				((StreamInfo)cRequest.data).selected = false;
			}
			if(System.currentTimeMillis() - cRequest.startTime > PAUSE_AFTER_FAIL) {
				download.clearFail(20L);
			}
			addFailure(download, 20L, dlError, hssError);
			break;
		}
		case RequestTypeLicense:
		case RequestTypeHLSKey:
			addFailure(download, 8L, dlError, hssError);
			break;
		case RequestTypeExtraFile:
			addFailure(download, 24L, dlError, hssError);
			break;
		default:
			throw new AssertionError("Did not handle all error cases");
		}
	}
	
	/**
	 * Dispatches a finished request by kind. Playlist replies go to the parser for the
	 * fragmentation type, and play replies fill in the URLs and metadata. Slice and main-file
	 * replies mark their task done and run a one-time header check, and segments go to
	 * onSegmentReceived. Licenses go to the installer or callback for the current protection type,
	 * and extra files set property 16384.
	 */
	private void handleRequestComplete(HSSDownloadRequest cRequest, byte[] data, String filePath, Header[] headers) {
		HSSDownload download = cRequest.download;
		
		switch(cRequest.type) {
		case RequestTypePlaylist:
			switch(download.getFragmentationType()) {
			case 1:
				processHlsPlaylist(download, data, ((Integer) cRequest.data).intValue());
				break;
			case 2:
				processSmoothManifest(download, data);
				break;
			case 3:
				processFileHeaders(download, headers);
				break;
			case 4:
				processDashManifest(download, data);
				break;
			default:
				break;
			}
			break;
		case RequestTypePlay:
			try {
				// The play reply is split by newline: token 1 is the main URL, 2 the slice URL, 4
				// the license URL, 5 the custom data, 6 the CID, 7 the FID, and 9 holds sizes
				// separated by ';', of which the first is used.
				String[] tokens = new String(data).split("\n");
				
				if (tokens.length > 0 && "".equalsIgnoreCase(tokens[0])) {
					//play infos received
					if (tokens.length > 1) {
						download.setMainUrl(tokens[1]);
						if (!TextUtils.isEmpty(download.getMainUrl())) {
							download.clearProperty(32L);
						}
					}
					if(tokens.length > 2) {
						download.setSliceUrl(tokens[2]);
						if (!TextUtils.isEmpty(download.getSliceUrl())) {
							download.clearProperty(8L);
							download.setProperty(2L);
						}
					}
					// The fragmentation type is chosen from the upper-cased main URL: a
					// "/MANIFEST" URL selects type 2, and a URL matching no format is a ranged
					// file (type 3) when there is no slice, or a plain main file (property 16)
					// when there is one.
					String mainUrl = download.getMainUrl();
					if (mainUrl != null) {
						if (mainUrl.toUpperCase().contains("")) {
							download.setFragmentationType(1);
						}
						else if (mainUrl.toUpperCase().contains("/MANIFEST") && !mainUrl.toUpperCase().contains("")) {
							download.setFragmentationType(2);
						}
						else if (mainUrl.toUpperCase().contains("")) {
							download.setFragmentationType(4);
						}
						else if (!download.hasProperty(2L)) {
							download.setFragmentationType(3);
						}
						else {
							download.setProperty(16L);
						}
					}
					if (tokens.length > 4) {
						download.setLicenseUrl(tokens[4]);
						if (!TextUtils.isEmpty(download.getLicenseUrl())) {
							download.clearProperty(4096L);
						}
					}
					if (tokens.length > 5) {
						download.setLicenseCustomData(tokens[5]);
					}
					if (tokens.length > 6) {
						download.setCID(tokens[6]);
					}
					if (tokens.length > 7) {
						download.setFID(tokens[7]);
					}
					if (tokens.length > 9) {
						String[] sizes = tokens[9].split(";");
						if (sizes != null && sizes.length > 0) {
							try {
								download.setSize(Long.parseLong(sizes[0]));
							}
							catch (Exception e) {}
						}
					}
					download.setProperty(1L);
					download.clearCurrent(1L);
					
					queueStep(download);
				} else if (tokens.length > 0) {
					//error returned by the server
					int code = 0;
					// The code of an error reply is read from the first token after its first
					// character, e.g. a tail of 404 gives 404; a tail that cannot be parsed leaves
					// 0.
					if(tokens.length > 0) {
						if(tokens[0].startsWith("")) {
							try{code = Integer.parseInt(tokens[0].substring(1), 10);}catch(Exception e){}
						}
						addFailure(download, 12L, 6, code);
					} else {
						addFailure(download, 12L, 7, "No response from server");
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
				addFailure(download, 12L, 7, "wrong format of play from server: " + e.getMessage());
			}
			break;
		case RequestTypeSlice: {
			// A slice that does not decrypt is deleted and counted as failure type 9.
			byte[] finalData = readPieceData(filePath);
			if (finalData == null) {
				//invalid slice format
				try{new File(filePath).delete();}catch(Exception e){}
				addFailure(download, 0L, 9, "Invalid slice received");
				break;
			}
			boolean checkHeader = false;
			// The header check runs once per download, guarded by property 1024 and bit 8.
			synchronized (download) {
				 if(!download.hasProperty(1024L) && !download.hasCurrent(8L)) {
					 download.setCurrent(8L);
					 checkHeader = true;
				 }
			}
			
			download.setProperty(4L);
			download.clearCurrent(2L);
			
			if(checkHeader) {
				byte[] prdata = extractPlayReadyHeader(finalData);
				if(prdata != null) {
					//PlayReady protected
					download.addProtectionType(2);
					download.setProperty(2048L);
				}
				
				//mark done, even if not protected
		    	download.setProperty(1024L);
		    	download.clearCurrent(8L);
			}
			
			queueStep(download);
			break;
		}
		case RequestTypeMainFile: {
			boolean checkHeader = false;
			synchronized (download) {
				// Files that came with a slice skip this check, since the slice path checks its
				// own data.
				if(!download.hasProperty(1024L) && !download.hasCurrent(8L) && !download.hasProperty(2L)) {
					download.setCurrent(8L);
					checkHeader = true;
				}
				download.clearCurrent(4L);
				download.setProperty(64L);
			}
			
			if(checkHeader) {
				if(extractPlayReadyHeader(StorageUtils.readFile(getDownloadFilePath(download), 512000)) != null) {
					//we have a DRM header, we must retrieve the license
					download.addProtectionType(2);
					download.setProperty(2048L);
				}
				
				//mark done, even if not protected
				download.setProperty(1024L);
				download.clearCurrent(8L);
			}
			queueStep(download);
			break;
		}
		case RequestTypeSegment:
			onSegmentReceived(download, filePath, (StreamInfo)cRequest.data);
			break;
		case RequestTypeLicense:
			// The reply goes to the handler of the protection type in use; type 5 stored its
			// MediaDrm callback as the request data.
			switch (download.getProtectionType(download.curProtectionIndex)) {
				case 2:
					installPlayReadyLicense(download, data);
					break;
				case 5:
					((ResultCallback)cRequest.data).onResult(data);
					break;
				default:
					break;
			}
			break;
		// Key requests of this kind are not handled; the exception ends this executor task.
		case RequestTypeHLSKey:
			((Integer) cRequest.data).intValue();
			throw new UnsupportedOperationException();
		case RequestTypeExtraFile:
			download.setProperty(16384L);
			download.clearCurrent(128L);
			queueStep(download);
			break;
		default:
			throw new AssertionError("not all cases were handled");
		}
	}
	
	/**
	 * Records the final URL of a redirected playlist request so computeSegments can resolve
	 * segment URLs against it. Type 2 always uses index 0, types 1 and 4 use the index carried as
	 * request data, and other types are ignored.
	 */
	private static void handleRedirect(HSSDownloadRequest cRequest, String url) {
		HSSDownload download = cRequest.download;
		if(cRequest.type == HSSDownloadRequest.RequestType.RequestTypePlaylist) {
			switch(download.getFragmentationType()) {
			case 1:
				download.getPlaylists().get((Integer)cRequest.data).redirectedUri = url;
				break;
			case 2:
				download.getPlaylists().get(0).redirectedUri = url;
				break;
			case 4:
				download.getPlaylists().get((Integer)cRequest.data).redirectedUri = url;
				break;
			default:
				break;
			}
		}
	}
	
	/***
	 * Listens to the requests sent through the request manager
	 */
	final class RequestListener implements ProgressListener, RedirectListener, RequestCallback {
		
		/**
		 * Receives the RequestManager callbacks on the manager's threads and hands work that can
		 * take time to the executor.
		 */
		private RequestListener() {}
		
		/**
		 * Reports only main-file requests: returns bytesTotal / 1000 for them and 0 otherwise,
		 * e.g. 50,000,000 bytes gives 50,000.
		 */
		@Override
		public int onProgress(final int reqId, final long done, final long bytesTotal) {
			synchronized(pendingRequests) {
				final HSSDownloadRequest cRequest = pendingRequests.get(reqId);
				int factor;
				if(cRequest != null && cRequest.type == HSSDownloadRequest.RequestType.RequestTypeMainFile) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							onRequestProgress(cRequest, done, bytesTotal);
						}
					});
					factor = (int)(bytesTotal / 1000);
				} else {
					factor = 0;
				}
				return factor;
			}
		}
		
		@Override
		public void onSuccess(final int reqId, final byte[] data, final String filePath, final Header[] headers) {
			final HSSDownloadRequest cRequest;
			synchronized(pendingRequests) {
				// Removed under the lock so each reply is handled once; ids missing from the map,
				// such as cancelled requests, are ignored.
				cRequest = pendingRequests.remove(Integer.valueOf(reqId));
			}
			
			if(cRequest != null) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						handleRequestComplete(cRequest, data, filePath, headers);
					}
				});
			}
		}
		
		@Override
		public void onFailure(final int reqId, RequestErrors error, String url, byte[] data, Header[] headers) {
			// Cancellations come from interruptDownload, which already dropped the request, so
			// they count no failure. Other failures are handled on the calling thread with the
			// error's ordinal, or -1 when the error is null.
			if(error != RequestErrors.CANCELLED) {
				HSSDownloadRequest cRequest;
				synchronized(pendingRequests) {
					cRequest = pendingRequests.remove(Integer.valueOf(reqId));
				}
				if(cRequest != null) {
					handleRequestError(cRequest, new HSSError(0, error != null ? error.ordinal() : -1, "Network error"));
				}
			}
		}

		@Override
		public void onStarted(int reqId, String url) {
			final HSSDownloadRequest cRequest;
			synchronized(pendingRequests) {
				cRequest = pendingRequests.get(reqId);
			}
			
			// Only main-file starts matter, because they reset the speed channel.
			if(cRequest != null && cRequest.type == HSSDownloadRequest.RequestType.RequestTypeMainFile) {
				executor.execute(new Runnable() {
					@Override
					public void run() {
						onRequestStarted(cRequest);
					}
				});
			}
		}

		@Override
		public boolean onRedirect(int reqId, int method, String url) {
			HSSDownloadRequest cRequest;
			synchronized(pendingRequests) {
				cRequest = pendingRequests.get(reqId);
			}
			
			if(cRequest != null) {
				handleRedirect(cRequest, url);
			}
			
			// Redirects are always followed; the new URL is only recorded.
			return true;
		}
	}
	
	//listens to the play requests
	final class PlayRequestListener implements DownloadCallback {
		
		/**
		 * Routes the HssRequestManager replies to play and replay requests. Each entry is removed
		 * under the lock so a reply is handled once, and the handling runs on the executor.
		 */
		private PlayRequestListener() {}

		@Override
		public void onData(final int reqId, final byte[] data, final String path) {
			synchronized(playRequests) {
				final HSSDownloadRequest cRequest = playRequests.remove(Integer.valueOf(reqId));
				if(cRequest != null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							handleRequestComplete(cRequest, data, path, null);
						}
					});
				}
			}
		}

		@Override
		public void onError(final int reqId, final HSSError hssError) {
			synchronized(playRequests) {
				final HSSDownloadRequest cRequest = playRequests.remove(Integer.valueOf(reqId));
				if(cRequest != null) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							handleRequestError(cRequest, hssError);
						}
					});
				}
			}
		}
	}
	
	//resumes or fails the active downloads when the libraries state changes
	final class LibraryListener implements LibraryStatusListener {
		
		/**
		 * State 3 requeues every active download, which lets license steps that were waiting for
		 * the libraries continue; state 4 counts a license failure of type 15 on each active
		 * download.
		 */
		private LibraryListener() {}
		
		@Override
		public void onStatusChanged(int state) {
			if(state == 3) {
				for(HSSDownload dwl : getActiveDownloads()) {
					queueStep(dwl);
				}
			} else if(state == 4) {
				for(HSSDownload dwl : getActiveDownloads()) {
					addFailure(dwl, 8L, 15, "Could not get drm certificates");
				}
			}
		}
	}
	
	//resumes or fails the active downloads once the fingerprint or the server public key is handled
	final class FingerprintListener implements FingerprintCallback {
		
		/**
		 * Called by FingerprintManager. onFinished answers the fingerprint sent by runDownloadStep
		 * and requeues or fails every active protected download. onResult answers the server key
		 * request and requeues or fails, with type 17, every active download that still lacks play
		 * information.
		 */
		private FingerprintListener() {}
		
		@Override
		public void onFinished() {
    		if(FingerprintManager.getInstance().isFingerprintValid()) {
    			for(HSSDownload dwl : getActiveDownloads()) {
    				if(dwl.isProtected())
    					queueStep(dwl);
    			}
    		} else {
    			for(HSSDownload dwl : getActiveDownloads()) {
    				if(dwl.isProtected())
    					addFailure(dwl, 8L, 16, "Could not send fingerprint or fingerprint not accepted");
    			}
    		}
		}
		
		@Override
		public void onResult(boolean success) {
			for(HSSDownload dwl : getActiveDownloads()) {
				if(!dwl.hasProperty(1L)) {
					if(success) {
						queueStep(dwl);
						continue;
					}
					addFailure(dwl, 12L, 17, "could not get server public key");
				}
			}
		}
	}
}
