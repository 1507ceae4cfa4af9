/*
 * One group of tracks on a native handle: the constructor records whether the handle reports the
 * group as supported and builds one Track per entry in the count the handle reports for that
 * index.
 */
package unnamed;

import com.microsoft.playready2.MediaInfo;
import com.microsoft.playready2.Native_Class10;

import java.util.ArrayList;

public final class TrackGroup
{
  int index;
  private Boolean supported = false;
  private Native_Class10 nativeHandle;

  public ArrayList<Track> tracks = new ArrayList<>();

  public final MediaInfo getMediaInfo()
  {
    return new IndexedMediaInfo( nativeHandle, index);
  }

  /**
   * Throws IndexOutOfBoundsException for an index outside the built tracks.
   */
  public final Track getTrack( final int index)
  {
    return tracks.get( index);
  }

  // External

  TrackGroup( final Native_Class10 nativeHandle, final int index)
  {
    this.index = index;
    this.nativeHandle = nativeHandle;

    supported = this.nativeHandle.method_13( this.index);

    final int count = this.nativeHandle.method_5( this.index);

    for( int i = 0; i < count; i++)
    {
      final Track track = new Track( this, this.nativeHandle, this.index , i);
      tracks.add( track);
    }
  }
}
