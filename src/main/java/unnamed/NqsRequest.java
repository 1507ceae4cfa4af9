/*
 * Builds a GET URL from url, path and the non-null params, opens it on a new thread, reads the
 * whole body as UTF-8 and hands it with the connection to the listener. Any failure goes to
 * ErrorReporter, so send never throws and the listener is not called on error. url is public and
 * mutable, and it is read only when the thread runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the Youbora NQS server: a GET of the path on url with the params as query, sent
 * on a thread of its own; the answer goes to its listener.
 */
public final class NqsRequest {

    public interface ResponseListener {
        void onResponse(String data, HttpURLConnection connection);
    }

    public String url;
    public final String path;
    public final Map<String, Object> params = new HashMap<String, Object>();
    private final ResponseListener listener;

    public NqsRequest(String url, String path, Map<String, Object> params, ResponseListener listener) {
        this.url = url;
        this.path = path;
        // The params are copied, so later changes to the caller's map do not reach this request,
        // and setParam changes only the copy; a null map throws here.
        this.params.putAll(params);
        this.listener = listener;
    }

    public void setParam(String name, Object value) {
        params.put(name, value);
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // The path is appended to url as it is, with no slash added between them.
                    StringBuilder query = new StringBuilder(url).append(path);
                    char separator = '?';
                    for (Map.Entry<String, Object> param : params.entrySet()) {
                        // Null values are left out entirely, and with no params the URL has no
                        // query; for example {a=1, b=null} gives url + path + "?a=1".
                        if (param.getValue() == null)
                            continue;
                        query.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                                .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                        separator = '&';
                    }
                    connection = (HttpURLConnection) new URL(query.toString()).openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                    in.close();
                    if (listener != null)
                        listener.onResponse(body.toString("UTF-8"), connection);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        }).start();
    }
}
