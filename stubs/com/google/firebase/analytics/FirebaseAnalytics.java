/*
 * Stand-in for Firebase, which is not served in the form the app calls: it keeps what it is given
 * in memory and sends nothing anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseAnalytics {

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
    }

    private static FirebaseAnalytics instance;

    /** The events logged, in order, each as its name. */
    public final List<String> events = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    /** The user properties set, by name. */
    public final Map<String, String> userProperties = new HashMap<>();

    /**
     * The params Bundle is dropped here and only the name is kept, whereas the library logs the
     * parameters along with the event.
     */
    public void logEvent(String name, Bundle params) {
        events.add(name);
    }

    /** Sets a user property; a name other than a letter, then letters, digits or '_', 24 at most, is reported instead. */
    public void setUserProperty(String name, String value) {
        // Names that begin with the library's reserved prefixes firebase_, google_ or ga_ are
        // accepted here, but the library rejects them.
        if (name != null && name.matches("[A-Za-z][A-Za-z0-9_]{0,23}"))
            userProperties.put(name, value);
        else
            System.err.println("Invalid user property " + name);
    }
}
