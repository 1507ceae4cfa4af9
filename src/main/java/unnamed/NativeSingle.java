/*
 * Exposes one indexed entry of a native stream as a StreamRange. Both bounds are fetched from the
 * native stream on each call using the stored index.
 */
package unnamed;

import com.microsoft.playready2.Native_Class10;

public final class NativeSingle implements StreamRange
{
    /** Index that this single value represents */
    private int index;

    @Override
    public final int getStart() {
        return nativeStream.method_44(index);
    }

    @Override
    public final int getEnd() {
        return nativeStream.method_45(index);
    }

    private Native_Class10 nativeStream;

    NativeSingle(Native_Class10 stream, int index)
    {
        this.nativeStream = stream;
        this.index = index;
    }
}
