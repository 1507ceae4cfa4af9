/*
 * Creates DRM media players. The first instance built runs the DrmConfig setup with the app
 * context, once per process, and later instances skip it.
 */
package unnamed;

import android.content.Context;

import com.microsoft.playready2.DrmConfig;

public class DrmSubsystemImpl implements DrmSubsystem {
    public DrmSubsystemImpl(Context context) {
        if (context == null)
            throw new IllegalArgumentException("A non null App context must be provided in order to initialzie the DrmSubsystem before any new objects can be created");

        // The class lock and the static flag stop concurrent constructors from running the setup
        // twice.
        synchronized (DrmSubsystemImpl.class) {
            if (!initialized) {
                DrmConfig.a(context);
                DrmConfig.b(context);
                initialized = true;
            }
        }
    }

    private static boolean initialized = false;

    @Override
    public final DrmMediaPlayer createPlayer() {
        return DrmMediaPlayer.create();
    }
}
