/*
 * Stand-in for Google Cast and its companion library, not served in the form the app calls: one
 * plain device that connects when its route button is chosen and keeps the media it is given.
 */
package com.google.android.libraries.cast.companionlibrary.utils;

import android.os.Bundle;

import com.google.android.gms.cast.MediaInfo;

public final class Utils {

    /** The media as a Bundle: its content id and title. */
    public static Bundle a(MediaInfo info) {
        Bundle bundle = new Bundle();
        bundle.putString("contentId", info.contentId);
        if (info.e != null)
            bundle.putString("title", info.e.a("com.google.android.gms.cast.metadata.TITLE"));
        return bundle;
    }
}
