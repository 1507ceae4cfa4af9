/*
 * Stand-in for Google Cast and its companion library, not served in the form the app calls: one
 * plain device that connects when its route button is chosen and keeps the media it is given.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MediaMetadata {

    public static final int MEDIA_TYPE_GENERIC = 0;

    private final Map<String, String> values = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    /**
     * The media type is dropped, whereas the library's MediaMetadata keeps it and reports it back.
     */
    public MediaMetadata(int mediaType) {
    }

    public void a(String key, String value) {
        values.put(key, value);
    }

    public void a(WebImage image) {
        images.add(image);
    }

    public String a(String key) {
        return values.get(key);
    }
}
