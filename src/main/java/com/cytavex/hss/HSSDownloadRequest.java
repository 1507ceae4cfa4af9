/*
 * An immutable record of one request: its type says what is fetched and so what kind of object
 * data holds, and startTime is the wall-clock time at which the object was built.
 */
package com.cytavex.hss;

/**
 * One request made for a download: what it fetches, for which download, with its own data (a
 * stream, a playlist index...) and when it started.
 */
public class HSSDownloadRequest {

    public enum RequestType {
        RequestTypePlay, RequestTypePlaylist, RequestTypeSlice, RequestTypeMainFile, RequestTypeSegment,
        RequestTypeLicense, RequestTypeHLSKey, RequestTypeExtraFile
    }

    public final RequestType type;
    public final HSSDownload download;
    public final Object data;
    public final long startTime = System.currentTimeMillis();

    public HSSDownloadRequest(RequestType type, HSSDownload download, Object data) {
        this.type = type;
        this.download = download;
        this.data = data;
    }
}
