/*
 * Starts AuthService or VersionService for login, the session check and the version check, and
 * routes each service reply to the caller's Messenger as one of the six what codes. Every call
 * registers the caller through replyTo before startService, so the queue in DAO stays in the order
 * the requests were sent. One lazily made instance holds that queue for all callers.
 */
package com.raltavo.beinsports.dao;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import com.raltavo.beinsports.services.AuthService;
import com.raltavo.beinsports.services.BaseService;
import com.raltavo.beinsports.services.VersionService;

import java.util.LinkedList;

/**
 * Login (12 ok / 13 ko), session check (10 / 11) and version check (18 up to date / 19 outdated).
 */
public class AuthDao extends DAO {

    public static final int CHECK_SESSION_OK = 10;
    public static final int CHECK_SESSION_KO = 11;
    public static final int LOGIN_OK = 12;
    public static final int LOGIN_KO = 13;
    public static final int VERSION_OK = 18;
    public static final int VERSION_KO = 19;

    private static AuthDao singleton;

    public static AuthDao getInstance() {
        if (singleton == null)
            singleton = new AuthDao();
        return singleton;
    }

    /**
     * The waiting queue starts empty; each request appends its caller to it in replyTo.
     */
    private AuthDao() {
        parents = new LinkedList<>();
    }

    public void login(Messenger m, Context c, String email, String password) {
        Intent intent = new Intent(c, AuthService.class);
        intent.putExtra(BaseService.PARAM_METHOD, AuthService.METHOD_LOGIN);
        // replyTo queues m and returns a new Messenger for the service; a service reply with what
        // 1 reaches m as LOGIN_OK (12), any other as LOGIN_KO (13).
        intent.putExtra(BaseService.PARAM_MESSENGER_SERVICE, replyTo(m, LOGIN_OK, LOGIN_KO));
        intent.putExtra(AuthService.PARAM_EMAIL, email);
        intent.putExtra(AuthService.PARAM_PASSWORD, password);
        c.startService(intent);
    }

    public void checkSession(Messenger m, Context c) {
        Intent intent = new Intent(c, AuthService.class);
        intent.putExtra(BaseService.PARAM_METHOD, AuthService.METHOD_CHECK_SESSION);
        intent.putExtra(BaseService.PARAM_MESSENGER_SERVICE, replyTo(m, CHECK_SESSION_OK, CHECK_SESSION_KO));
        c.startService(intent);
    }

    public void checkVersion(Messenger m, Context c) {
        Intent intent = new Intent(c, VersionService.class);
        intent.putExtra(BaseService.PARAM_METHOD, VersionService.METHOD_CHECK_VERSION);
        intent.putExtra(BaseService.PARAM_MESSENGER_SERVICE, replyTo(m, VERSION_OK, VERSION_KO));
        c.startService(intent);
    }
}
