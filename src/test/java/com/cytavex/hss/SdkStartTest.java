/*
 * Starts the app under Robolectric and checks its state afterwards: the application object is the
 * app's own Application class, SessionStore holds an application, and ErrorNotifier has an
 * instance. HSSAgent has no instance and reports error code -1.
 */
package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.raltavo.beinsports.BeinSportsApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ErrorNotifier;
import unnamed.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    @Test
    public void appStartsWithTheSdkRefusedForWantOfALicence() {
        assertEquals(BeinSportsApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertNotNull(SessionStore.getApplication());
        assertNotNull(ErrorNotifier.getInstance());
        assertNull(HSSAgent.instance);
        assertEquals(-1, HSSAgent.getErrorCode());
    }
}
