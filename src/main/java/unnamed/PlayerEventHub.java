package unnamed;

import java.util.ArrayList;

import unnamed.DrmMediaPlayer.CompleteListener;
import unnamed.DrmMediaPlayer.PlayerErrorListener;
import unnamed.DrmMediaPlayer.VideoSizeListener;
import unnamed.DrmMediaPlayer.BufferingListener;
import unnamed.DrmMediaPlayer.StartListener;
import unnamed.DrmMediaPlayer.InfoListener;
import unnamed.DrmMediaPlayer.PreparedListener;

/**
 * For each event this holds a listener list plus one single listener, each pair guarded by its own
 * lock. Dispatchers copy the listeners under the lock and call them outside it.
 */
public final class PlayerEventHub {

    public ArrayList<PreparedListener> preparedListeners = new ArrayList<PreparedListener>();
    PreparedListener preparedListener = null;
    public Object preparedLock = new Object();

    public ArrayList<CompleteListener> completionListeners = new ArrayList<CompleteListener>();
    CompleteListener completionListener = null;
    public Object completionLock = new Object();

    ArrayList<BufferingListener> bufferingListeners = new ArrayList<BufferingListener>();
    BufferingListener bufferingListener = null;
    Object bufferingLock = new Object();

    public ArrayList<StartListener> startListeners = new ArrayList<StartListener>();
    StartListener startListener = null;
    public Object startLock = new Object();

    ArrayList<VideoSizeListener> videoSizeListeners = new ArrayList<VideoSizeListener>();
    VideoSizeListener videoSizeListener = null;
    Object videoSizeLock = new Object();

    public ArrayList<InfoListener> infoListeners = new ArrayList<InfoListener>();
    InfoListener infoListener = null;
    public Object infoLock = new Object();

    public ArrayList<PlayerErrorListener> errorListeners = new ArrayList<PlayerErrorListener>();
    PlayerErrorListener errorListener = null;
    public Object errorLock = new Object();

    DrmMediaPlayer player = null;

    PlayerEventHub(DrmMediaPlayer player) {
        this.player = player;
    }

    /**
     * This method will dispatch the error event to the delegate callbacks until one
     * of them handles it without throwing.
     *
     * @param what  is the error code associated with this event.
     * @param extra is the error integer extra info associated with this event.
     * @return a value of true if a listener processed the message. This prevents
     * the execution of {@code onCompletion} once this method returns.
     */
    public final boolean dispatchError(final int what, final int extra) {
        boolean result = false;
        // The single errorListener is tried first, then the list in order.
        ArrayList<PlayerErrorListener> listeners = new ArrayList<PlayerErrorListener>();
        synchronized (this.errorLock) {
            if (this.errorListener != null) {
                listeners.add(this.errorListener);
            }
            listeners.addAll(this.errorListeners);
        }
        // Stops at the first listener that returns without throwing; a listener that throws is
        // skipped and the next is tried. With no listeners, the result is false.
        for (PlayerErrorListener listener : listeners) {
            try {
                listener.onError(this.player, what, extra);
                result = true;
                break;
            } catch (Exception ignore) {
            }
        }
        return result;

    }

    /**
     * This method will dispatch the information event to the delegate callbacks.
     *
     * @param what is the information code associated with this event.
     * @return always false.
     */
    public final boolean dispatchInfo(final int what) {
        // Here the list comes first and the single listener last, the opposite order to
        // dispatchError.
        ArrayList<InfoListener> notify = new ArrayList<InfoListener>();
        synchronized (this.infoLock) {
            notify.addAll(this.infoListeners);
            if (this.infoListener != null) {
                notify.add(this.infoListener);
            }
        }
        // Every listener is called; an exception from one does not stop the rest.
        for (InfoListener listener : notify) {
            try {
                listener.onInfo(what);
            } catch (Exception ignore) {
            }
        }
        // Always reports the info event as not handled.
        return false;
    }
}
