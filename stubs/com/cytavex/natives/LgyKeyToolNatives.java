/*
 * Stand-in for the natives of the SDK's key library (liblgykeytool), which cannot load on a JVM: a
 * Robolectric shadow, named in robolectric.properties. It reads no key: every key is refused, so
 * none is installed.
 */
package com.cytavex.natives;

import com.cytavex.tools.key.LgyKeyTool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LgyKeyTool.class, isInAndroidSdk = false)
public class LgyKeyToolNatives {

    @Implementation
    protected static int load_key(byte[] key) {
        return 0;
    }

    /** 0: not a key this tool installs. */
    @Implementation
    protected static int get_type(int ctx) {
        return 0;
    }

    @Implementation
    protected static boolean save(int ctx, String file) {
        return false;
    }
}
