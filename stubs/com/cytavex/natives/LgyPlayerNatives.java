/*
 * Stand-in for the natives of the SDK's player (liblgyplayer and liblgysplayer), which cannot load
 * on a JVM: a Robolectric shadow, named in robolectric.properties. It decodes nothing. It opens a
 * stream, reading its HLS playlist for the audio and subtitle tracks it names and, for a stream
 * with an end, its duration; it starts, pauses, stops, seeks, reports its position and its tracks,
 * and selects them.
 */
package com.cytavex.natives;

import android.content.Context;

import com.cytavex.player.LgyPlayer;
import com.cytavex.player.LgyTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = LgyPlayer.class, isInAndroidSdk = false)
public class LgyPlayerNatives {

    /** One player of the native side. */
    static final class Player {
        String url;
        boolean live = true;
        long duration;
        long position;
        long playingSince = -1;
        final List<LgyTrack> tracks = new ArrayList<>();
        final Map<Integer, Integer> selected = new HashMap<>();

        long position() {
            return playingSince < 0 ? position : position + System.currentTimeMillis() - playingSince;
        }
    }

    private static final Map<Integer, Player> players = new HashMap<>();
    private static int nextContext = 1;

    static synchronized int newPlayer() {
        players.put(nextContext, new Player());
        return nextContext++;
    }

    static synchronized void release(int context) {
        players.remove(context);
    }

    private static synchronized Player player(int context) {
        return players.get(context);
    }

    @Implementation
    protected static int initializePlayer(LgyPlayer player, Context context, int rate, int minBufferSize, int outputLatency) {
        return newPlayer();
    }

    @Implementation
    protected static void uninit(int context) {
        release(context);
    }

    private static final Pattern MEDIA = Pattern.compile("#EXT-X-MEDIA:.*TYPE=(AUDIO|SUBTITLES).*LANGUAGE=\"([^\"]*)\".*");

    /** Opens the stream: 0 when its playlist can be read, -1 otherwise. */
    @Implementation
    protected static int open(int context, String path, boolean seekable) {
        Player player = player(context);
        try (InputStream in = new URL(path).openStream()) {
            String playlist = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            player.url = path;
            player.tracks.clear();
            player.tracks.add(new LgyTrack(LgyTrack.TrackType.TYPE_VIDEO, 0));
            int audio = 0;
            int subtitles = 0;
            for (String line : playlist.split("\r?\n")) {
                Matcher media = MEDIA.matcher(line);
                if (media.matches()) {
                    boolean isAudio = media.group(1).equals("AUDIO");
                    LgyTrack track = new LgyTrack(isAudio ? LgyTrack.TrackType.TYPE_AUDIO : LgyTrack.TrackType.TYPE_SUBTITLE,
                            isAudio ? audio++ : subtitles++);
                    Method addMetadata = LgyTrack.class.getDeclaredMethod("addMetadata", String.class, String.class);
                    addMetadata.setAccessible(true);
                    addMetadata.invoke(track, "language", media.group(2));
                    player.tracks.add(track);
                } else if (line.startsWith("#EXTINF:")) {
                    player.duration += (long) (Double.parseDouble(line.substring(8, line.indexOf(','))) * 1000);
                } else if (line.equals("#EXT-X-ENDLIST")) {
                    player.live = false;
                }
            }
            if (player.live)
                player.duration = 0;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    @Implementation
    protected static int start(int context) {
        Player player = player(context);
        if (player.url == null)
            return -1;
        if (player.playingSince < 0)
            player.playingSince = System.currentTimeMillis();
        return 0;
    }

    @Implementation
    protected static int pause(int context) {
        Player player = player(context);
        player.position = player.position();
        player.playingSince = -1;
        return 0;
    }

    @Implementation
    protected static int stop(int context) {
        Player player = player(context);
        player.position = 0;
        player.playingSince = -1;
        return 0;
    }

    @Implementation
    protected static boolean isPlaying(int context) {
        return player(context).playingSince >= 0;
    }

    @Implementation
    protected static boolean isLive(int context) {
        return player(context).live;
    }

    @Implementation
    protected static long getPosition(int context) {
        return player(context).position();
    }

    @Implementation
    protected static long getDuration(int context) {
        return player(context).duration;
    }

    @Implementation
    protected static int setPosition(int context, long ms) {
        Player player = player(context);
        player.position = ms;
        if (player.playingSince >= 0)
            player.playingSince = System.currentTimeMillis();
        return 0;
    }

    @Implementation
    protected static LgyTrack[] getTracks(int context) {
        return player(context).tracks.toArray(new LgyTrack[0]);
    }

    @Implementation
    protected static boolean selectTrack(int context, int type, int index) {
        Player player = player(context);
        for (LgyTrack track : player.tracks) {
            if (track.getType().ordinal() == type && track.getIndex() == index) {
                player.selected.put(type, index);
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected static int getSelectedTrack(int context, int type) {
        Integer index = player(context).selected.get(type);
        return index == null ? -1 : index;
    }

    @Implementation
    protected static String get_client_name() {
        return "beinsports";
    }
}
