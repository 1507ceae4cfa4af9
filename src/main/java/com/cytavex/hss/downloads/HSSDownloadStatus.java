/*
 * The stages a download reports, from preparing to finished.
 */
package com.cytavex.hss.downloads;

public enum HSSDownloadStatus {
    STATUS_PREPARING, STATUS_RETRIEVING_INFOS, STATUS_DOWNLOADING, STATUS_FINISHED
}
