/*
 * Single-method listener told when an HSSDownload reaches a new HSSDownloadState.
 */
package unnamed;

import com.cytavex.hss.HSSDownload;
import com.cytavex.hss.downloads.HSSDownloadState;

public interface DownloadStateListener {
    void onDownloadStateChanged(HSSDownload hSSDownload, HSSDownloadState hSSDownloadState);
}
