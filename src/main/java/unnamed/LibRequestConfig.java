/*
 * Fixes every download to one folder under the app's private files directory, so a fresh copy
 * always replaces the old file.
 */
package unnamed;

import android.content.Context;

import com.cytavex.tools.requests.handlers.RequestFilePolicies;

/**
 * Request settings that download into the app's files/lib directory, with resume disabled and the
 * OVERRIDE file policy.
 */
public final class LibRequestConfig extends DefaultRequestConfig
{
    private Context appContext;

    public LibRequestConfig(Context context)
    {
        super(context);
        // The application context is kept so the handler does not hold an Activity alive.
        appContext = context.getApplicationContext();
    }

    public final String getCacheDirectory()
    {
        // The path is rebuilt on every call from the application context, so it follows the
        // current files directory.
        return this.appContext.getFilesDir().getAbsolutePath() + "/" + "lib";
    }

    public final boolean isResumeEnabled()
    {
        return false;
    }

    public final RequestFilePolicies getFilePolicy()
    {
        return RequestFilePolicies.OVERRIDE;
    }
}
