package com.cytavex.hss.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytavex.hss.HSSAgent;
import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.HSSDownloadManager;
import com.cytavex.hss.downloads.HSSDownloadError;
import com.cytavex.hss.downloads.HSSDownloadState;

import java.io.File;

/**
 * Broadcast receiver listening SD card insertions / disappearance
 */
public class SDCardReceiver extends BroadcastReceiver {
	
	/**
	 * Nothing happens until the download manager is ready; error type 3 is set for an unreadable
	 * folder and cleared once it reads again.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			HSSDownloadManager manager = HSSAgent.getDownloadManager();
			if(!manager.ready)
				return;
			
			// Any exception here ends the scan silently, so downloads after the failing one are
			// not checked on this broadcast.
			try{
				// check if we are removing a downloading folder from storage
				for(HSSDownload download : manager.getSortedDownloads()){
					if(download.getDownloadFolder() != null){
						// check if folder exists and if it's readable
						File folder = new File(download.getDownloadFolder());
						if(!folder.exists() || !folder.canRead()){
							// Downloads being removed or already removed are left without a folder
							// error.
							if(download.getState() != HSSDownloadState.REMOVING && download.getState() != HSSDownloadState.REMOVED)
								manager.setDownloadError(download, new HSSDownloadError(3, download.getDownloadFolder()));
						}else{
							// remove folder error if any
							if(download.getError() != null && download.getError().type == 3)
								manager.setDownloadError(download, null);
						}
					}
				}
			}catch(Exception e){
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

}
