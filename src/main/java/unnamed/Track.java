/*
 * One track inside a group, addressed on the native handle by group index and track index; support
 * and media info are asked of the handle.
 */
package unnamed;

import com.microsoft.playready2.MediaInfo;
import com.microsoft.playready2.Native_Class10;

public final class Track
{
  private Boolean supported = false;
  private Native_Class10 nativeHandle;
  private TrackGroup trackGroup;

  private int trackIndex;
  private int groupIndex;

  public final boolean isSupported()
  {
    return nativeHandle.method_15( groupIndex, trackIndex);
  }

  public final MediaInfo getMediaInfo()
  {
    return new TypedTrackInfo( nativeHandle, groupIndex, trackIndex);
  }

  // External

  Track(
    final TrackGroup trackGroup, final Native_Class10 nativeHandle,
    final int childIndex, final int selectionIndex
  ){
    this.nativeHandle = nativeHandle;

    // TrackGroup passes its own index as childIndex and its loop counter as selectionIndex.
    this.groupIndex = childIndex;
    this.trackIndex = selectionIndex;
    this.trackGroup = trackGroup;

    // Computed once here, while isSupported queries the handle on every call.
    supported = isSupported();
  }
}
