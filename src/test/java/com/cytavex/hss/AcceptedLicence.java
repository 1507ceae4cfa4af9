package com.cytavex.hss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.Signature;
import android.provider.Settings;

import com.cytavex.natives.CryptoManagerNatives;
import com.cytavex.natives.HSSAgentNatives;
import com.cytavex.tools.security.CryptoManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.IntValue;
import unnamed.SecurityEventCallback;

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

    /** The security events the SDK reported, in order. */
    public static final List<Integer> events = Collections.synchronizedList(new ArrayList<Integer>());

    /** The app's handler that a test hands the events on to, if any. */
    public static SecurityEventCallback forwardTo;

    // The SDK's parts are started once and keep the first agent's handler: this one, for all tests.
    private static final SecurityEventCallback RECORDER = new SecurityEventCallback() {
        @Override
        public void onSecurityEvent(IntValue event) {
            events.add(event.value);
            if (forwardTo != null)
                forwardTo.onSecurityEvent(event);
        }
    };

    /** Starts the SDK as HSSApplication does, on a release-signed install with a device id. */
    public static void startSdk() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("00") };
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d2a4b3c6e7");
        events.clear();
        HSSAgent.instance = null;
        assertTrue(HSSAgent.initialize(app, new HSSParams(), RECORDER, "test licence".getBytes()));
    }

    /** Leaves no agent for the next test's app, whose own start is refused. */
    public static void stopSdk() {
        HSSAgent.instance = null;
        forwardTo = null;
    }
}
