/*
 * Starts ScheduleService for either the guide's broadcasts or the live streams and forwards the
 * result to the caller through the DAO queue. Both requests go through start, which differs only
 * in the method code; a service reply with what 1 becomes the request's OK constant and any other
 * its KO constant.
 */
package com.raltavo.beinsports.dao;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import com.raltavo.beinsports.services.BaseService;
import com.raltavo.beinsports.services.ScheduleService;

import java.util.LinkedList;

/**
 * The guide's broadcasts (24 with the ProductList / 25) and the live streams (26 with the
 * StreamList / 27, the free pair: the screen reads only obj).
 */
public class ScheduleDao extends DAO {

    public static final int BROADCASTS_OK = 24;
    public static final int BROADCASTS_KO = 25;
    public static final int LIVE_STREAMS_OK = 26;
    public static final int LIVE_STREAMS_KO = 27;

    private static ScheduleDao singleton;

    public static ScheduleDao getInstance() {
        if (singleton == null)
            singleton = new ScheduleDao();
        return singleton;
    }

    private ScheduleDao() {
        parents = new LinkedList<>();
    }

    public void getBroadcasts(Messenger m, Context c) {
        start(c, ScheduleService.METHOD_GET_BROADCASTS, replyTo(m, BROADCASTS_OK, BROADCASTS_KO));
    }

    public void getLiveStreams(Messenger m, Context c) {
        start(c, ScheduleService.METHOD_LIVE_STREAMS, replyTo(m, LIVE_STREAMS_OK, LIVE_STREAMS_KO));
    }

    /**
     * The caller is already queued when this runs, since replyTo is evaluated as the argument that
     * produces reply.
     */
    private void start(Context c, int method, Messenger reply) {
        Intent intent = new Intent(c, ScheduleService.class);
        intent.putExtra(BaseService.PARAM_METHOD, method);
        intent.putExtra(BaseService.PARAM_MESSENGER_SERVICE, reply);
        c.startService(intent);
    }
}
