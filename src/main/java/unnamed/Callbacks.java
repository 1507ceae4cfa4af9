/*
 * Holds small nested callback interfaces shared across the code, from a no-argument action to a
 * marker type with no methods.
 */
package unnamed;

public final class Callbacks
{
    /**Simple callback without arguments*/
    public interface Callback
    {
        void execute();
    }

    public interface EnumListener
    {
        void onEnumChanged(Enum stateValue);
    }

    public interface StateChecker
    {
        boolean isEnabled();
        boolean isActive();
    }

    public interface Marker
    {
        
    }
}
