/*
 * Stand-in for Firebase, which is not served in the form the app calls: it keeps what it is given
 * in memory and sends nothing anywhere.
 */
package com.google.android.gms.measurement;

import java.util.HashMap;
import java.util.Map;

public final class AppMeasurement {

    /** Checks user property names and reports the bad ones. */
    public static final class Checker {
        /** 0 for a valid user property name: a letter, then letters, digits or '_', 24 at most. */
        public int c(String name) {
            return name != null && name.matches("[A-Za-z][A-Za-z0-9_]{0,23}") ? 0 : 6;
        }

        public void a(int errorCode, String parameter, String value, int length) {
            System.err.println("Invalid user property " + value + " (" + errorCode + ")");
        }
    }

    public static final class Service {
        private final Checker checker = new Checker();

        public Checker i() {
            return checker;
        }
    }

    public final Service a = new Service();
    /** The user properties set, by name. */
    public final Map<String, Object> userProperties = new HashMap<>();

    public void a(String origin, String name, Object value) {
        userProperties.put(name, value);
    }
}
