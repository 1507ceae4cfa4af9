package unnamed;

/** Represents a range of data inside the HLS stream
 */
public interface StreamRange
{
    /** Gets the start of this StreamRange
     */
    int getStart();

    /** Gets the End of this stream range.
     */
    int getEnd();
}
