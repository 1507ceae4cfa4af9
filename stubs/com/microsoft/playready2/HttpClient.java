/*
 * Stand-in for the PlayReady SDK (com.microsoft.playready2), a native library that is not served.
 * It asks for no licence and decrypts nothing: the session fetches the manifest it is given over
 * HTTP and hands out its bytes; HttpClient posts for real.
 */
package com.microsoft.playready2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClient {

    public static final int RECCOMENDED_RETRY_COUNT = 5;

    /**
     * POSTs body to url with headers given as "Name: value" lines. A redirect is not followed but
     * thrown, so that the caller counts it.
     */
    public static HttpResponse doTransaction(String url, String proxy, String headers, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0)
                    connection.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400 && connection.getHeaderField("Location") != null)
                throw new HttpRedirectRequestedException(new URL(new URL(url), connection.getHeaderField("Location")).toString());
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] response = null;
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    bytes.write(buffer, 0, n);
                in.close();
                response = bytes.toByteArray();
            }
            return new HttpResponse(status, connection.getResponseMessage(), response, url);
        } finally {
            connection.disconnect();
        }
    }
}
