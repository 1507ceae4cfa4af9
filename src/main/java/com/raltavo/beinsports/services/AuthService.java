/*
 * Runs Auth requests on the IntentService worker thread inherited through BaseService, one intent
 * at a time. The METHOD extra selects either a login with the EMAIL and PASSWORD extras or a
 * session check, and each calls RequestWebService synchronously. Both paths reply through
 * SendMessage with what set to 1 (METHOD_CHECK_SESSION) on success and 0 (METHOD_LOGIN) on
 * failure, never attaching an object.
 */
package com.raltavo.beinsports.services;

import android.content.Intent;

import com.raltavo.beinsports.api.RequestWebService;

import unnamed.SessionStore;

public class AuthService extends BaseService
{
    private String email, password;

    public static final String  PARAM_EMAIL     = "EMAIL";
    public static final String  PARAM_PASSWORD  = "PASSWORD";
    public static final int     METHOD_LOGIN            = 0;
    public static final int     METHOD_CHECK_SESSION    = 1;

    private RequestWebService ws = new RequestWebService();

    @Override
    protected void onHandleIntent(Intent intent) {
        // This must run first, because it creates the Message and reads the reply Messenger that
        // SendMessage uses; without a Messenger extra, no reply is sent.
        super.onHandleIntent(intent);

        // A missing or unknown METHOD extra reads as -1 and matches no case, so the intent ends
        // with no reply.
        switch(intent.getIntExtra(PARAM_METHOD, -1)) {
            case METHOD_LOGIN:
                this.email          = intent.getStringExtra(PARAM_EMAIL);
                this.password       = intent.getStringExtra(PARAM_PASSWORD);
                boolean result      = ws.login(this.email, this.password);
                if (result) {
                    SendMessage(METHOD_CHECK_SESSION, null);
                } else {
                    SendMessage(METHOD_LOGIN, null);
                }
                break;
            case METHOD_CHECK_SESSION:
                boolean check = ws.check_session();
                if(check) {
                    SendMessage(METHOD_CHECK_SESSION, null);
                } else {
                    SendMessage(METHOD_LOGIN, null);
                }
                break;
        }
    }
}
