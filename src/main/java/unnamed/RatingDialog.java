/*
 * Title-less dialog with a transparent background and three buttons: rate the app, rate later, or
 * never rate. The rate and never buttons call SessionStore.hideRatingDialog, while the later
 * button only dismisses. Each button logs its own analytics event with action and label parameters
 * before dismissing the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.raltavo.beinsports.R;

public final class RatingDialog extends Dialog {

    private Activity activity;
    private  FirebaseAnalytics analytics;

    public RatingDialog(Context context) {
        super(context);
        // Window features have to be requested before setContentView adds the content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.customdialog);
        // The context must be an Activity, or this cast throws ClassCastException; the activity
        // starts the store intents and backs the analytics instance.
        this.activity = (Activity)context;

        analytics = FirebaseAnalytics.getInstance(this.activity);

        getWindow().findViewById(R.id.dialog_bt_valorar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SessionStore.hideRatingDialog();
                final String appPackageName = activity.getPackageName();
                // The market URI opens the store app; when no activity can handle it, the store
                // web page for the same package is opened instead.
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
                Bundle params = new Bundle();
                params.putString("action","valora");
                params.putString("label","varlorar");
                analytics.logEvent("dialog_rating_valorar", params);
                RatingDialog.this.dismiss();
            }
        });

        getWindow().findViewById(R.id.dialog_bt_mas_tarde).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Bundle params = new Bundle();
                params.putString("action","mastarde");
                params.putString("label","mas tarde");
                analytics.logEvent("dialog_rating_mas_tarde", params);
                RatingDialog.this.dismiss();
            }
        });

        getWindow().findViewById(R.id.dialog_bt_no_valorar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                SessionStore.hideRatingDialog();
                Bundle params = new Bundle();
                params.putString("action","novalora");
                params.putString("label","no valorar");
                analytics.logEvent("dialog_rating_NO_valorar", params);
                RatingDialog.this.dismiss();
            }
        });

        // Replaces the default window background so that only the layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
