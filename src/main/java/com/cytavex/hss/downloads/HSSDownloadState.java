/*
 * The states a download can be in, listed from WAITING to REMOVED.
 */
package com.cytavex.hss.downloads;

public enum HSSDownloadState {
    WAITING, RUNNING, PAUSED, DONE, REMOVING, REMOVED
}
