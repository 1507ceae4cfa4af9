/*
 * Stand-in for Firebase, which is not served in the form the app calls: it keeps what it is given
 * in memory and sends nothing anywhere.
 */
package com.google.android.gms.internal;

public final class zzaue {

    /** The name cut to maxLength, with "..." when cut and ellipsis is asked for. */
    public static String a(String name, int maxLength, boolean ellipsis) {
        if (name == null || name.length() <= maxLength)
            return name;
        return ellipsis ? name.substring(0, maxLength) + "..." : null;
    }
}
