/*
 * Wraps a native session handle and bridges its callbacks to Java. The constructor creates the
 * handle under NativeLoader.lock and installs three handlers. Playback updates and representation
 * switches are posted to a cached thread pool, which copies the matching listener list under its
 * lock. License requests run on the calling thread and block until the player's engine completes.
 * Static converters map native records to Timestamp, PlaylistInfo and LanguageTable and back.
 */
package unnamed;

import android.annotation.SuppressLint;

import com.microsoft.playready2.DrmException;
import com.microsoft.playready2.MediaProxy;
import com.microsoft.playready2.Native_Class10;
import com.microsoft.playready2.Native_Class9;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativeSessionHost {

    //region Declarations

    /**
     * Wraps a Native Handle to the SessionHost in Underlying Native code.
     */
    public final Native_Class9 nativeHandle;

    /**
     * Guarded by listenersLock. Callbacks copy the list under the lock and iterate the copy, so
     * the list can change during dispatch.
     */
    final ArrayList<PlaybackListener> listeners = new ArrayList<>();
    Object listenersLock = new Object();

    interface PlaybackListener {
        void onPlaybackUpdate(TrackGroup currentTrackGroup);
    }

    final ArrayList<MediaProxy.IRepresentationSwitchListener> switchListeners = new ArrayList<>();
    Object switchListenersLock = new Object();

    /**
     * Runs the handler 1 and 2 callbacks off the native calling thread; it is shut down when this
     * object is finalized.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    @Override
    protected final void finalize() throws Throwable {
        executor.shutdown();
    }
    //endregion

    //region Timestamp Object

    public static final class Timestamp {
        long ticks;
        long timeScale;

        Timestamp(long ticks, long timeScale) {
            this.ticks = ticks;
            this.timeScale = timeScale;
        }

        /**
         * Computes ticks*1000/timeScale in BigInteger so the product cannot overflow, truncating
         * toward zero. For example, 90000 ticks at scale 90000 give 1000 ms, and 1 tick at scale 3
         * gives 0 ms. A scale of 1000 returns ticks unchanged; a scale of 0 makes divide throw
         * ArithmeticException.
         */
        public final long toMillis() {
            if (1000 == this.timeScale) {
                return this.ticks;
            }
            BigInteger intermediate = BigInteger.valueOf(this.ticks).multiply(BigInteger.valueOf(1000));
            intermediate = intermediate.divide(BigInteger.valueOf(this.timeScale));
            long result = intermediate.longValue();
            // longValue keeps only the low 64 bits, so comparing the result back to the BigInteger
            // detects a quotient that does not fit.
            if (!intermediate.equals(BigInteger.valueOf(result)))
                throw new ArithmeticException("TimeScale conversion overflowed 64bit value. Ticks " + this.ticks + ", " + "Source Scale: " + this.timeScale + ", Target Scale: 1000");
            return result;
        }
    }

    //endregion

    //region PlaylistInformation
    static final class Track {
        final int id;
        final TimeRange range;
        final boolean isDefault;
        final String language;
        final String label;

        Track(int id, TimeRange range, boolean isDefault, String language, String label) {
            this.id = id;
            this.range = range;
            this.isDefault = isDefault;
            this.language = language;
            this.label = label;
        }
    }

    static final class LanguageTable {
        @SuppressLint("UseSparseArrays")
        final Map<Integer, String> languages = new HashMap<>();
        final String defaultLanguage;

        LanguageTable(String defaultLanguage, final int[] id, String[] value) {
            this.defaultLanguage = defaultLanguage;
            // Checked only when assertions are enabled. A repeated id keeps the value given last.
            assert id.length == value.length;
            for (int x = 0; x < id.length; x++) {
                this.languages.put(id[x], value[x]);
            }
        }
    }

    static final class PlaylistInfo {
        final String title;
        final List<Track> tracks;

        PlaylistInfo(String title, List<Track> tracks) {
            this.title = title;
            this.tracks = tracks;
        }
    }

    public static final class TimeRange {
        long start;
        private long duration;
        long end;

        TimeRange(long start, long duration, long end) {
            this.start = start;
            this.duration = duration;
            this.end = end;
        }
    }
    //endregion

    //region Internal 
    static final class Request {
        Native_Class9.internal_class_3 request = null;

        Request(Native_Class9.internal_class_3 request) {
            this.request = request;
        }
    }

    static Timestamp toTimestamp(Native_Class9.internal_class_7 sourceData) {
        return new Timestamp(sourceData.mField1, sourceData.mField2);
    }

    static Native_Class9.internal_class_7 toNative(Timestamp sourceData) {
        Native_Class9.internal_class_7 result = new Native_Class9.internal_class_7();
        result.mField1 = sourceData.ticks;
        result.mField2 = sourceData.timeScale;
        return result;
    }

    static PlaylistInfo toPlaylistInfo(Native_Class9.internal_class_2 sourceData) {
        ArrayList<Track> tmpTracks = new ArrayList<>();
        // Each native track record becomes a Track; its nested range record supplies start,
        // duration and end, in that order.
        for (Native_Class9.internal_class_5 x : sourceData.mField3)
            tmpTracks.add(new Track(
                            x.mField1,
                            new TimeRange(
                                    x.mField2.mField1,
                                    x.mField2.mField2,
                                    x.mField2.mField3),
                            x.mField3, x.mField4, x.mField5)
            );
        return new PlaylistInfo(sourceData.mField2, tmpTracks);
    }

    static LanguageTable toLanguageTable(Native_Class9.internal_class_4 sourceData) {
        return new LanguageTable(sourceData.mField1, sourceData.mField2, sourceData.mField3);
    }
    //endregion

    NativeSessionHost() {
        // Creating the native handle is serialized with other users of NativeLoader.lock.
        synchronized (NativeLoader.lock) {
            nativeHandle = new Native_Class9();
        }

        // On a native playback update, the executor task takes a fresh getStatus() snapshot,
        // resolves the track group for index, and passes it to each listener registered at that
        // moment.
        nativeHandle.setHandler1(new Native_Class9.IHandler_1() {
            @Override
            public final void call(final int index, int mediaType, int selectionState, final boolean fullRefreshRequired) throws Exception {
                executor.submit(new Runnable() {
                    @Override
                    public final void run() {
                        ArrayList<PlaybackListener> activeListeners = new ArrayList<>();
                        synchronized (listenersLock) {
                            activeListeners.addAll(listeners);
                        }
                        TrackGroup group = getStatus().getTrackGroup(index);
                        for (PlaybackListener x : activeListeners)
                            x.onPlaybackUpdate(group);
                    }
                });
            }
        });
        // On a native switch notification, the executor task copies switchListeners under its
        // lock.
        nativeHandle.setHandler2(new Native_Class9.IHandler_2() {
            @Override
            public final void call(int newObjectId, int newTrackType, long newSessiondId) throws Exception {

                executor.submit(new Runnable() {
                    @Override
                    public final void run() {
                        ArrayList<MediaProxy.IRepresentationSwitchListener> activeList = new ArrayList<>();
                        synchronized (switchListenersLock) {
                            activeList.addAll(switchListeners);
                        }
                        for (MediaProxy.IRepresentationSwitchListener x : activeList) {
                        }
                    }
                });
            }
        });

        // The handler reads owner.listener on each request, so a listener set after construction
        // is seen.
        final NativeSessionHost owner = this;
        // Blocks the native thread on the engine's future, so the native call returns only after
        // the license step has finished. With no engine it returns without making a request.
        nativeHandle.setHandler3(new Native_Class9.IHandler_3() {
            @Override
            public final void call(Native_Class9.internal_class_3 request) throws Exception {
                if (owner.listener == null)
                    throw new DrmException(DrmException.XDRM_ERROR.XDRM_E_NOTIMPL);
                try {
                    final SessionHostListener currentRef = owner.listener;
                    final Request reference = new Request(request);
                    if (currentRef.player.engine != null) {
                        currentRef.player.engine.requestLicense(reference).get();
                    }
                } catch (ExecutionException e) {
                    // The ExecutionException is unwrapped so the engine's own exception
                    // propagates. A cause that is not an Exception is thrown still wrapped.
                    Throwable cause = e.getCause();
                    if (cause != null && cause instanceof Exception)
                        throw (Exception) cause;
                    throw e;
                }
            }
        });
    }

    /**
     * Read by the license handler on every request; while it is null, requests fail with
     * XDRM_E_NOTIMPL.
     */
    SessionHostListener listener;

    //region Call Methods
    public final void seekTo(Timestamp start, boolean exactSeek) {
        // The Timestamp is converted to its native record first, and a constant 1.0f is passed as
        // the third argument.
        nativeHandle.method_15(toNative(start), exactSeek, 1.0f);
    }

    public final PlaybackInfo getStatus() {
        // Each call wraps a fresh native status object in a new PlaybackInfo; handler 1 calls this
        // once per event.
        Native_Class10 tmp = nativeHandle.method_11();
        return new PlaybackInfo(tmp);
    }
    //endregion
}
