/*
 * On each connectivity broadcast this receiver reads the current bearer from the storage manager
 * and acts when the bearer is 6 or differs from the last one handled. It then moves active
 * downloads whose constraints fail back to WAITING, clears failures, schedules message 108 on the
 * manager's handler after 2000 ms and launches downloads. Any exception is swallowed.
 */
package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.downloads.HSSDownloadState;

import unnamed.ConstraintChecker;

/**
 * Wifi state receiver
 */
public class WifiStateReceiver extends BroadcastReceiver{

	/**
	 * Starts at -1, so the first broadcast is handled unless the bearer itself is -1.
	 */
	private int lastState = -1;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				int connState = HSSAgent.getStorageManager().getBearer();
				// Bearer 6 is handled on every broadcast; any other bearer is handled only when it
				// changes.
				if(connState == 6 || connState != lastState) {
					HSSDownloadManager manager = HSSAgent.getDownloadManager();
					// active downloads whose constraints are no longer met go back to waiting
					for(HSSDownload dl : manager.getActiveDownloads()) {
						boolean valid = ConstraintChecker.checkConstraints(manager.getConstraintsFor(dl));
						if(!valid) {
							manager.setDownloadState(dl, HSSDownloadState.WAITING);
						}
					}
					
					manager.clearFailures();
					manager.handler.sendEmptyMessageDelayed(108, 2000);
					manager.launchDownloads();
					// Updated only after every step has succeeded, so an exception leaves the old
					// value and the next broadcast runs the same steps again.
					lastState = connState;
				}
			}
		} catch (Exception e) {}
	}

}
