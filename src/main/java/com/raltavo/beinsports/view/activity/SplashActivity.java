/*
 * Launch screen that chooses the orientation and the phone or tablet path, then waits for a
 * version check before moving on. A boolean resource decides portrait or landscape and sets
 * SessionStore's youbora flag to match, and that flag later picks MainActivity_ or
 * MainActivityTablet_. onCreate also installs a process-wide crash handler that reports every
 * uncaught exception to Firebase Crash and restarts the app for some kinds of stack trace.
 * onResume stores this activity in SessionStore for restartApp and, if the network is up, asks
 * AuthDao to check the version, with the reply coming back through a Messenger.
 */
package com.raltavo.beinsports.view.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.raltavo.beinsports.R;
import com.raltavo.beinsports.dao.AuthDao;

import unnamed.AppUtils;
import unnamed.SessionStore;

public class SplashActivity extends Activity {

	/**
	 * Read once when the class loads, before any onCreate installs its own handler, so the
	 * fallback is the earlier handler and not one installed here.
	 */
	private static final Thread.UncaughtExceptionHandler defaultExceptionHandler =
			Thread.getDefaultUncaughtExceptionHandler();

	private FirebaseAnalytics analytics;
	public Messenger messenger;
	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait-only devices take the phone path with the flag off, and other devices run in
		// landscape with it on.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			SessionStore.setYouboraEnabled(false);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			SessionStore.setYouboraEnabled(true);
		}
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable exc) {
				// Newlines become '#' so that the whole trace is a single line in the reported
				// exception message.
				String stackTrace = Log.getStackTraceString(exc).replaceAll("\n","#");
				FirebaseCrash.report(new Exception(stackTrace));
				// Traces naming the media libraries, a detached view, a failed cast or a
				// NullPointerException restart the app; any other trace goes to the earlier
				// default handler.
				if (stackTrace.indexOf("libmedia")>0 ||
						stackTrace.indexOf("com.microsoft.playready")>0){
					SplashActivity_.restartApp();
				}else if (stackTrace.indexOf("View not attached") >=0 ||
						stackTrace.indexOf("cannot be cast") >= 0 ||
						stackTrace.indexOf("NullPointerException") >= 0){
					SplashActivity_.restartApp();
				}else {
					defaultExceptionHandler.uncaughtException(thread, exc);
				}
			}
		});
		// Obtain the FirebaseAnalytics instance.
		analytics = FirebaseAnalytics.getInstance(this);
		FirebaseInstanceId.getInstance().getToken();
	}

	/**
	 * Schedules SplashActivity_ to start 100 ms from now, with a "restarted" extra set to true,
	 * and then ends the process. It uses the activity stored in SessionStore by onResume as its
	 * context.
	 */
	public static void restartApp(){
		Intent mStartActivity = new Intent(SessionStore.getActivity(), SplashActivity_.class);
		mStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle b = new Bundle();
		b.putBoolean("restarted",true);
		mStartActivity.putExtras(b);
		int mPendingIntentId = 0;
		// FLAG_CANCEL_CURRENT drops any pending intent left under request code 0, so only the
		// newest restart is kept.
		PendingIntent mPendingIntent = PendingIntent.getActivity(SessionStore.getActivity(), mPendingIntentId, mStartActivity,
				PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager mgr = (AlarmManager) SessionStore.getActivity().getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
		// Ends the process at once; the alarm set above is what brings the app back.
		System.exit(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must happen before any crash can reach restartApp, which takes its context from here.
		SessionStore.setActivity(this);
		if(AppUtils.isNetworkAvailable(this)){
			// A Handler made with no Looper argument on the main thread runs handleMessage on the
			// UI thread, so it can start activities and show dialogs.
			messenger = new Messenger(new Handler() {
				@Override
				public void handleMessage(Message inputMessage) {
					// A reply to an earlier check after the splash has moved on is dropped.
					if (isFinishing())
						return;

					// Any exception raised while handling a reply is swallowed, and message codes
					// other than the two below are ignored.
					try {
						super.handleMessage(inputMessage);
						switch (inputMessage.what) {
							case AuthDao.VERSION_OK:
								Intent i = null;
								// The flag set in onCreate selects the tablet activity in
								// landscape mode and the phone activity in portrait mode.
								if (SessionStore.youboraEnabled) {
									i = new Intent(SplashActivity.this, MainActivityTablet_.class);
								} else {
									i = new Intent(SplashActivity.this, MainActivity_.class);
								}
								startActivity(i);
								// Finishing takes the splash off the back stack, so Back does not
								// return to it.
								finish();
								break;
							case AuthDao.VERSION_KO:
								SplashActivity.this.progressBar.setVisibility(View.GONE);
								AppUtils.showAlertDialog(getString(R.string.error_version),getString(R.string.error_version_message),
										SplashActivity.this, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int i) {

												// If no app can open the store link, only a toast is
												// shown and the splash stays open.
												Uri uri = Uri.parse(getString(R.string.market));
												Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
												try {
													startActivity(marketIntent);
													finish();
												} catch (ActivityNotFoundException e) {
													Toast.makeText(SessionStore.getApplication(),
															SplashActivity.this.getResources()
																	.getString(R.string.error_open_market),
														Toast.LENGTH_LONG).show();
												}

											}
										});
								break;
						}
					} catch (Exception e) {
					}
				}
			});
			// Every resume sends a new check with a new Messenger, so returning to this screen
			// checks the version again.
			AuthDao.getInstance().checkVersion(messenger, getBaseContext());
			//Log Analytics
			Bundle analyticsBundle = new Bundle();
			analyticsBundle.putString("action", "/version");
			analyticsBundle.putString("label", "checkVersion");
			analytics.logEvent("ws_version", analyticsBundle);
		}else{
			// With no network, the dialog has no listener and nothing is retried until the next
			// onResume.
			AppUtils.showAlertDialog(getString(R.string.atention),getString(R.string.error_network),SplashActivity.this, null);

		}
	}

}
