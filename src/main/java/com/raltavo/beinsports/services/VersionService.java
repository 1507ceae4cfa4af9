/*
 * Runs the version check on a worker thread. It replies with what = 1 when
 * RequestWebService.check_version() returns true and what = 0 otherwise, never attaching an
 * object.
 */
package com.raltavo.beinsports.services;

import android.content.Intent;

import com.raltavo.beinsports.api.RequestWebService;

import unnamed.SessionStore;

public class VersionService extends BaseService {

    public static final int     METHOD_CHECK_VERSION = 1;

    private RequestWebService   ws = new RequestWebService();

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        // A missing METHOD extra defaults to -1, matches no case, and gets no reply.
        switch(intent.getIntExtra(PARAM_METHOD, -1)) {
            case METHOD_CHECK_VERSION:
                boolean result      =  ws.check_version();
                if (result) {
                    SendMessage(METHOD_CHECK_VERSION, null);
                } else {
                    SendMessage(0, null);
                }
                break;
        }
    }

}
