/*
 * Holds the plugin's option map, seeded with defaults, and turns it into parameter maps for the
 * start and join requests. The builders read the nested media map, ask the plugin for the duration
 * on every call, and let the extraParams option and then the caller's extra map override any
 * parameter set before them.
 */
package unnamed;

import com.raltavo.beinsports.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The Youbora plugin's options, with their defaults, and the parameters of its requests built
 * from them.
 */
public final class PlayerOptions {

    /**
     * The options by name; "media" and "extraParams" hold maps of their own. The NQS host comes
     * from the app's settings.
     */
    public static final class Settings {
        private final Map<String, Object> values = new HashMap<String, Object>();

        Settings() {
            values.put("enableAnalytics", true);
            values.put("httpSecure", false);
            values.put("enableNiceBuffer", false);
            values.put("parseCDNNodeHost", false);
            values.put("parseHLS", false);
            // The host default reads the application from SessionStore, so PlayerOptions can only
            // be built once that is available.
            values.put("host", SessionStore.getApplication().getString(R.string.nqs_host));
            values.put("media", new HashMap<String, Object>());
            values.put("extraParams", new HashMap<String, Object>());
        }

        public void setOptions(Map<String, Object> options) {
            // putAll replaces whole values, so a "media" entry swaps the entire nested map rather
            // than merging into it.
            values.putAll(options);
        }

        public Object get(String name) {
            return values.get(name);
        }
    }

    public final Settings settings = new Settings();
    private final MediaPlayerBase plugin;

    public PlayerOptions(MediaPlayerBase plugin) {
        this.plugin = plugin;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> media() {
        return (Map<String, Object>) settings.get("media");
    }

    /** The /start parameters: account, user, media, plugin and the extra parameters. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getStartParams(HashMap<String, Object> extra) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("system", settings.get("accountCode"));
        params.put("user", settings.get("username"));
        params.put("transcode", settings.get("transactionCode"));
        params.put("pluginVersion", settings.get("pluginVersion"));
        // Only a Boolean true counts as live; a missing value or the string "true" gives false.
        params.put("live", Boolean.TRUE.equals(media().get("isLive")));
        params.put("resource", media().get("resource"));
        params.put("title", media().get("title"));
        params.put("cdn", media().get("cdn"));
        Double duration = plugin.getDuration();
        // An unknown duration is sent as 0 here, while the join parameters leave it out.
        params.put("duration", duration == null ? 0 : duration);
        params.putAll((Map<String, Object>) settings.get("extraParams"));
        // Later putAll calls win: an extraParams entry named "title" replaces the media title, and
        // an extra entry with the same name replaces both.
        params.putAll(extra);
        return params;
    }

    /** The /joinTime parameters: the media's duration and the extra parameters. */
    public Map<String, Object> getJoinParams(HashMap<String, Object> extra) {
        Map<String, Object> params = new HashMap<String, Object>();
        Double duration = plugin.getDuration();
        if (duration != null)
            params.put("mediaDuration", duration);
        params.putAll(extra);
        return params;
    }
}
