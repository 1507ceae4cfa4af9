/*
 * Exposes a start/end pair from a native stream. Both getters pass the stored pair to the native
 * stream on each call instead of returning the stored values directly.
 */
package unnamed;

import com.microsoft.playready2.Native_Class10;

/** This Class Wraps Some Range from the Underlying Native HLS Stream
 */
public final class NativeRange implements StreamRange
{
    private int start;
    private int end;

    @Override
    public final int getStart() {
        return nativeStream.method_27(start,end);
    }

    @Override
    public final int getEnd() {
        return nativeStream.method_28(start,end);
    }

    private Native_Class10 nativeStream;

    NativeRange(Native_Class10 stream, int start, int end)
    {
        this.nativeStream = stream;
        this.start = start;
        this.end = end;
    }
}
