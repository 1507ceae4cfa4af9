/*
 * Holds only public fields with defaults; nothing here checks their values, so ranges are left to
 * the code that reads them.
 */
package com.cytavex.hss;

/**
 * The settings an app gives the SDK at start.
 */
public class HSSParams {
    /** Logs, in a debug-signed app. */
    public boolean hssLogsEnabled = false;
    /** Fetch the DRM libraries as soon as the SDK starts. */
    public boolean downloadLibsRightAway = false;
    /**
     * It starts true, while every other flag in this class starts false.
     */
    public boolean autoDeleteExpired = true;
    public boolean storeVerimatrixKeysForDownloads = false;
    /** Save downloads where the most space is free. */
    public boolean autoSelectSaveLocation = false;
    /** The networks downloads may use, as ConstraintChecker reads them. */
    public int defaultNetworkConstraints = 0;
    public int maxSimultaneousDownloads = 1;
    /** A folder for downloads, instead of the app's external files. */
    public String forcedSaveLocation = null;
}
