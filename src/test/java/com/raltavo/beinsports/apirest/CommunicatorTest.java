/*
 * Tests Communicator's REST calls against ApiServer through the event bus. Each call's answer
 * arrives as an event, which this object receives because setUp registers it on BusProvider's bus;
 * the event is added to events. next runs Host until an event is there and takes the oldest one,
 * so answers are matched to calls in the order the calls were made. Failed answers are checked
 * through the error code and authorized flag kept in SessionStore.
 */
package com.raltavo.beinsports.apirest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.raltavo.beinsports.Host;
import com.raltavo.beinsports.apirest.response.SubscribePushEvent;
import com.raltavo.beinsports.apirest.response.TeamsEvent;
import com.raltavo.beinsports.apirest.response.VodServiceEvent;
import com.raltavo.beinsports.apirest.response.VodsCategoriesEvent;
import com.raltavo.beinsports.apirest.response.VodsEvent;
import com.raltavo.beinsports.apirest.response.VodsTabletCategoriesEvent;
import com.raltavo.beinsports.model.Team;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import standin.ApiServer;
import unnamed.AppUtils;
import unnamed.SessionStore;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {

    private final List<Object> events = new ArrayList<>();
    private final Communicator communicator = new Communicator();

    @Subscribe
    public void on(VodsCategoriesEvent e) { events.add(e); }

    @Subscribe
    public void on(VodsTabletCategoriesEvent e) { events.add(e); }

    @Subscribe
    public void on(VodsEvent e) { events.add(e); }

    @Subscribe
    public void on(VodServiceEvent e) { events.add(e); }

    @Subscribe
    public void on(TeamsEvent e) { events.add(e); }

    @Subscribe
    public void on(SubscribePushEvent e) { events.add(e); }

    @Before
    public void setUp() throws Exception {
        ApiServer.start();
        // Registering lets the bus find the @Subscribe methods on this object. tearDown
        // unregisters it before stopping the server, so the bus stops delivering to a finished
        // test.
        BusProvider.getInstance().register(this);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(this);
        ApiServer.stop();
    }

    @SuppressWarnings("unchecked")
    private <T> T next(Class<T> type) throws Exception {
        Host.runUntil(() -> !events.isEmpty());
        // The cast is unchecked, so an event of an unexpected type fails with ClassCastException
        // only where the caller uses it; this also shows up answers that arrive out of order.
        return (T) events.remove(0);
    }

    @Test
    public void vodCategoriesVideosAndManifest() throws Exception {
        communicator.getVodCategories();
        assertEquals("LaLiga", next(VodsCategoriesEvent.class).getVodCategoriesResponse().get(0).getSubcategories().get(0).getName());

        communicator.getVodTabletCategories();
        assertEquals(2, next(VodsTabletCategoriesEvent.class).getVodsTabletCategoriesResponses().get(0).getSubcategories().get(0).getVideos().size());

        communicator.getVods(1, 11);
        assertEquals("Norte 2 - 1 Sur", next(VodsEvent.class).getVodsResponse().getVideos().get(0).getTitle());
        communicator.getVods(1, 11, 14);
        assertEquals("Sur 1 - 3 Este", next(VodsEvent.class).getVodsResponse().getVideos().get(0).getTitle());

        // The VOD service calls need a session token, so one is fetched straight from the server
        // and stored in SessionStore first.
        SessionStore.setToken(login());
        communicator.getVodService("vod-101", SessionStore.getToken());
        assertEquals("http://127.0.0.1:18080/streams/vod-101/playlist.m3u8",
                next(VodServiceEvent.class).getVodServiceResponse().getMessage().getSuccess().getManifest());
        communicator.getVodService("vod-999", SessionStore.getToken());
        // An unknown video still sends an event, but its response is null and the HTTP status is
        // kept in SessionStore's error.
        assertNull(next(VodServiceEvent.class).getVodServiceResponse());
        assertEquals(404, SessionStore.getError().getCode());
    }

    @Test
    public void aFailedAnswerStoresTheErrorAndClearsTheAuthorizedFlag() throws Exception {
        // The flag is set to 1 first so the test can see the failed answer for the unknown token
        // reset it to 0.
        SessionStore.setAuthorized(1);
        communicator.getVodService("vod-101", "no-session");
        assertNull(next(VodServiceEvent.class).getVodServiceResponse());
        assertEquals(401, SessionStore.getError().getCode());
        assertEquals(0, SessionStore.getAuthorized());
    }

    @Test
    public void subscriptionsComeBackWithTheTeams() throws Exception {
        communicator.pushSubscribe("push-token", "2,3");
        assertEquals("ok", next(SubscribePushEvent.class).getSubscribePushResponse().getStatus());

        communicator.getTeams("push-token");
        // The teams come back marked by the subscription just sent with the same push token: the
        // first team is not subscribed and the second is.
        List<Team> laliga = next(TeamsEvent.class).getTeamsResponse().getData().getCompetitions().get(0).getEquipos();
        assertFalse(laliga.get(0).isSuscrito());
        assertTrue(laliga.get(1).isSuscrito());
    }

    /** Logs in on the stand-in server and gives the session token. */
    private static String login() throws Exception {
        // The password is sent as AppUtils.md5 of it, as the app sends it.
        InputStream in = new URL("http://127.0.0.1:18080/auth/login?email=ana@example.com&password="
                + AppUtils.md5("ana-pass-1") + "&deviceId=d1").openStream();
        // The \A delimiter matches only at the start of the input, so next returns the whole body
        // as one token; an empty body would throw instead.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        // The token sits under message, then success, then token; if any level is missing, the
        // chain fails with an exception.
        return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("message").getAsJsonObject("success").get("token").getAsString();
    }
}
