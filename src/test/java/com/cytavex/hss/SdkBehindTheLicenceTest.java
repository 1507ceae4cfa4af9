package com.cytavex.hss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.provider.Settings;

import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.security.CryptoManager;
import com.raltavo.beinsports.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import unnamed.FingerprintManager;
import unnamed.HssRequestManager;
import unnamed.IntValue;
import unnamed.NetworkMonitor;
import unnamed.RequestManager;
import unnamed.SecurityEventCallback;
import unnamed.StatsLogger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AcceptedLicence.Agent.class, AcceptedLicence.Store.class,
        HostDevice.SystemFolders.class, HostDevice.TlsSockets.class })
public class SdkBehindTheLicenceTest {

    private ApiServer server;
    private final List<Integer> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        // A release build: the package carries a signature that is not the debug certificate.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature("00") };
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f00d2a4b3c6e7");
        HSSAgent.instance = null;
        assertTrue(HSSAgent.initialize(app, new HSSParams(), new SecurityEventCallback() {
            @Override
            public void onSecurityEvent(IntValue event) {
                events.add(event.value);
            }
        }, "test licence".getBytes()));
    }

    @After
    public void tearDown() {
        ApiServer.stop();
    }

    @Test
    public void theAgentStartsEveryPart() {
        assertNotNull(CryptoManager.getInstance());
        assertNotNull(RequestManager.getInstance());
        assertNotNull(HSSClockManager.getInstance());
        assertNotNull(NetworkMonitor.getInstance());
        assertNotNull(StatsLogger.getInstance());
        assertNotNull(HSSAuthentManager.getInstance());
        assertNotNull(FingerprintManager.getInstance());
        assertNotNull(HssRequestManager.getInstance());
        assertNotNull(HSSLibraryManager.getInstance());
        assertNotNull(LgyDRMHandler.getInstance());
        assertNotNull(HSSDownloadManager.getInstance());
    }

    @Test
    public void theSecureStoreKeepsItsEntries() throws Exception {
        CryptoManager store = CryptoManager.getInstance();
        PrefFile prefs = new PrefFile();
        prefs.putInt("count", 3);
        prefs.putBoolean("on", true);
        assertTrue(store.writeFile(prefs.toBytes(), "entry"));
        assertTrue(store.hasFile("entry"));
        PrefFile read = new PrefFile(store.readFile("entry", false));
        assertEquals(3, read.getValueInt("count", 0));
        assertTrue(read.getValueBoolean("on"));
        store.deleteFile("entry");
        assertTrue(!store.hasFile("entry"));
    }

    @Test
    public void theHssServerRefusesTheDevice() throws Exception {
        HssRequestManager.getInstance().enqueueSimple("libsReq", "hss-lite/device", "<lgyrequest/>".getBytes(), null);
        Host.runUntil(() -> events.contains(12));
    }
}
