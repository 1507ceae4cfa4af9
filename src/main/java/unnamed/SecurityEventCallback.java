/*
 * Abstract receiver for a security event passed as an IntValue.
 */
package unnamed;

public abstract class SecurityEventCallback {
    public abstract void onSecurityEvent(IntValue intValue);
}
