/*
 * Loads either the broadcast ProductList or the live StreamList, chosen by the METHOD extra. A
 * non-empty list is sent with what = 1 as obj; a null or empty result sends what = 0 with no
 * object.
 */
package com.raltavo.beinsports.services;

import android.content.Intent;

import com.raltavo.beinsports.api.RequestWebService;
import com.raltavo.beinsports.model.ProductList;
import com.raltavo.beinsports.model.StreamList;

import unnamed.SessionStore;

public class ScheduleService extends BaseService
{

    public static final int     METHOD_GET_BROADCASTS        = 1;
    public static final int     METHOD_LIVE_STREAMS          = 2;

    private RequestWebService   ws  = new RequestWebService();

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // An intent without METHOD reads as -1 and falls through both cases, sending no reply.
        switch(intent.getIntExtra(PARAM_METHOD, -1)) {

            case METHOD_GET_BROADCASTS:
                ProductList allProducts   = ws.getBroadCasts();
                if (allProducts == null || allProducts.size()<=0){
                    SendMessage(0, null);
                } else {
                    SendMessage(METHOD_GET_BROADCASTS, allProducts);
                }
                break;

            case METHOD_LIVE_STREAMS:
                StreamList liveStreams   = ws.getLiveStreams();
                if (liveStreams==null || liveStreams.size()<=0){
                    SendMessage(0, null);
                } else {
                    // Live streams also reply with METHOD_GET_BROADCASTS, whose value 1 serves as
                    // the success code, so only the obj's type shows which list came back.
                    SendMessage(METHOD_GET_BROADCASTS, liveStreams);
                }
                break;
        }
    }

}
