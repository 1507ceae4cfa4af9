/*
 * Stand-in for Google Cast and its companion library, not served in the form the app calls: one
 * plain device that connects when its route button is chosen and keeps the media it is given.
 */
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {

    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
