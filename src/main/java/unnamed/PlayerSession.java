/*
 * Tracks one analytics view. The constructor reads the enable and host options, builds the NQS
 * config and, when enabled, fires a /data request whose handler is given that config. Every later
 * request is put on a queue keyed by the config's current code, and a flush is then attempted, so
 * nothing is sent directly from here. The public flags and timers are driven from outside, and
 * stop is the only method here that changes them.
 */
package unnamed;

import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * One Youbora view: asks FastData for the view code and NQS host, then queues the plugin's
 * requests under the view code until FastData has answered, and keeps the view's state and
 * timers.
 */
public final class PlayerSession {

    /** Measures one span of time, in milliseconds. */
    public static final class Timer {
        /**
         * -1 marks a timer that is not running.
         */
        private long startTime = -1;

        public void start() {
            startTime = System.currentTimeMillis();
        }

        /** The time since start; 0 when not started. With reset, it is not started any more. */
        public Long stop(boolean reset) {
            // Example: started at 1000 ms and stopped at 1450 gives 450; without reset the start
            // is kept, so a later stop again measures from 1000.
            long elapsed = startTime < 0 ? 0 : System.currentTimeMillis() - startTime;
            if (reset)
                startTime = -1;
            return elapsed;
        }
    }

    /** The CDN node that serves the resource. */
    public final class CdnParser {
        public String nodeHost;
        public String nodeType;

        /** Takes the resource's host as the node. */
        public void parse() {
            // Sets nodeHost to whatever getHost returns, null when the resource has no host; with
            // no resource the previous value stays.
            Object resource = ((Map<?, ?>) options.settings.get("media")).get("resource");
            if (resource != null)
                nodeHost = Uri.parse(resource.toString()).getHost();
        }
    }

    public final PlayerOptions options;
    public final NqsConfig nqsConfig;
    public final CdnParser cdnParser = new CdnParser();
    public boolean enabled;
    public boolean niceBuffer;
    public boolean resetBufferOnJoin;
    public boolean started;
    public boolean joined;
    public boolean paused;
    public boolean stopped;
    public double bufferTime;
    public Number duration;
    public final Timer joinTimer = new Timer();
    public final Timer playTimer = new Timer();
    public final Timer bufferTimer = new Timer();
    public final Timer pauseTimer = new Timer();
    public final Timer resumeTimer = new Timer();

    public PlayerSession(PlayerOptions options) {
        this.options = options;
        // Only a Boolean true enables analytics; when disabled, no /data request is made and
        // sendRequest drops everything.
        this.enabled = Boolean.TRUE.equals(options.settings.get("enableAnalytics"));
        this.nqsConfig = new NqsConfig((String) options.settings.get("host"), Boolean.TRUE.equals(options.settings.get("httpSecure")));
        if (enabled) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("system", options.settings.get("accountCode"));
            params.put("pluginVersion", options.settings.get("pluginVersion"));
            params.put("outputformat", "jsonp");
            new NqsRequest(nqsConfig.getUrl(), "/data", params, new FastDataHandler(nqsConfig)).send();
        }
    }

    public boolean isDisabled() {
        return !enabled;
    }

    /** Queues the request under the view code; it is sent once FastData has answered. */
    public void sendRequest(String path, Map<String, Object> params) {
        if (isDisabled())
            return;
        // Requests are grouped under whatever currentCode returns right now, and a queue for that
        // code is created on first use.
        String code = nqsConfig.currentCode();
        Queue<NqsRequest> queue = nqsConfig.queues.get(code);
        if (queue == null) {
            queue = new LinkedList<NqsRequest>();
            nqsConfig.queues.put(code, queue);
        }
        // The queued request carries an empty url and no listener; only the path and params are
        // set here.
        queue.add(new NqsRequest("", path, params, null));
        nqsConfig.flushQueues(false);
    }

    public void sendError(Map<String, Object> params) {
        sendRequest("/error", params);
    }

    /** Ends the view with /stop, once it has started. */
    public void stop() {
        // started is never set inside this class; stopped is set before sending, so a second stop
        // sends nothing.
        if (started && !stopped) {
            stopped = true;
            Map<String, Object> params = new HashMap<String, Object>();
            // Stopping with reset ends the play timer, so diffTime is the time since it was last
            // started, or 0 if it never was.
            params.put("diffTime", playTimer.stop(true));
            sendRequest("/stop", params);
        }
    }
}
