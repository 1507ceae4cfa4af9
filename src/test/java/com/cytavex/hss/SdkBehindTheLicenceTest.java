package com.cytavex.hss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;

import com.cytavex.hss.data.HSSError;
import com.cytavex.hss.downloads.HSSDownloadState;
import com.cytavex.tools.data.utils.PrefFile;
import com.cytavex.tools.requests.handlers.RequestErrors;
import com.cytavex.tools.security.CryptoManager;
import com.raltavo.beinsports.Host;
import com.raltavo.beinsports.Start;
import com.raltavo.beinsports.view.activity.SplashActivity_;

import org.apache.http.Header;
import org.apache.http.client.utils.DateUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParserFactory;

import standin.ApiServer;
import unnamed.DashManifestParser;
import unnamed.DownloadCallback;
import unnamed.ErrorNotifier;
import unnamed.FingerprintManager;
import unnamed.HssRequestManager;
import unnamed.LabelledRequestConfig;
import unnamed.ManifestParser;
import unnamed.NetworkMonitor;
import unnamed.RequestCallback;
import unnamed.RequestManager;
import unnamed.StatsLogger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { AcceptedLicence.Agent.class, AcceptedLicence.Store.class,
        HostDevice.SystemFolders.class, HostDevice.TlsSockets.class })
public class SdkBehindTheLicenceTest {

    private static final long DAY = 24L * 3600 * 1000;

    /** What the request engine reported, by request id: "ok" or the error. */
    private final Map<Integer, String> outcomes = new ConcurrentHashMap<>();
    /** The bodies of the requests that succeeded, by request id. */
    private final Map<Integer, byte[]> bodies = new ConcurrentHashMap<>();
    private final RequestCallback recorder = new RequestCallback() {
        @Override
        public void onFailure(int id, RequestErrors error, String message, byte[] body, Header[] headers) {
            outcomes.put(id, error.name());
        }

        @Override
        public void onStarted(int id, String url) {
        }

        @Override
        public void onSuccess(int id, byte[] body, String url, Header[] headers) {
            if (body != null) // a download to a file has none
                bodies.put(id, body);
            outcomes.put(id, "ok");
        }
    };

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        AcceptedLicence.startSdk();
        RequestManager.getInstance().addListener(recorder);
    }

    @After
    public void tearDown() throws Exception {
        RequestManager.getInstance().removeListener(recorder);
        Host.finish();
        Start.close();
        AcceptedLicence.stopSdk();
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
        assertArrayEquals(prefs.toBytes(), store.readFile("entry", true));
        store.deleteFile("entry");
        assertFalse(store.hasFile("entry"));
    }

    @Test
    public void theSecureStoreIsReadFromItsBackupWhenItsFirstCopyIsGone() throws Exception {
        assertTrue(CryptoManager.getInstance().writeFile(new byte[] { 7, 8 }, "kept"));
        Field primary = CryptoManager.class.getDeclaredField("primaryFile");
        Field baseDir = CryptoManager.class.getDeclaredField("baseDir");
        Field instance = CryptoManager.class.getDeclaredField("instance");
        primary.setAccessible(true);
        baseDir.setAccessible(true);
        instance.setAccessible(true);
        assertTrue(new File((String) primary.get(CryptoManager.getInstance())).delete());
        String dir = (String) baseDir.get(CryptoManager.getInstance());
        instance.set(null, null);
        CryptoManager.init(RuntimeEnvironment.getApplication(), dir);
        assertArrayEquals(new byte[] { 7, 8 }, CryptoManager.getInstance().readFile("kept", false));
    }

    @Test
    public void theHssServerRefusesTheDevice() throws Exception {
        Map<Integer, HSSError> errors = new ConcurrentHashMap<>();
        DownloadCallback caller = new DownloadCallback() {
            @Override
            public void onData(int requestId, byte[] data, String url) {
            }

            @Override
            public void onError(int requestId, HSSError error) {
                errors.put(requestId, error);
            }
        };
        HssRequestManager.getInstance().addListener(caller);
        int id = HssRequestManager.getInstance().enqueueSimple("libsReq", "hss-lite/device", "<lgyrequest/>".getBytes(), null);
        Host.runUntil(() -> AcceptedLicence.events.contains(12));
        Host.runUntil(() -> errors.containsKey(id));
        HssRequestManager.getInstance().removeListener(caller);
        assertEquals(HSSError.INTERNAL_ERROR, errors.get(id).what);
    }

    @Test
    public void aSecurityEventShowsOnTheMainScreenThenTheAppRestarts() throws Exception {
        Activity main = Start.launch();
        AcceptedLicence.forwardTo = ErrorNotifier.getInstance();
        FingerprintManager.getInstance().logSecurityEvent(3, "Missing data");
        Host.runOnce();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Application data is corrupted. You may need to reinstall the app.", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(SplashActivity_.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRootedDeviceLosesItsProtectedDownloads() throws Exception {
        HSSDownloadManager manager = load(
                download(1, HSSDownload.PROTECTION_NONE, null),
                download(2, HSSDownload.PROTECTION_PR, new HSSDownloadRights(1, 0, now() + DAY, "c2", false)));
        assertTrue(HSSAgent.isSecureDevice());
        PackageInfo superUser = new PackageInfo();
        superUser.packageName = "eu.chainfire.supersu";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(superUser);

        assertFalse(HSSAgent.isSecureDevice());
        assertFalse(FingerprintManager.getInstance().checkDeviceSecurity());
        assertTrue(AcceptedLicence.events.contains(8));
        Host.runUntil(() -> manager.getDownload(2) == null);
        assertNotNull(manager.getDownload(1));
    }

    @Test
    public void storedDownloadsAreReportedAndRemovedWithTheirFilesAndExpiredOnesAtLoad() throws Exception {
        HSSDownload removing = download(0, HSSDownload.PROTECTION_NONE, null);
        removing.setState(HSSDownloadState.REMOVING);
        HSSDownloadManager manager = load(removing,
                download(1, HSSDownload.PROTECTION_NONE, null),
                download(2, HSSDownload.PROTECTION_PR, new HSSDownloadRights(1, 0, now() - DAY, "c2", false)));
        Host.runUntil(() -> manager.getSortedDownloads().size() == 1);
        HSSDownload kept = manager.getDownload(1);
        assertEquals(HSSDownloadState.PAUSED, kept.getState());
        File folder = new File(kept.getDownloadFolder());
        assertTrue(folder.exists());

        manager.setDownloadState(kept, HSSDownloadState.REMOVING);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the files go a moment later
        Host.runUntil(() -> kept.getState() == HSSDownloadState.REMOVED);
        assertFalse(folder.exists());
        assertNull(manager.getDownload(1));
        assertTrue(manager.getSortedDownloads().isEmpty());
    }

    @Test
    public void aDownloadResumesFromTheBytesAlreadyStored() throws Exception {
        String url = "http://127.0.0.1:18080/streams/vod-1/seg0.ts";
        // The engine's default settings keep the download in memory.
        int inMemory = RequestManager.getInstance().startSimpleRequest("seg0.ts", url, 0);
        Host.runUntil(() -> bodies.containsKey(inMemory));
        byte[] whole = bodies.get(inMemory);
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");
        folder.mkdirs();
        File file = new File(folder, "seg0.ts");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(whole, 0, 1000);
        }

        // Kept partial, appended to: the settings of a download's main file.
        LabelledRequestConfig resume = new LabelledRequestConfig(RuntimeEnvironment.getApplication(), folder.getPath(), false, true, false);
        ShadowStatFs.registerStats(folder, 100, 0, 0);
        int full = RequestManager.getInstance().startRequest("seg0.ts", url, 0, null, 2, resume, true, new HashMap<String, String>());
        Host.runUntil(() -> outcomes.containsKey(full));
        assertEquals(RequestErrors.NOT_ENOUGH_SPACE_ERROR.name(), outcomes.get(full));
        assertEquals(1000, file.length());

        ShadowStatFs.registerStats(folder, 100, 100, 100);
        int id = RequestManager.getInstance().startRequest("seg0.ts", url, 0, null, 2, resume, true, new HashMap<String, String>());
        Host.runUntil(() -> outcomes.containsKey(id));
        assertEquals("ok", outcomes.get(id));
        assertArrayEquals(whole, Files.readAllBytes(file.toPath()));

        File partial = new File(folder, "gone.ts");
        Files.write(partial.toPath(), new byte[10]);
        int missing = RequestManager.getInstance().startRequest("gone.ts", "http://127.0.0.1:18080/streams/vod-1/gone.ts", 0, null, 2, resume, true, null);
        Host.runUntil(() -> outcomes.containsKey(missing));
        assertEquals(RequestErrors.HTTP_ERROR_CODE.name(), outcomes.get(missing));
        assertEquals(10, partial.length()); // the error page is not appended
    }

    @Test
    public void manifestsListEveryPlaylistAndSegment() throws Exception {
        ManifestParser hls = new ManifestParser("http://127.0.0.1:18080/streams/m/master.m3u8");
        assertTrue(hls.parse(("#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"cc\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=1000\nv.m3u8\n").getBytes()));
        assertEquals(1, hls.playlists.size());
        assertEquals("http://127.0.0.1:18080/streams/m/v.m3u8", hls.playlists.get(0).url);

        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" profiles=\"urn:mpeg:dash:profile:isoff-live:2011\""
                + " mediaPresentationDuration=\"PT8.5S\"><Period><AdaptationSet><Representation id=\"v\" bandwidth=\"1000\""
                + " codecs=\"avc1\"><SegmentTemplate initialization=\"init.mp4\" media=\"s$Number$.m4s\" timescale=\"1\""
                + " duration=\"2\"/></Representation></AdaptationSet></Period></MPD>";
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        DashManifestParser parser = new DashManifestParser("http://127.0.0.1:18080/dash/m.mpd");
        factory.newSAXParser().parse(new ByteArrayInputStream(mpd.getBytes()), parser);
        ArrayList<HSSDownloadSegment> segments = parser.playlists.get(0).segments;
        assertEquals(6, segments.size()); // the initialization and five of two seconds
        assertEquals("s1.m4s", segments.get(1).originalUri);
        assertEquals("s5.m4s", segments.get(5).originalUri);
    }

    @Test
    public void theClockFollowsTheServersDate() {
        long before = now();
        HSSClockManager.getInstance().setServerDate("Sun, 06 Nov 1994 08:49:37 GMT");
        assertEquals(784111777000L, HSSClockManager.getInstance().getCurrentTime(), 5000);
        HSSClockManager.getInstance().setServerDate("yesterday");
        assertEquals(784111777000L, HSSClockManager.getInstance().getCurrentTime(), 5000);
        HSSClockManager.getInstance().setServerDate(DateUtils.formatDate(new Date(before)));
    }

    @Test
    public void statsLinesStayStoredWhileTheirServiceCannotBeReached() throws Exception {
        Map<String, String> line = new HashMap<>();
        line.put("e", "hsssdk");
        line.put("m", "test-line");
        StatsLogger.getInstance().logEvent(1, line);
        // Posted to the stats host's default port, where nothing listens on this machine.
        Host.runUntil(() -> outcomes.containsValue(RequestErrors.IO_ERROR.name()));
        Field context = StatsLogger.class.getDeclaredField("context");
        context.setAccessible(true);
        File saved = new File(((android.content.Context) context.get(StatsLogger.getInstance())).getFilesDir(), "hss_logs");
        assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("m=test-line"));
    }

    /** The SDK's time. */
    private static long now() {
        return HSSClockManager.getInstance().getCurrentTime();
    }

    /** A stored, paused download with a file in its folder. */
    private static HSSDownload download(long id, int protection, HSSDownloadRights rights) throws Exception {
        HSSDownload download = new HSSDownload();
        download.setId(id);
        download.setState(HSSDownloadState.PAUSED);
        download.setRights(rights);
        Field type = HSSDownload.class.getDeclaredField("mProtectionType");
        type.setAccessible(true);
        type.setInt(download, protection);
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads/" + id);
        folder.mkdirs();
        Files.write(new File(folder, "main.ismv").toPath(), new byte[] { 1, 2, 3 });
        download.setDownloadFolder(folder.getPath());
        return download;
    }

    /** Stores the downloads as the manager saves them, and has it load them as it does at start. */
    private static HSSDownloadManager load(HSSDownload... downloads) throws Exception {
        HashMap<Long, HSSDownload> byId = new HashMap<>();
        for (HSSDownload download : downloads)
            byId.put(download.getId(), download);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(byId);
            out.writeLong(0);
        }
        assertTrue(CryptoManager.getInstance().writeFile(bytes.toByteArray(), "hss_downloads_file"));
        HSSDownloadManager manager = HSSDownloadManager.getInstance();
        manager.handler.sendEmptyMessage(102);
        CountDownLatch loaded = new CountDownLatch(1);
        manager.handler.post(loaded::countDown);
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        return manager;
    }
}
