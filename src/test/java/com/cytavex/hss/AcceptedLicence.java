package com.cytavex.hss;

import android.content.Context;

import com.cytavex.natives.CryptoManagerNatives;
import com.cytavex.natives.HSSAgentNatives;
import com.cytavex.tools.security.CryptoManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The tests' own answer to the SDK's licence and activation checks: accepted. The app's stand-in
 * refuses both; only tests that name these shadows get past them.
 */
public final class AcceptedLicence {

    private AcceptedLicence() {
    }

    @Implements(value = HSSAgent.class, isInAndroidSdk = false)
    public static class Agent extends HSSAgentNatives {
        @Implementation
        protected static int check_context(String packageName, String deviceModel, String filesPath) {
            return 0;
        }
    }

    @Implements(value = CryptoManager.class, isInAndroidSdk = false)
    public static class Store extends CryptoManagerNatives {
        @Implementation
        protected static boolean va(Context context) {
            return true;
        }
    }
}
