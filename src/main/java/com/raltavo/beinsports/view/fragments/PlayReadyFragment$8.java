package com.raltavo.beinsports.view.fragments;

import android.os.Handler;
import android.os.Message;

import com.raltavo.beinsports.analytics.model.YouboraData;

import unnamed.SessionStore;

/**
 * Receives Youbora configuration for the player. Message 61 stores it in
 * AnalyticsPlayer.youboraData, which startPlayer and the analytics calls read.
 */
final class PlayReadyFragment$8 extends Handler {
    final PlayReadyFragment fragment;

    PlayReadyFragment$8(PlayReadyFragment fragment) {
        super();
        this.fragment = fragment;
    }

    public void handleMessage(Message msg) {
        try {
            // A null message or any other code is ignored.
            if(msg == null) {
                return;
            }

            switch(msg.what) {
                case 61: {
                	AnalyticsPlayer.youboraData = (YouboraData)msg.obj;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch(Exception e) {
            new StringBuilder().append(SessionStore.ERROR_TAG).append(" youhandler");
        }
    }
}
