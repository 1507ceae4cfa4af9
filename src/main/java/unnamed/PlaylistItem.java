package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * One stream of the player's playlist: its URL, the licence URL and custom data when it is
 * protected, where to start, the DVR window, and extra player parameters.
 */
public final class PlaylistItem {
    public String url;
    public String license;
    public String customData;
    public int startTime;
    public int dvrWindow;
    public Map<String, String> params = new HashMap<String, String>();
}
