/*
 * Turns each incoming Firebase data message into a system notification. The title, message and
 * id_notificacion entries of the data map supply its title, text and id, and each falls back to a
 * default when absent. Tapping it opens the phone or tablet main activity, chosen by the
 * portrait_only boolean resource, with the id passed as the id_notification extra. The same choice
 * also sets a SessionStore flag: off for phones, on for tablets.
 */
package com.raltavo.beinsports.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.view.activity.MainActivityTablet_;
import com.raltavo.beinsports.view.activity.MainActivity_;

import unnamed.SessionStore;

public class FireBaseMsgService extends FirebaseMessagingService {

    @Override
    public final void onMessageReceived(RemoteMessage message) {

        String title = "";
        if (message.getData().get("title") != null)
            title = message.getData().get("title");

        String body = "";
        if (message.getData().get("message") != null)
            body = message.getData().get("message");

        // Without an id the value stays -1, which is also the notification id and the
        // PendingIntent request code, so such pushes share one slot and each one replaces the
        // last. A present value must parse as an int, or Integer.valueOf throws.
        int id_notif = -1;
        if (message.getData().get("id_notificacion") != null)
            id_notif = Integer.valueOf(message.getData().get("id_notificacion"));

        message.getData().toString();

        Intent intent;

        if (getResources().getBoolean(R.bool.portrait_only)) {
            intent = new Intent(this, MainActivity_.class);
            SessionStore.setYouboraEnabled(false);
        } else {
            intent = new Intent(this, MainActivityTablet_.class);
            SessionStore.setYouboraEnabled(true);
        }

        intent.putExtra("id_notification", id_notif);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_ONE_SHOT lets this PendingIntent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id_notif, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // setDefaults(0) leaves sound, vibration and lights to the explicit settings here. The
        // vibration pattern alternates 500 ms off and 500 ms on, starting with a wait.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_push_icon)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setVibrate(new long[]{500, 500, 500, 500, 500})
                .setLights(getResources().getColor(R.color.notification_color), 1, 1)
                .setSound(defaultSoundUri)
                .setDefaults(0)
                .setColor(getResources().getColor(R.color.notification_color))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(id_notif, notificationBuilder.build());
    }
}
