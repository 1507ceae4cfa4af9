/*
 * Keeps one offset between the server's clock and the local clock: setServerDate measures it from
 * an HTTP date and getCurrentTime adds it. Until a readable date arrives the offset is 0, and
 * plain local time is returned.
 */
package com.cytavex.hss;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The server's clock: the local time corrected by the offset of the last Date header the HSS
 * server sent.
 */
public final class HSSClockManager {

    private static HSSClockManager instance;

    /**
     * volatile, so a date set on one thread is seen by getCurrentTime on another.
     */
    private volatile long offset = 0;

    public static synchronized void init() {
        if (instance == null)
            instance = new HSSClockManager();
    }

    public static HSSClockManager getInstance() {
        return instance;
    }

    public long getCurrentTime() {
        return System.currentTimeMillis() + offset;
    }

    /** Follows the server's time given as an HTTP date; one that cannot be read is ignored. */
    public void setServerDate(String httpDate) {
        try {
            // A new format is built on each call because SimpleDateFormat is not thread-safe; the
            // US locale lets English day and month names parse on any device.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // For example, a date of 10:00:05 GMT read while the local clock shows 10:00:00 gives
            // an offset of 5000 ms.
            offset = format.parse(httpDate).getTime() - System.currentTimeMillis();
        } catch (Exception e) {
        }
    }
}
