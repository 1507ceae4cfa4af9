/*
 * Does the host's work for the app under Robolectric. runOnce takes each started service intent in
 * turn, builds that IntentService, runs its handler by reflection, and then idles the main looper
 * so replies posted there are delivered. runUntil repeats passes until a condition holds. finish
 * repeats them until no started service is left.
 */
package com.raltavo.beinsports;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the Android host's part for the app under Robolectric: runs the IntentServices the app
 * starts and the main looper, until a condition holds.
 */
public final class Host {

    private Host() {
    }

    /** Runs started services and the main looper until done holds; fails after ten seconds. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        // The condition is tested before every pass, so a condition that is already true returns
        // at once without running anything. The 10 ms sleep lets work on other threads move on
        // between passes.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            runOnce();
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Answers every request still on its way, as a running device would before the app goes: the
     * DAOs pair each reply with the oldest request waiting.
     */
    public static void finish() throws Exception {
        // peekNextStartedService only looks and does not take; runOnce then takes all of them. The
        // loop continues when handling one service started another.
        while (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null)
            runOnce();
    }

    /** Runs the services started so far, each on its intent, then the main looper's due work. */
    @SuppressWarnings("unchecked")
    public static void runOnce() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            IntentService service = Robolectric.buildIntentService(type, intent).create().get();
            // onHandleIntent is protected, so it is looked up on IntentService and made
            // accessible; invoking it still runs the subclass override.
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        }
        // idle runs only the main-looper work that is already due, which is where the services'
        // replies and posted callbacks arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
