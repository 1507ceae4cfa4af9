/*
 * Tests the DAO singletons against ApiServer. Each DAO call gets a Messenger whose main-looper
 * handler copies every reply Message into replies, and reply runs Host until one is there and
 * takes the oldest. The DAOs hand their requests to IntentServices that Host runs, so replies come
 * back in the order the calls were made. Results are read from each reply's what and obj, and from
 * what the DAO stored in SessionStore.
 */
package com.raltavo.beinsports.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;

import com.raltavo.beinsports.Host;
import com.raltavo.beinsports.analytics.AnalyticsDao;
import com.raltavo.beinsports.analytics.model.SmartSwitch;
import com.raltavo.beinsports.analytics.model.YouboraData;
import com.raltavo.beinsports.model.ChannelList;
import com.raltavo.beinsports.model.PlayerHls;
import com.raltavo.beinsports.model.PlayerPlayReady;
import com.raltavo.beinsports.model.ProductList;
import com.raltavo.beinsports.model.StreamList;
import com.raltavo.beinsports.model.Version;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.ApiServer;
import unnamed.AppUtils;
import unnamed.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class DaoTest {

    /**
     * Kept from ApiServer.start so tests can change its settings, such as minVersion, and read
     * what it received, such as analytics.
     */
    private ApiServer server;
    private Application app;
    private final List<Message> replies = new ArrayList<>();
    /**
     * The handler is bound to the main looper, so replies are delivered only when Host idles that
     * looper, never during the DAO call itself.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The message is copied because the looper recycles the original once handleMessage
            // returns, which would change its what and obj.
            replies.add(Message.obtain(msg));
        }
    });

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Host.finish runs before the server stops, so the services still waiting can reach it and
        // no request carries over into the next test.
        Host.finish();
        ApiServer.stop();
    }

    private Message reply() throws Exception {
        Host.runUntil(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    private void login(String email, String password) throws Exception {
        // The DAO takes the password already hashed, so callers pass plain text and it is hashed
        // here.
        AuthDao.getInstance().login(messenger, app, email, AppUtils.md5(password));
        // Any what other than AuthDao.LOGIN_OK fails the test here, before a later step relies on
        // the session.
        assertEquals(AuthDao.LOGIN_OK, reply().what);
    }

    @Test
    public void versionCheckStoresTheSettingsAndTellsAnOutdatedApp() throws Exception {
        AuthDao.getInstance().checkVersion(messenger, app);
        // With the server's default minVersion, the check answers 18 and stores the player type,
        // refresh time and push setting in SessionStore.
        assertEquals(18, reply().what);
        assertEquals("playready", SessionStore.getPlayer());
        assertEquals(60, SessionStore.getRefreshTime());
        assertTrue(SessionStore.isPush());

        // Raising minVersion to 2.0 on the same server makes the same call answer 19.
        server.minVersion = 2.0f;
        AuthDao.getInstance().checkVersion(messenger, app);
        assertEquals(19, reply().what);

        // An empty Version is written to a Parcel and read back. setDataPosition(0) rewinds before
        // the read; without it the read would start after the written data. A null app version
        // comes back as null.
        Parcel parcel = Parcel.obtain();
        new Version().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertNull(Version.CREATOR.createFromParcel(parcel).getAppVersion());
    }

    @Test
    public void loginStoresTheSessionAndWrongCredentialsAnswer401() throws Exception {
        login("ana@example.com", "ana-pass-1");
        assertNotNull(SessionStore.getToken());
        assertEquals("ANA-7F3A", SessionStore.getHash());
        assertEquals(1, SessionStore.getAuthorized());

        // The same account with a wrong password answers 13 and leaves 401 as the stored error.
        AuthDao.getInstance().login(messenger, app, "ana@example.com", AppUtils.md5("wrong"));
        assertEquals(13, reply().what);
        assertEquals(401, SessionStore.getError().getCode());
    }

    @Test
    public void sessionCheckPassesUntilAnotherDevicePassesTheLimit() throws Exception {
        login("luis@example.com", "luis-pass-2");
        AuthDao.getInstance().checkSession(messenger, app);
        assertEquals(10, reply().what);

        // A second login for the same account, made straight over HTTP from device "other", makes
        // this device's next session check answer 11. It also stores 403 and clears the authorized
        // flag.
        new URL("http://127.0.0.1:18080/auth/login?email=luis@example.com&password=" + AppUtils.md5("luis-pass-2") + "&deviceId=other")
                .openStream().close();
        AuthDao.getInstance().checkSession(messenger, app);
        assertEquals(11, reply().what);
        assertEquals(403, SessionStore.getError().getCode());
        assertEquals(0, SessionStore.getAuthorized());
    }

    @Test
    public void channelsGuideLiveStreamsAndLegalText() throws Exception {
        login("ana@example.com", "ana-pass-1");
        ChannelDao.getInstance().loadChannels(messenger, app);
        Message channels = reply();
        assertEquals(22, channels.what);
        // The channel reply carries a ChannelList of three, and the first event of the first
        // channel is live.
        assertEquals(3, ((ChannelList) channels.obj).size());
        assertTrue(((ChannelList) channels.obj).get(0).getEvents().get(0).getEmission().isLive());

        ScheduleDao.getInstance().getBroadcasts(messenger, app);
        Message guide = reply();
        assertEquals(24, guide.what);
        assertEquals("ch-1", ((ProductList) guide.obj).get(0).getChannels().get(0).getUuid());

        ScheduleDao.getInstance().getLiveStreams(messenger, app);
        // The live-stream reply is checked only through its obj, a StreamList of two.
        assertEquals(2, ((StreamList) reply().obj).size());

        LegalAdviceDao.getInstance().getLegalAdvice(messenger, app);
        Message legal = reply();
        assertEquals(20, legal.what);
        // The legal text arrives as a plain String in obj.
        assertTrue(((String) legal.obj).contains("Aviso legal"));
    }

    @Test
    public void streamUrlsAndThePlayTimeKeptForTheRatingPrompt() throws Exception {
        login("ana@example.com", "ana-pass-1");
        MediaDao.getInstance().getMediaPlayready(messenger, app, "m-ch1");
        Message playready = reply();
        assertEquals(16, playready.what);
        PlayerPlayReady media = (PlayerPlayReady) playready.obj;
        // The reply for m-ch1 carries manifest and licence URLs on ApiServer.
        assertEquals("http://127.0.0.1:18080/streams/m-ch1/playlist.m3u8", media.getManifest());
        assertEquals("http://127.0.0.1:18080/license", media.getLicense());

        MediaDao.getInstance().getMediaHls(messenger, app, "m-ch2");
        Message hls = reply();
        assertEquals(14, hls.what);
        // The custom data of the HLS reply names the requested media.
        assertTrue(((PlayerHls) hls.obj).getCustomData().contains("media=m-ch2"));

        // The test expects hasPastPlayRun to be false before setPlayTime and true once 1.1 seconds
        // have passed after it.
        assertFalse(AppUtils.hasPastPlayRun());
        MediaDao.getInstance().setPlayTime();
        Thread.sleep(1100);
        assertTrue(AppUtils.hasPastPlayRun());
    }

    @Test
    public void mediaWithoutASessionOrNotHeldAnswers17() throws Exception {
        // Both failures answer 17: first an unknown token with 401, then, after a real login, a
        // media id the server does not hold with 404. Only the stored error code tells the two
        // apart.
        SessionStore.setToken("unknown");
        MediaDao.getInstance().getMediaPlayready(messenger, app, "m-ch1");
        assertEquals(17, reply().what);
        assertEquals(401, SessionStore.getError().getCode());

        login("ana@example.com", "ana-pass-1");
        MediaDao.getInstance().getMediaPlayready(messenger, app, "Deportes 1");
        assertEquals(17, reply().what);
        assertEquals(404, SessionStore.getError().getCode());
    }

    @Test
    public void youboraDataNamesTheHostTheEventsReach() throws Exception {
        AnalyticsDao.getInstance().getYouboraData(messenger, app, "3.1.2_Android", "golt");
        Message data = reply();
        assertEquals(61, data.what);
        YouboraData youbora = (YouboraData) data.obj;
        // The analytics reply (61) names the host that the start and pause calls below send to.
        assertEquals("127.0.0.1:18080/youbora", youbora.getH());

        AnalyticsDao.getInstance().getYouboraStart(youbora.getH(), app, youbora.getC(), "m-ch1", "golt", "true", "{}",
                "u-100", "app", "0", "5", "0");
        AnalyticsDao.getInstance().getYouboraPause(youbora.getH(), app, youbora.getC());
        // Start and pause send nothing back to the messenger, so the test waits on ApiServer's
        // analytics record instead. The record's order follows the order of the calls.
        Host.runUntil(() -> server.analytics.size() == 2);
        assertTrue(server.analytics.get(0).startsWith("start?"));
        assertTrue(server.analytics.get(1).startsWith("pause?"));
    }

    @Test
    public void smartSwitchAsksTheBalancerWithItsToken() throws Exception {
        AnalyticsDao.getInstance().getYouboraSmartSwitch(messenger, app, "balance", "golt", "es", "",
                "http://127.0.0.1:18080/streams/m-ch1/playlist.m3u8", "1", "2");
        Message reply = reply();
        // The smart-switch answer comes back as 63; only the type of its obj is checked.
        assertEquals(63, reply.what);
        assertTrue(reply.obj instanceof SmartSwitch);
    }
}
