/*
 * Fetches the channel list on a worker thread and replies through SendMessage. When the list has
 * entries, the reply has what = 1 and the ChannelList as obj. When the call returns null or an
 * empty list, the reply has what = 0 (METHOD_GET_CHANNELS) and no object.
 */
package com.raltavo.beinsports.services;

import android.content.Intent;

import com.raltavo.beinsports.api.RequestWebService;
import com.raltavo.beinsports.model.ChannelList;

import unnamed.SessionStore;

public class ChannelService extends BaseService
{

    /**
     * This hides BaseService.PARAM_METHOD but has the same "METHOD" key, so intents built with
     * either constant reach this switch.
     */
    public static final String  PARAM_METHOD         = "METHOD";
    public static final int     METHOD_GET_CHANNELS  = 0;

    private RequestWebService   ws  = new RequestWebService();

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        switch(intent.getIntExtra(PARAM_METHOD, -1)) {
            case METHOD_GET_CHANNELS:
                ChannelList channelList  = ws.getAllChannels();
                if (channelList == null || channelList.size()<=0){
                    SendMessage(METHOD_GET_CHANNELS, null);
                } else {
                    SendMessage(1, channelList );
                }
                break;
        }
    }

}
