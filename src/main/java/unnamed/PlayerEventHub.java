package unnamed;

import java.util.ArrayList;

import unnamed.DrmMediaPlayer.CompleteListener;
import unnamed.DrmMediaPlayer.InfoListener;
import unnamed.DrmMediaPlayer.Listener;
import unnamed.DrmMediaPlayer.Marker;
import unnamed.DrmMediaPlayer.PreparedListener;
import unnamed.DrmMediaPlayer.SeekListener;
import unnamed.DrmMediaPlayer.StopListener;

/**
 * For each event this holds a listener list plus one single listener, each pair guarded by its own
 * lock. Dispatchers copy the listeners under the lock and call them outside it.
 */
public final class PlayerEventHub {

    public ArrayList<StopListener> preparedListeners = new ArrayList<StopListener>();
    StopListener preparedListener = null;
    public Object preparedLock = new Object();

    public ArrayList<CompleteListener> completionListeners = new ArrayList<CompleteListener>();
    CompleteListener completionListener = null;
    public Object completionLock = new Object();

    ArrayList<Marker> bufferingListeners = new ArrayList<Marker>();
    Marker bufferingListener = null;
    Object bufferingLock = new Object();

    public ArrayList<PreparedListener> progressListeners = new ArrayList<PreparedListener>();
    PreparedListener progressListener = null;
    public Object progressLock = new Object();

    ArrayList<Listener> videoSizeListeners = new ArrayList<Listener>();
    Listener videoSizeListener = null;
    Object videoSizeLock = new Object();

    public ArrayList<SeekListener> infoListeners = new ArrayList<SeekListener>();
    SeekListener infoListener = null;
    public Object infoLock = new Object();

    public ArrayList<InfoListener> errorListeners = new ArrayList<InfoListener>();
    InfoListener errorListener = null;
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
        ArrayList<InfoListener> listeners = new ArrayList<InfoListener>();
        synchronized (this.errorLock) {
            if (this.errorListener != null) {
                listeners.add(this.errorListener);
            }
            listeners.addAll(this.errorListeners);
        }
        // Stops at the first listener that returns without throwing; a listener that throws is
        // skipped and the next is tried. With no listeners, the result is false.
        for (InfoListener listener : listeners) {
            try {
                listener.onInfo(this.player, what, extra);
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
        ArrayList<SeekListener> notify = new ArrayList<SeekListener>();
        synchronized (this.infoLock) {
            notify.addAll(this.infoListeners);
            if (this.infoListener != null) {
                notify.add(this.infoListener);
            }
        }
        // Every listener is called; an exception from one does not stop the rest.
        for (SeekListener listener : notify) {
            try {
                listener.onSeek(what);
            } catch (Exception ignore) {
            }
        }
        // Always reports the info event as not handled.
        return false;
    }
}
