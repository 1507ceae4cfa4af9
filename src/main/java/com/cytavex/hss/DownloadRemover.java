/*
 * Runnable that looks up a download by id in the given manager and, if one is found, moves it to
 * the REMOVING state; an unknown id does nothing.
 */
package com.cytavex.hss;

import com.cytavex.hss.downloads.HSSDownloadState;

public final class DownloadRemover implements Runnable {
	final HSSDownloadManager manager;
	final long downloadId;

	public DownloadRemover(HSSDownloadManager manager, long downloadId) {
		this.manager = manager;
		this.downloadId = downloadId;
	}

	public final void run() {
		HSSDownload download = manager.getDownload(downloadId);

		if (null != download)
			manager.setDownloadState(download, HSSDownloadState.REMOVING);
	}

}
