/*
 * Stand-in for Google Cast and its companion library, not served in the form the app calls: one
 * plain device that connects when its route button is chosen and keeps the media it is given.
 */
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;
import android.support.v7.app.MediaRouteButton;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.List;

public final class VideoCastManager {

    private static VideoCastManager instance;

    /** The activity that controls what plays on the device. */
    public Class<?> D = Activity.class;

    private final List<VideoCastConsumerImpl> consumers = new ArrayList<>();
    private boolean connected;
    /** What the device plays: nothing, until media is loaded. */
    private MediaInfo media = nothing();

    public static synchronized VideoCastManager a(Activity activity) {
        if (instance == null)
            instance = new VideoCastManager();
        return instance;
    }

    public static VideoCastManager x() {
        return instance;
    }

    /** Choosing the route button connects to the device, or disconnects when connected. */
    public void a(MediaRouteButton button) {
        // A click connects or disconnects at once, whereas the library's route button opens a
        // dialog to choose or control a route.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (connected)
                    q();
                else
                    connect();
            }
        });
    }

    private static MediaInfo nothing() {
        return new MediaInfo.Builder("").a(new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC)).a();
    }

    private void connect() {
        connected = true;
        for (VideoCastConsumerImpl consumer : new ArrayList<>(consumers))
            consumer.d();
    }

    /** Disconnects from the device, which forgets its media. */
    public void q() {
        if (!connected)
            return;
        connected = false;
        media = nothing();
        for (VideoCastConsumerImpl consumer : new ArrayList<>(consumers))
            consumer.b();
    }

    public void a(VideoCastConsumerImpl consumer) {
        consumers.add(consumer);
    }

    public void b(VideoCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    public void d() {
    }

    public void e() {
    }

    public boolean a(KeyEvent event, double volumeStep) {
        return false;
    }

    public boolean C() throws TransientNetworkDisconnectionException, NoConnectionException {
        return connected;
    }

    /** The media the device plays. */
    public MediaInfo E() throws TransientNetworkDisconnectionException, NoConnectionException {
        if (!connected)
            throw new NoConnectionException();
        return media;
    }

    /** Loads the media on the device. */
    public void a(Activity activity, MediaInfo info, boolean showController) {
        if (connected)
            media = info;
    }
}
