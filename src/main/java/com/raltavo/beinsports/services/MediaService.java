/*
 * Resolves the identifier in the MEDIA extra into a player description through one of two web
 * calls, chosen by the METHOD extra. A result counts only when its manifest is non-null and
 * non-empty. The reply then carries what = 1 and the PlayerPlayReady or PlayerHls object;
 * otherwise it carries what = 0 and no object.
 */
package com.raltavo.beinsports.services;

import android.content.Intent;

import com.raltavo.beinsports.api.RequestWebService;
import com.raltavo.beinsports.model.PlayerHls;
import com.raltavo.beinsports.model.PlayerPlayReady;

import unnamed.SessionStore;

public class MediaService extends BaseService
{
    public static final int		METHOD_GET_MEDIA_PLAYREADY	= 0;
    public static final int		METHOD_GET_MEDIA_HLS        = 1;
    public static final String  PARAM_MEDIA                 = "MEDIA";

    private RequestWebService   ws  = new RequestWebService();
    /**
     * This field is overwritten on every intent; IntentService handles intents one at a time, so
     * two requests never use it at once.
     */
    private String              media;


    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        switch(intent.getIntExtra(PARAM_METHOD, -1)) {
            case METHOD_GET_MEDIA_PLAYREADY:
                this.media          = intent.getStringExtra(PARAM_MEDIA);
                PlayerPlayReady playerPlayReady  = ws.get_media_playready(this.media);
                if (playerPlayReady==null || playerPlayReady.getManifest() == null || playerPlayReady.getManifest().equals("")){
                    SendMessage(METHOD_GET_MEDIA_PLAYREADY, null);
                } else {
                    // Success reuses METHOD_GET_MEDIA_HLS as the code 1, so what alone does not
                    // show which request answered; only the obj's type does.
                    SendMessage(METHOD_GET_MEDIA_HLS, playerPlayReady);
                }
                break;
            case METHOD_GET_MEDIA_HLS:
                this.media   = intent.getStringExtra(PARAM_MEDIA);
                PlayerHls playerHls   = ws.get_media_hls(this.media);
                if (playerHls==null || playerHls.getManifest() == null || playerHls.getManifest().equals("")){
                    SendMessage(0, null);
                } else {
                    SendMessage(METHOD_GET_MEDIA_HLS, playerHls);
                }
                break;
        }
    }
}
