/*
 * Supplies the reply plumbing the singleton DAOs share: replyTo registers a caller and builds a
 * Handler-backed Messenger for the service, and sendMessageToParent takes the oldest caller and
 * forwards the translated reply to it.
 */
package com.raltavo.beinsports.dao;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.util.LinkedList;

/**
 * Base of the singletons that start an IntentService and hand its reply back to the screen. Each
 * request appends the screen's Messenger to parents; the services handle their intents in order,
 * so each reply goes to the oldest waiting Messenger.
 */
public class DAO {

    /**
     * FIFO of callers waiting for a reply; it starts null here, so each subclass must create it in
     * its constructor before replyTo runs.
     */
    protected LinkedList<Messenger> parents;
    protected Handler handler;
    protected Messenger messenger;

    protected void sendMessageToParent(int what, Object obj) {
        // poll removes the head and gives null on an empty queue, so a reply with no waiting
        // caller is dropped.
        Messenger parent = parents.poll();
        if (parent == null)
            return;
        // Only what is translated; the service's obj goes to the caller unchanged.
        Message message = Message.obtain(null, what, obj);
        try {
            parent.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds this request's reply handler on the caller's Looper: a service reply of 1 goes to
     * the screen as ok, any other as ko.
     */
    protected Messenger replyTo(Messenger m, final int ok, final int ko) {
        parents.add(m);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                sendMessageToParent(msg.what == 1 ? ok : ko, msg.obj);
            }
        };
        messenger = new Messenger(handler);
        return messenger;
    }
}
