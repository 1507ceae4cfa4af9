package unnamed;

import java.net.HttpURLConnection;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Applies a FastData response to an {@link NqsConfig} and then passes the response on.
 */
public final class FastDataHandler implements NqsRequest.ResponseListener {
    /**
     * The listener the response is passed on to, if any.
     */
    final NqsRequest.ResponseListener next;
    /**
     * The config to update.
     */
    final NqsConfig config;

    /**
     * This creates a handler with no next listener.
     *
     * @param targetConfig The config to update.
     */
    public FastDataHandler(final NqsConfig targetConfig) {
        this.config = targetConfig;
        this.next = null;
    }

    @Override
    public final void onResponse(final String data, final HttpURLConnection connection) {
        // Null or empty data skips parsing, but the response is still passed on below.
        if ((data != null) && (data.length() != 0)) {
            try {
                // Drop the first 7 characters and the last one to get the JSON object
                String json = data.substring(7, data.length() - 1);
                JSONObject values = new JSONObject(json);
                String host, code, pingTime, bitrate;
                if (values.has("q")) {
                    values = values.getJSONObject("q");
                    host = "";
                    code = "";
                    pingTime = "";
                    bitrate = "";
                    if (values.has("h")) {
                        host = values.getString("h");
                    }
                    if (values.has("c")) {
                        code = values.getString("c");
                    }
                    if (values.has("pt")) {
                        pingTime = values.getString("pt");
                    }
                    if (values.has("b")) {
                        bitrate = values.getString("b");
                    }
                    // All four fields must be non-empty. Otherwise the config is left unchanged
                    // and the FastData tag stays, so requests remain queued.
                    if (host.length() > 0 && code.length() > 0 && pingTime.length() > 0 && bitrate.length() > 0) {
                        // The first character of the code is the media type
                        config.mediaType = code.charAt(0);
                        config.code = code.substring(1);
                        config.setHost(host);
                        // A non-numeric pt throws after the media type, code and host are updated,
                        // and the tag is not removed.
                        config.pingTime = Integer.parseInt(pingTime);
                        config.bitrate = bitrate;
                        String.format("FastData '%s' is ready.", code);
                        // move any items queued with code 'nocode' into
                        // 'correct code' queue
                        Queue<NqsRequest> tmpQueue = config.queues.get("nocode");
                        // Moved before removeTag, so the flush sends these requests under the real
                        // code. An empty "nocode" queue is left in place.
                        if ((tmpQueue != null) && (tmpQueue.size() > 0)) {
                            // Replaces any queue already stored under the current code.
                            config.queues.put(config.currentCode(), tmpQueue);
                            config.queues.remove("nocode");
                        }
                        // FastData is in; queued requests may now be sent.
                        config.removeTag("FastData");
                    }
                }
            } catch (final Exception e) {
                ErrorReporter.report(e);
            }
        }
        // Called whether or not the data parsed.
        if (this.next != null) {
            this.next.onResponse(data, connection);
        }
    }
}
