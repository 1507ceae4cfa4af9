/*
 * Stand-in for Firebase, which is not served in the form the app calls: it keeps what it is given
 * in memory and sends nothing anywhere.
 */
package com.google.firebase.crash;

public final class FirebaseCrash {

    public static void report(Throwable error) {
        error.printStackTrace();
    }
}
