/*
 * Track structure of a native handle: the constructor reads the group count once and builds one
 * TrackGroup per index, while duration and position are read from the handle on each call.
 */
package unnamed;

import com.microsoft.playready2.Native_Class10;

import java.util.ArrayList;

public final class PlaybackInfo
{
  public ArrayList<TrackGroup> trackGroups = new ArrayList<>();
  private Native_Class10 nativeHandle;

  /**
   * Duracion del contenido
   *
   * @return
   *   Duracion del contenido
   */
  public final long getDuration()
  {
    return nativeHandle.method_52();
  }

  public final long getPosition()
  {
    return nativeHandle.method_7();
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside 0 to count minus 1.
   */
  public final TrackGroup getTrackGroup( final int index)
  {
    return trackGroups.get( index);
  }

  // External

  PlaybackInfo( Native_Class10 nativeHandle)
  {
    this.nativeHandle = nativeHandle;
    final int count = this.nativeHandle.method_4();

    for( int i = 0; i < count; i++)
    {
      TrackGroup group = new TrackGroup( this.nativeHandle, i);
      trackGroups.add( group);
    }
  }
}
