package com.cytavex.hss;

import android.app.ActivityManager;
import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import unnamed.SecurityEventCallback;

/**
 * Extend this application class to initialize the HSS SDK when the main
 * process of the application is created.
 *
 * @see HSSAgent#initialize
 */
public abstract class HSSApplication extends Application {

    private boolean inMainProcess = false;

    /**
     * Application onCreate override brings the ability to instantly initialize
     * HSS features
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Other processes of the app also create this Application. Only the process named after
        // the package initializes the SDK.
        if (isMainProcess()) {
            byte[] license = getLicense();
            // A null getLicense() falls back to the assets file application.key. If that cannot be
            // read, license stays null and initialization fails with code -1.
            if (license == null) {
                InputStream is = null;
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] buffer = new byte[128];
                try {
                    is = getAssets().open("application.key");
                    int readBytes = 0;

                    // Copies in 128-byte chunks until read returns -1 at end of stream.
                    while ((readBytes = is.read(buffer)) > 0)
                        os.write(buffer, 0, readBytes);
                    license = os.toByteArray();
                } catch (Exception e) {
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (Exception e) {
                        }
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Exactly one callback runs. On failure it receives HSSAgent.getErrorCode().
            boolean res = HSSAgent.initialize(this, getHSSParams(), getHSSSecurityHandler(), license);
            if (res)
                onHSSInitialized();
            else
                onHSSInitializeFailed(HSSAgent.getErrorCode());
        }
    }

    /* package */boolean isMainProcess() {
        // Returns false when the process list is null or no entry has this pid with the package
        // name, which skips initialization.
        final ActivityManager am = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
        if (procInfos != null) {
            for (final ActivityManager.RunningAppProcessInfo info : procInfos) {
                if (info.pid == android.os.Process.myPid()) {
                    if (info.processName.equals(getPackageName())) {
                        inMainProcess = true;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * Hint whether the application should keep listening for downloads.
     * Does nothing by default.
     *
     * @param keepListening boolean
     */
    public void hintOnListeningToDownloads(boolean keepListening) {
        /* define the implementation if you need to */
    }

    /**
     * Your {@link HSSParams} implementation
     *
     * @return an instance of {@link HSSParams}
     */
    public abstract HSSParams getHSSParams();

    /**
     * Your {@link SecurityEventCallback} implementation
     *
     * @return an instance of {@link SecurityEventCallback}
     */
    public abstract SecurityEventCallback getHSSSecurityHandler();

    /**
     * Your SDK binary license
     *
     * @return the license key
     */
    public abstract byte[] getLicense();

    /**
     * Will be called when HSS has been initialized
     */
    public abstract void onHSSInitialized();

    public abstract void onHSSInitializeFailed(int errorCode);

}
