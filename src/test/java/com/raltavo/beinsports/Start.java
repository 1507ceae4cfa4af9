/*
 * Launches the app from its splash activity under Robolectric while ApiServer runs, and follows
 * every activity the shown screen starts until two seconds pass with no new one. It then prints
 * the activity, its content fragment and every visible non-empty text, and can draw the window
 * into a PNG file. launch stores the reached screen in a static field and close ends it, so other
 * helpers such as User can share the same launch. main runs this test directly through JUnitCore.
 */
package com.raltavo.beinsports;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raltavo.beinsports.view.activity.SplashActivity_;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

import standin.ApiServer;

/**
 * Starts the app as the Android launcher would, with the stand-in server on this machine, and
 * shows what the first screen holds: the activity, its fragment, the texts on screen, and a
 * picture of it (-Dpng=file). -Dqualifiers=sw600dp-land starts it as a tablet.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Controller of the activity that launch last reached. close resets it to null, so calling
     * close twice, or before launch, does nothing.
     */
    private static ActivityController<? extends Activity> current;

    /** Leaves the app as the user would: the screen showing is paused, stopped and destroyed. */
    public static void close() {
        // An activity that has already finished itself is destroyed, so driving it through pause,
        // stop and destroy again is skipped.
        if (current != null && !current.get().isDestroyed())
            current.pause().stop().destroy();
        current = null;
    }

    /** Launches the app from its launcher activity and follows the activities it starts. */
    public static Activity launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity_.class);
        // setup takes the activity through create, start, resume and its first layout, so it can
        // be drawn and can start the next activity.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(SplashActivity_.class, launcher).setup();
        // Each newly followed activity resets the two-second window, so the loop ends only after
        // the last activity has started nothing for two seconds. For example, a splash that
        // forwards after one second is followed, and its successor then gets a full two seconds of
        // its own.
        long settled = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < settled) {
            Host.runOnce();
            // Only the activity currently shown is asked for its next start, so activities it
            // replaced are not watched any more.
            Intent next = shadowOf(controller.get()).getNextStartedActivity();
            // Only intents that name a class can be built into an activity, so intents without a
            // component are not followed.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                controller = Robolectric.buildActivity(type, next).setup();
                settled = System.currentTimeMillis() + 2000;
            }
            Thread.sleep(20);
        }
        current = controller;
        return controller.get();
    }

    @Test
    public void start() throws Exception {
        // The qualifiers have to be set before launch so that resources such as those for
        // sw600dp-land are chosen when the first activity inflates.
        if (System.getProperty("qualifiers") != null)
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        ApiServer.start();
        // The host's media player plays whatever it is given, such as the local proxy's stream.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(-1, 0));
        try {
            Activity activity = launch();
            Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.content);
            System.out.println("Activity: " + activity.getClass().getName());
            System.out.println("Fragment: " + (fragment == null ? "none" : fragment.getClass().getName()));
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            String png = System.getProperty("png");
            if (png != null) {
                // The bitmap takes the decor view's laid-out size. NATIVE graphics mode makes draw
                // produce rendered pixels.
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture: " + png);
            }
        } finally {
            // The server is stopped in finally, so a failed launch does not leave it running for
            // the next run.
            ApiServer.stop();
        }
    }

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped together with all its
     * children, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
        }
    }

    public static void main(String[] args) {
        // Set before JUnitCore starts the Robolectric runner, which reads the property while it
        // starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        ApiServer.trust();
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit status is 0 only when every test passed, so a calling script can check the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
