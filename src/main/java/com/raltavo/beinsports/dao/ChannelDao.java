/*
 * Starts ChannelService to fetch the channels and answers the caller's Messenger with CHANNELS_OK
 * (22) when the service replies with what 1, CHANNELS_KO (23) otherwise. One lazily made instance
 * holds the queue of callers.
 */
package com.raltavo.beinsports.dao;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import com.raltavo.beinsports.services.BaseService;
import com.raltavo.beinsports.services.ChannelService;

import java.util.LinkedList;

/**
 * The channel list: 22 with the ChannelList, 23 on failure.
 */
public class ChannelDao extends DAO {

    public static final int CHANNELS_OK = 22;
    public static final int CHANNELS_KO = 23;

    private static ChannelDao singleton;

    public static ChannelDao getInstance() {
        if (singleton == null)
            singleton = new ChannelDao();
        return singleton;
    }

    private ChannelDao() {
        parents = new LinkedList<>();
    }

    public void loadChannels(Messenger m, Context c) {
        Intent intent = new Intent(c, ChannelService.class);
        intent.putExtra(BaseService.PARAM_METHOD, ChannelService.METHOD_GET_CHANNELS);
        // replyTo queues m here, before startService runs, so m is already waiting when the reply
        // comes.
        intent.putExtra(BaseService.PARAM_MESSENGER_SERVICE, replyTo(m, CHANNELS_OK, CHANNELS_KO));
        c.startService(intent);
    }
}
