/*
 * Plain record of one stream's URL, name, offset, duration and bitrate, set by the constructor;
 * selected starts false.
 */
package unnamed;

public final class StreamInfo {
    public boolean selected = false;
    public long offset = -1;
    public long duration = -1;
    public int bitrate = -1;
    public String name;
    public String url;

    public StreamInfo(String url, String name, long offset, long duration, int bitrate) {
        this.name = name;
        this.url = url;
        this.selected = false;
        this.offset = offset;
        this.duration = duration;
        this.bitrate = bitrate;
    }
}
