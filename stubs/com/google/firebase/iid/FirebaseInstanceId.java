/*
 * Stand-in for Firebase, which is not served in the form the app calls: it keeps what it is given
 * in memory and sends nothing anywhere.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null)
            instance = new FirebaseInstanceId();
        return instance;
    }

    /** This install's push token. */
    public String getToken() {
        // Never null here, unlike the library, whose token is null until it has been generated.
        return token;
    }
}
