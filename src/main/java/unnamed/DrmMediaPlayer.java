/*
 * Wraps a session host and a proxy player behind a media-player style API with listener
 * interfaces. The constructor wires the license engine, the event hub, the surface state, the
 * clock and the session, registers the event dispatcher in the session's listener list, and builds
 * a timer task that reports the playback position back to the session. start maps the requested
 * position through the session's native handle into a time base, builds and plays a fresh
 * HlsProxyPlayer, records duration and time base in the clock, then notifies start listeners.
 * Player, source, session and clock are shared state guarded by lock, and release runs stop before
 * clearing every listener list in the hub.
 */
package unnamed;

import android.view.SurfaceHolder;

import com.microsoft.playready2.Native_Class9;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public final class DrmMediaPlayer implements AcquisitionCallback {

  public interface InfoListener
  {
    boolean onInfo(int what);
  }


  public interface CompleteListener
  {
    void onComplete();
  }

  public interface PlayerErrorListener
  {
    boolean onError(DrmMediaPlayer player, int what, int extra);
  }

  public interface PreparedListener{

     void onPrepared();

   }





  public interface VideoSizeListener
  {}

  public interface BufferingListener
  {}

  /**
   * Listener que se invoca al terminar {@link #start(long)}
   */
  public interface StartListener
  {
    void onStarted(DrmMediaPlayer player);
  }







  interface ErrorListener
  {
    void onError(Exception e);
  }




  /**
   * Receives every DRM session passed to onAcquired.
   */
  LicenseRequester engine = null;
  public NativeSessionHost session = null;
  public SessionProxy source = null;

  /**
   * {@link HlsProxyPlayer} que se encarga de reproducir los contenidos
   */
  public HlsProxyPlayer player = null;

  public String dataSource = null;
  public Timer positionTimer = null;

  public TimerTask positionTask = null;

  /**
   * Added to the session's listener list in the constructor, under the session's own
   * listenersLock.
   */
  private EventDispatcher eventListener = null;


  public PlayerEventHub eventDispatcher = null;


  /**
   * Estado del la surface (ya sea SurfaceView o SurfaceTexture).
   */
  public HlsProxyPlayer.Output surfaceState = null;

  /**
   * start stores the duration (status duration divided by 1000) in startTime and the time base in
   * endTime, and stop resets both to 0, so getCurrentPosition reads them as offsets.
   */
  public PlaylistFormatter clock = null;



  /**
   * Guards player, source, session and clock; the position timer task and the public methods all
   * take it.
   */
  public final Object lock = new Object();

  /**
   * True while start runs; isPlaying reads it without taking lock, so it answers false during
   * start even if another thread holds lock.
   */
  private boolean preparing = false;

  protected DrmMediaPlayer()
  {
    engine = new DrmTaskExecutor();
    eventDispatcher = new PlayerEventHub( this);
    this.eventListener = new EventDispatcher();
    surfaceState = new HlsProxyPlayer.Output();
    clock = new PlaylistFormatter();
    session = new NativeSessionHost();

    NativeSessionHost sessionDispather = session;

    EventDispatcher listener = eventListener;
    synchronized( sessionDispather.listenersLock)
    {
      sessionDispather.listeners.add( listener);
    }

    session.listener = new SessionHostListener( this);

    final DrmMediaPlayer self = this;

    // Each run holds lock: while a player is playing it sends the current position to the session
    // at scale 1000 with flag true, otherwise it sends zero with flag false.
    positionTask = new TimerTask()
    {
      @Override
      public final void run()
      {
        synchronized( self.lock)
        {
          // After the session is gone the task does nothing.
          if ( self.session == null)
            return;

          if ( self.player != null && self.player.isPlaying())
          {
            long position = self.getCurrentPosition();

            NativeSessionHost.Timestamp t =
                new NativeSessionHost.Timestamp( position, 1000L);
            self.session.seekTo( t, true);
          }
          else
          {
            NativeSessionHost.Timestamp t =
                new NativeSessionHost.Timestamp( 0L, 1000L);
            self.session.seekTo( t, false);
          }
        }
      }
    };
  }

  /**
   * Crea una nueva instancia de esta clase.
   */

  public static DrmMediaPlayer create()
  {
    return new DrmMediaPlayer();
  }

  /**
   * Duración del vídeo
   *
   * @return
   *   Duración del vídeo
   */

  public final long getDuration()
  {
    // Returns 0 without a session; otherwise the status duration divided by 1000, so 120000 gives
    // 120.
    synchronized( lock)
    {
      if ( session == null)
        return 0L;


      PlaybackInfo status = session.getStatus();

      return status.getDuration() / 1000L;
    }
  }

  /**
   * Posición actual del vídeo
   *
   * @return
   *   Posición del vídeo
   */

  public final long getCurrentPosition()
  {
    synchronized( lock)
    {
      long initialPosition = 0L;
      long position = 0L;

      if ( player != null)
      {
        position = player.getCurrentPosition();
        initialPosition = player.getInitialPosition();
      }


      // With no player, or a zero position or initial position, the result is the clock sum alone;
      // after stop both parts are 0, so it returns 0.
      if ( position == 0L || initialPosition == 0L)
      {
        return clock.startTime + clock.endTime;
      }

      // Example: initialPosition 500 and endTime 2000 give distance 1500; 500 < 1500, so the clock
      // sum is added. With initialPosition 1900 the distance is 100 and the raw player position is
      // returned.
      final long distanceToStart = Math.abs( initialPosition - clock.endTime);

      final boolean fromStart = ( initialPosition < distanceToStart);

      if ( fromStart)
        position += clock.startTime + clock.endTime;

      return position;
    }
  }

  /**
   * Si el contenido se esta reproduciendo
   *
   * @return booleano de reproducción
   */

  public final boolean isPlaying()
  {
    if ( preparing)
      return false;

    synchronized( lock)
    {
      if ( player == null)
        return false;

      return player.isPlaying();
    }
  }

  /**
   * Inicia la reproducción desde la posición indicada y avisa a los
   * {@link StartListener} registrados.
   */

  public final void start( final long position) throws Exception
  {
    synchronized( lock)
    {
      preparing = true;
      final Long p = position;

      // Si ya existe un reproductor, se libera
      if ( player != null)
      {
        isPlaying();
        player.release();
        player = null;
      }

      // A new proxy over the same session is built on every start.
      final SessionProxy source = new SessionProxy( session);
      final NativeSessionHost.Timestamp newTime = new NativeSessionHost.Timestamp( p, 1000L);
      // The requested position is wrapped at scale 1000, converted to native form, passed through
      // the session's native handle, and the converted result becomes the proxy's time base.
      final Native_Class9.internal_class_7 nativeTimestamp = source.session.nativeHandle.method_17( NativeSessionHost.toNative( newTime));

      source.timeBase = NativeSessionHost.toTimestamp( nativeTimestamp);

      HlsProxyPlayer newPlayer = null;

      try
      {
        // Gets the shared surfaceState, which setDisplay fills even when no player exists.
        newPlayer = new HlsProxyPlayer( source, eventDispatcher, surfaceState);
        newPlayer.play();

        PlaybackInfo status = session.getStatus();
        clock.startTime = status.getDuration() / 1000L;
        clock.endTime = source.timeBase.toMillis();

        // Player and source are assigned only after play succeeds; on failure the previous player
        // is already released and the field stays null.
        player = newPlayer;
        this.source = source;
      }
      catch ( final Throwable t)
      {
        // Si hay un error iniciando el reproductor, liberar el recurso
        if ( newPlayer != null)
          newPlayer.release();

        throw t;
      }

      PlayerEventHub dispatcher = eventDispatcher;

      ArrayList<StartListener> listeners =
          new ArrayList<StartListener>();

      synchronized (dispatcher.startLock)
      {
        // Copied under startLock so listeners can change the lists while they are being called.
        listeners.addAll(dispatcher.startListeners);

        if (dispatcher.startListener != null) {
          listeners.add(dispatcher.startListener);
        }
      }

      // Each listener's exception is swallowed so one failing listener does not keep the rest from
      // being called.
      for (StartListener l : listeners)
      {
        try
        {
          l.onStarted(dispatcher.player);
        }
        catch ( Exception e)
        {
        }
      }
      preparing = false;
    }
  }

  /**
   * Detener contenido sin momento para retomar.
   *
   * @throws IllegalStateException
   */

  public final void stop() throws IllegalStateException
  {

    synchronized(lock)
    {
      // Releases the player, drops the proxy, calls method_13 on the session's native handle and
      // zeroes the clock, so getCurrentPosition returns 0 until the next start.
      if (positionTimer != null)
      {
        positionTimer.cancel();
      }

      if (player != null)
      {
        player.release();
        player = null;
      }

      if (source != null)
      {
        source = null;
      }

      if (session != null)
      {
        session.nativeHandle.method_13();
      }

      clock.startTime = 0L;
      clock.endTime = 0L;

    }
  }

  /**
   * Se indica donde se mostrará el vídeo.
   */

  public final void setDisplay(SurfaceHolder holder)
  {
    synchronized( lock)
    {
      HlsProxyPlayer.Output state = surfaceState;

      // Stored even without a player so later players get it; an existing player receives it at
      // once.
      state.holder = holder;
      state.surface = null;

      if ( player != null)
        player.setDisplay( holder);
    }
  }

  /**
   * Detiene la reproducción con {@link #stop()} y elimina todos los listeners registrados.
   */

  public final void release()
  {
    stop();
    PlayerEventHub dispatcher = eventDispatcher;

    // Each listener kind is cleared, both its list and its single listener, under that kind's own
    // lock in the hub.
    synchronized( dispatcher.preparedLock)
    {
      dispatcher.preparedListeners.clear();
      dispatcher.preparedListener = null;
    }

    synchronized( dispatcher.bufferingLock)
    {
      dispatcher.bufferingListeners.clear();
      dispatcher.bufferingListener = null;
    }

    synchronized( dispatcher.completionLock)
    {
      dispatcher.completionListeners.clear();
      dispatcher.completionListener = null;
    }

    synchronized( dispatcher.startLock)
    {
      dispatcher.startListeners.clear();
      dispatcher.startListener = null;
    }

    synchronized( dispatcher.errorLock)
    {
      dispatcher.errorListeners.clear();
      dispatcher.errorListener = null;
    }

    synchronized( dispatcher.infoLock)
    {
      dispatcher.infoListeners.clear();
      dispatcher.infoListener = null;
    }

    synchronized( dispatcher.videoSizeLock)
    {
      dispatcher.videoSizeListeners.clear();
      dispatcher.videoSizeListener = null;
    }
  }
  @Override
  public final void onAcquired(final DrmSession session)
  {
    this.engine.onAcquired( session);
  }

}
