/*
 * Stand-in for Firebase, which is not served in the form the app calls: it keeps what it is given
 * in memory and sends nothing anywhere.
 */
package com.google.android.gms.internal;

public final class zzast {

    /** The longest user property name. */
    public static int z() {
        return 24;
    }
}
