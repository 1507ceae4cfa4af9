/*
 * Media info for one track, addressed by a group index held as typeIndex and a track index: a()
 * maps the native type number to a MediaType by ordinal, and b() returns a NativeRange over the
 * same pair.
 */
package unnamed;

import com.microsoft.playready2.MediaInfo;
import com.microsoft.playready2.Native_Class10;

final class TypedTrackInfo implements MediaInfo
{
  private int trackIndex;
  private int typeIndex;
  private Native_Class10 nativeHandle;

  // Overrides

  @Override
  public final MediaType a()
  {
    return MediaType.values()[nativeHandle.method_16( typeIndex, trackIndex)];
  }

  @Override
  public final StreamRange b()
  {
    return new NativeRange( nativeHandle, typeIndex, trackIndex);
  }

  // External

  TypedTrackInfo(
    final Native_Class10 nativeHandle,
    final int typeIndex, final int trackIndex
  ){
    this.nativeHandle = nativeHandle;
    this.typeIndex = typeIndex;
    this.trackIndex = trackIndex;
  }
}
