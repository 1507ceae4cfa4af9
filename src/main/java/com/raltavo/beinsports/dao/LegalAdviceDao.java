/*
 * Starts LegalAdviceService for the legal text and answers the caller's Messenger with LEGAL_OK
 * (20) when the service replies with what 1, LEGAL_KO (21) otherwise, passing the reply's obj
 * through.
 */
package com.raltavo.beinsports.dao;

import android.content.Context;
import android.content.Intent;
import android.os.Messenger;

import com.raltavo.beinsports.services.BaseService;
import com.raltavo.beinsports.services.LegalAdviceService;

import java.util.LinkedList;

/**
 * The legal text: 20 with its HTML, 21 on failure.
 */
public class LegalAdviceDao extends DAO {

    public static final int LEGAL_OK = 20;
    public static final int LEGAL_KO = 21;

    private static LegalAdviceDao singleton;

    public static LegalAdviceDao getInstance() {
        if (singleton == null)
            singleton = new LegalAdviceDao();
        return singleton;
    }

    private LegalAdviceDao() {
        parents = new LinkedList<>();
    }

    public void getLegalAdvice(Messenger m, Context c) {
        Intent intent = new Intent(c, LegalAdviceService.class);
        intent.putExtra(BaseService.PARAM_METHOD, LegalAdviceService.METHOD_GET_LEGAL_ADVICE);
        // replyTo adds m to the waiting queue before startService, which keeps the queue in
        // request order.
        intent.putExtra(BaseService.PARAM_MESSENGER_SERVICE, replyTo(m, LEGAL_OK, LEGAL_KO));
        c.startService(intent);
    }
}
