package com.raltavo.beinsports.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;

import unnamed.SessionStore;

/**
 * Base for the request services. IntentService handles intents one at a time on a worker thread,
 * and each reply goes to the Messenger passed in the intent.
 */
public class BaseService extends IntentService
{
    public static final String 	PARAM_METHOD 				= "METHOD";
    public static final String 	PARAM_MESSENGER_SERVICE     = "MESSENGER_SERVICE";

    private final static String SERVICE_NAME 				= "BaseService";

    protected Messenger messenger = null;
    protected Message   message   = null;

    /**
     * <p><strong>Class Constructor</strong></p>
     * <p>Class Constructor</p>
     *
     */

    public BaseService() {
        // IntentService uses this name for its worker thread.
        super(SERVICE_NAME);
    }

    /**
     * <p><strong>onHandleIntent.</strong></p>
     * <p>Prepares the reply message and reads the reply messenger from the intent</p>
     *
     * @param intent type Intent
     *
     */

    @Override
    protected void onHandleIntent(Intent intent) {
        // A fresh Message is made per intent because a sent Message cannot be sent again.
        // Subclasses must call super first so both fields are set before SendMessage runs.
        message     = new Message();
        // If this extra is missing, messenger stays null and every reply for the intent is
        // dropped.
        messenger   = intent.getParcelableExtra(PARAM_MESSENGER_SERVICE);
    }

    /**
     * <p><strong>SendMessage.</strong></p>
     *
     * <p>Sends the result of a given method to the reply messenger</p>
     *
     * @param code 		:	int		-> result code (1 on success, 0 on failure)
     * @param results 	: 	Object	-> it may contain extra data, depending on the type of code
     *
     */

    protected void SendMessage(int code, Object results) {
        // In every subclass, what is 1 on success and 0 on failure, whatever constant name is
        // passed.
        try {
            if (messenger!=null) {
                message.what 	= code;
                if ( results != null )
                {
                    // obj stays unset when results is null. If the messenger leads to another
                    // process, obj must be Parcelable.
                    message.obj =   results;
                }
                // Errors such as a dead receiver are caught below, and that reply is lost.
                messenger.send(message);
            }
        }
        catch (Exception e ) {
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
