/*
 * Builds the query URL and opens an HttpURLConnection, then blocks until the status arrives. It
 * reads the success or error stream fully into a string, and packs status, body and headers into
 * an android.os.Message. The connection is always disconnected, even when reading throws.
 */
package com.raltavo.beinsports.api;

import android.os.Message;

import com.raltavo.beinsports.response.MyResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A blocking GET: the params go URL-encoded in the query. The reply's what is the HTTP status and
 * its obj a MyResponse with the body (the error body on a failed status) and the headers. A
 * transport failure throws.
 */
public class BaseWebService {

    public Message get(String url, LinkedHashMap<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder(url);
        if (params != null) {
            // Continues an existing query when the URL already has one; for example, "x?a=1" with
            // {b: "c d"} becomes "x?a=1&b=c+d".
            char separator = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(param.getValue() == null ? "" : URLEncoder.encode(param.getValue(), "UTF-8"));
                separator = '&';
            }
        }
        // Blocking network I/O, which Android does not allow on the main thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(query.toString()).openConnection();
        try {
            // A new Message rather than one from Message.obtain, so it is not taken from the
            // shared pool.
            Message message = new Message();
            message.what = connection.getResponseCode();
            // Statuses of 400 and above have no input stream, so the error stream is read instead;
            // it may be null, which leaves the body empty.
            InputStream in = message.what < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
                // Closed only after a complete read; if reading throws, the connection is still
                // released by the disconnect below.
                in.close();
            }
            MyResponse response = new MyResponse();
            // Decoded as UTF-8 whatever charset the server declares.
            response.json = body.toString("UTF-8");
            response.headersFields = connection.getHeaderFields();
            message.obj = response;
            return message;
        } finally {
            connection.disconnect();
        }
    }
}
