/*
 * Stand-in for Google Cast and its companion library, not served in the form the app calls: one
 * plain device that connects when its route button is chosen and keeps the media it is given.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

import java.util.List;

public final class MediaInfo {

    public static final int STREAM_TYPE_LIVE = 2;

    public final String contentId;
    int streamType;
    String contentType;
    public MediaMetadata e;
    JSONObject customData;
    List<MediaTrack> tracks;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public static final class Builder {

        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder a(int streamType) {
            info.streamType = streamType;
            return this;
        }

        public Builder a(String contentType) {
            info.contentType = contentType;
            return this;
        }

        public Builder a(MediaMetadata metadata) {
            info.e = metadata;
            return this;
        }

        public Builder a(JSONObject customData) {
            info.customData = customData;
            return this;
        }

        public Builder a(List<MediaTrack> tracks) {
            info.tracks = tracks;
            return this;
        }

        public MediaInfo a() {
            return info;
        }
    }
}
