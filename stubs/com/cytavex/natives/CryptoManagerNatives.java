/*
 * Stand-in for the activation native of the SDK's secure store (liblgys), which cannot load on a
 * JVM: a Robolectric shadow, named in robolectric.properties. Like a licence server, it refuses the
 * activation, so the store does not open.
 */
package com.cytavex.natives;

import android.content.Context;

import com.cytavex.tools.security.CryptoManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = CryptoManager.class, isInAndroidSdk = false)
public class CryptoManagerNatives {

    @Implementation
    protected static boolean va(Context context) {
        return false;
    }
}
