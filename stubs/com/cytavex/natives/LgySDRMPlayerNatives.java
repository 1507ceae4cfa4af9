/*
 * Stand-in for the natives of the SDK's secure player (liblgysplayer), which cannot load on a JVM:
 * a Robolectric shadow, named in robolectric.properties. Its players are those of the
 * LgyPlayerNatives stand-in; it decrypts nothing.
 */
package com.cytavex.natives;

import android.content.Context;

import com.cytavex.player.LgyPlayer;
import com.cytavex.splayer.LgySDRMPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LgySDRMPlayer.class, isInAndroidSdk = false)
public class LgySDRMPlayerNatives {

    @Implementation
    protected static int initializePlayer(LgyPlayer player, Context context, String gencode, byte[] extra, int earlyFeed,
                                          int bufferLength, int runLength) {
        return LgyPlayerNatives.newPlayer();
    }

    @Implementation
    protected static int uninitializePlayer(int playerContext, int sdrmContext) {
        LgyPlayerNatives.release(playerContext);
        return 0;
    }
}
