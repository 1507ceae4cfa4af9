/*
 * Stand-in for Firebase, which is not served in the form the app calls: it keeps what it is given
 * in memory and sends nothing anywhere.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
