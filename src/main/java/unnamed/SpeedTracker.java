package unnamed;

import android.util.SparseArray;

/**
 * Estimates, per channel, the time left to finish from the progress samples it is given.
 */
public final class SpeedTracker {

    private static final class Channel {
        long startTime;
        long startBytes;
        long lastBytes;
        long total;
    }

    private final SparseArray<Channel> channels = new SparseArray<Channel>();

    public synchronized void resetChannel(int id) {
        channels.remove(id);
    }

    public synchronized void addSample(int id, long done, long total) {
        Channel channel = channels.get(id);
        if (channel == null) {
            channel = new Channel();
            channel.startTime = System.currentTimeMillis();
            channel.startBytes = done;
            channels.put(id, channel);
        }
        channel.lastBytes = done;
        channel.total = total;
    }

    /** The milliseconds left at the rate seen since the channel started; -1 while unknown. */
    public synchronized long estimateRate(int id) {
        Channel channel = channels.get(id);
        if (channel == null)
            return -1;
        long elapsed = System.currentTimeMillis() - channel.startTime;
        long gained = channel.lastBytes - channel.startBytes;
        if (elapsed <= 0 || gained <= 0 || channel.total <= 0)
            return -1;
        return (channel.total - channel.lastBytes) * elapsed / gained;
    }
}
