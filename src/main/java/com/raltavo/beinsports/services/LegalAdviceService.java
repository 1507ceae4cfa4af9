/*
 * Fetches the Legal object and sends only its text: what = 1 with the string as obj, or what = 0
 * with no object.
 */
package com.raltavo.beinsports.services;

import android.content.Intent;

import com.raltavo.beinsports.api.RequestWebService;
import com.raltavo.beinsports.model.Legal;

import unnamed.SessionStore;

public class LegalAdviceService extends BaseService {

    public static final int         METHOD_GET_LEGAL_ADVICE = 1;

    private RequestWebService       ws = new RequestWebService();

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        Legal   legal;

        switch(intent.getIntExtra(PARAM_METHOD, -1)) {
            case METHOD_GET_LEGAL_ADVICE:
                legal  = ws.get_legal_advice();
                // A null Legal, a null text and an empty text all count as failure; the null
                // checks come first, so equals never runs on null.
                if (legal==null || legal.getLegal() == null || legal.getLegal().equals("")){
                    SendMessage(0, null);
                } else {
                    SendMessage(METHOD_GET_LEGAL_ADVICE, legal.getLegal());
                }
                break;
        }
    }

}
