/*
 * Media info for one group index of a native handle: a() maps the native type number to a
 * MediaType by ordinal, and b() wraps the same index in a NativeSingle.
 */
package unnamed;

import com.microsoft.playready2.MediaInfo;
import com.microsoft.playready2.Native_Class10;

final class IndexedMediaInfo implements MediaInfo
{
  private int index;
  private Native_Class10 nativeHandle;

  // Overrides

  @Override
  public final MediaType a()
  {
    return MediaType.values()[nativeHandle.method_33( index)];
  }

  @Override
  public final StreamRange b()
  {
    return new NativeSingle( nativeHandle, index);
  }

  // External

  IndexedMediaInfo( final Native_Class10 nativeHandle, final int index)
  {
    this.nativeHandle = nativeHandle;
    this.index = index;
  }
}
