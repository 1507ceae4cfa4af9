/*
 * Supplies the default HTTP setup. The constructor reads a WebView user agent once per process and
 * builds a pooled connection manager with plain and TLS schemes. getHttpClient later wraps that
 * manager in a single client whose parameters carry the timeouts and that user agent. The
 * remaining methods return fixed answers: resume file policy, progress reporting on, redirect
 * reporting and debug off, and the external storage root as cache directory.
 */
package unnamed;

import org.apache.http.util.Args;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.params.HttpParams;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.client.CookieStore;
import org.apache.http.client.AuthCache;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.webkit.WebView;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.params.BasicHttpParams;

import com.cytavex.tools.requests.handlers.RequestFilePolicies;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class DefaultRequestConfig extends RequestConfig {

    private static final String TAG = DefaultRequestConfig.class.getSimpleName();

    /**
     * Shared by every instance; once a WebView has given a value, later constructions skip the
     * process check entirely.
     */
    private static String userAgent = null;
    private PoolingClientConnectionManager connectionManager = null;
    protected BasicCookieStore cookieStore = null;
    protected AuthCache authCache = null;
    private DefaultHttpClient httpClient = null;

    public DefaultRequestConfig(Context context) {
        if (userAgent == null) {
            // only read the WebView user agent when running in the app's own process
            boolean isFromApp = false;
            ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = null;
            int pid = android.os.Process.myPid();
            if ((processes = mgr.getRunningAppProcesses()) != null) {
                for (ActivityManager.RunningAppProcessInfo i: processes) {
                    // A pid match alone is not enough: the process must also carry the package
                    // name, so any other process of this app leaves isFromApp false and userAgent
                    // stays null until a later construction succeeds.
                    if ((i.pid == pid)
                    && (i.processName.equals(context.getPackageName()))) {
                        isFromApp = true;
                        break;
                    }
                }
            }

            if (isFromApp) {

                try {
                    // Any failure here is only printed, leaving userAgent null so the next
                    // instance tries again.
                    userAgent = new WebView(context.getApplicationContext()).getSettings().getUserAgentString();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        SchemeRegistry s = new SchemeRegistry();
        s.register(new Scheme("http", new PlainSocketFactory(), 80));
        s.register(new Scheme("https", new SslSocketFactory(), 443));

        // Pooled connections live at most ten seconds, after which the manager will not hand them
        // out again.
        connectionManager = new PoolingClientConnectionManager(s, 10L, TimeUnit.SECONDS);
    }

    @Override
    public final DefaultHttpClient getHttpClient() {
        // Built on the first call and then reused, so the user agent and timeouts stay as they
        // were at that moment.
        if (httpClient == null) {
            httpClient = new DefaultHttpClient(connectionManager, createHttpParams());
        }
        return httpClient;
    }

    private synchronized HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();
        Args.notNull(params, "HTTP parameters");
        // Values are in milliseconds: ten seconds to connect and twenty seconds of read inactivity
        // per socket. PlainSocketFactory reads these same two parameters back when it connects.
        params.setIntParameter("http.connection.timeout", 10000);
        Args.notNull(params, "HTTP parameters");
        params.setIntParameter("http.socket.timeout", 20000);
        HttpProtocolParams.setUserAgent(params, userAgent);
        return params;
    }

    @Override
    public String getCacheDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    @Override
    public RequestFilePolicies getFilePolicy() {
        return RequestFilePolicies.RESUME;
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isDebugEnabled() {
        return false;
    }

    @Override
    public boolean handlesRedirects() {
        return false;
    }

    @Override
    public boolean handlesProgress() {
        return true;
    }

    @Override
    public boolean isResumeEnabled() {
        return true;
    }

    @Override
    public final CookieStore getCookieStore() {
        return cookieStore;
    }

    @Override
    public final AuthCache getAuthCache() {
        return authCache;
    }
}
