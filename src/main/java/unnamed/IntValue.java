/*
 * Mutable holder for one int, set at construction and freely reassignable.
 */
package unnamed;

public final class IntValue
{
    public int value = -1;

    public IntValue(int initialValue)
    {
        this.value = initialValue;
    }
}
