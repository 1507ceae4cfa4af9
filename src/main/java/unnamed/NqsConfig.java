package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the NQS settings of a session: host, media code, ping time, and the requests queued until
 * every pending tag has been removed. The {@link #getUrl()} and {@link #currentCode()} methods reflect
 * the current host and media code. Queued requests are sent by {@link #flushQueues(boolean)}.
 */
public final class NqsConfig {

    /**
     * Tags that must all be removed before queued requests are sent.
     */
    public final List<String> pendingTags;
    String code;
    String bitrate;
    /**
     * If set, receives the parameters of each request sent by {@code flushQueues(true)}.
     */
    public StatusListener statusListener;
    /**
     * The ping time; 5 by default, may be updated from the FastData response.
     */
    public int pingTime;
    /**
     * Requests waiting to be sent, keyed by media code ("nocode" while no code is known).
     */
    public Map<String, Queue<NqsRequest>> queues;
    private final boolean secure;
    private String host;
    /**
     * Part of the media code; incremented when a view is started.
     */
    public int sequence = -1;
    /**
     * First character of the media code: 'U' until set, then 'L' for live or 'V' otherwise.
     */
    public char mediaType = 'U';

    /**
     * @param host   The host to use; the default host is used when null. Anything up to and including
     *               "//" is dropped.
     * @param secure If true, https is used.
     */
    public NqsConfig(final String host, final boolean secure) {
        this.setHost(host == null ? "nqs.service.example" : host);
        this.secure = secure;
        this.pendingTags = new ArrayList<String>();
        // FastData is pending from construction, so nothing queued is sent until a FastData
        // response removes the tag.
        this.pendingTags.add("FastData");
        this.pingTime = 5;
        // A concurrent map lets queues be added or moved while a flush iterates; it does not
        // accept null keys or values.
        this.queues = new ConcurrentHashMap<String, Queue<NqsRequest>>();
    }

    /**
     * @return "nocode" if no code is set, otherwise the media type, the code, "_" and the sequence.
     */
    public final String currentCode() {
        // For example, mediaType 'V', code "abc" and sequence 2 give "Vabc_2", which is used as a
        // queue key.
        return this.code == null ? "nocode" : this.mediaType + this.code + "_" + this.sequence;
    }

    /**
     * Removes a pending tag and, if it was present, flushes the queues.
     *
     * @param item The tag to remove.
     */
    public final void removeTag(final String item) {
        try {
            // remove returns false for an absent tag, so removing the same tag twice flushes only
            // once. The flush also waits until every tag is gone.
            if (this.pendingTags.remove(item)) {
                this.flushQueues(true);
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * @return "https://" or "http://", depending on the secure flag, followed by the host.
     */
    public final String getUrl() {
        return new StringBuilder().append(secure ? "https://" : "http://").append(host).toString();
    }

    /**
     * Sets the host, dropping anything up to and including "//".
     *
     * @param host The value to set.
     */
    public final void setHost(final String host) {
        String value = host;
        // Only the first "//" is cut; a value without one is kept whole.
        int index = value.indexOf("//");
        if (index >= 0) {
            index += 2;
            value = value.substring(index);
        }
        this.host = value;
    }

    /**
     * Sends every queued request and clears the queues, provided no tag is pending. Each request gets
     * its queue's key as "code" and, if it has none, this configuration's URL.
     *
     * @param sendStatus If true, the parameters of each request are also passed to the status listener.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public final void flushQueues(final boolean sendStatus) {
        // do not flush requests until all dependencies are removed
        if (this.pendingTags.isEmpty() && !this.queues.isEmpty()) {
            Set<Entry<String, Queue<NqsRequest>>> codeQueues = this.queues.entrySet();
            for (Entry<String, Queue<NqsRequest>> entry : codeQueues) {
                Queue<NqsRequest> queue = entry.getValue();
                for (NqsRequest request : queue) {
                    // Overwrites any code the request already had with its queue's key.
                    request.setParam("code", entry.getKey());
                    if ((request.url == null) || request.url.isEmpty()) {
                        request.url = this.getUrl();
                    }
                    if (sendStatus && (this.statusListener != null)) {
                        // The listener sees the parameters before the request is sent.
                        this.statusListener.onStatus(request.params);
                    }
                    request.send();
                }
            }
            // Queues are cleared only when a flush ran; otherwise requests stay queued.
            this.queues.clear();
        }
    }

    /**
     * Receives the parameters of requests sent while flushing the queues.
     */
    public interface StatusListener {
        /**
         * @param data The parameters of the request.
         */
        void onStatus(Map<String, Object> data);
    }
}
