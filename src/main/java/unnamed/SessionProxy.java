/*
 * Reads raw stream bytes from the native session by start offset and length, and carries a
 * timeBase Timestamp that starts at 0 ms.
 */
package unnamed;

/** Reads stream data through a NativeSessionHost.
 */
public final class SessionProxy
{
    public SessionProxy(NativeSessionHost sessionHost)
    {
        this.session = sessionHost;
    }

    NativeSessionHost session;

    public final byte[] fetchData(int start, int length)
    {
        return this.session.nativeHandle.method_10(start, length);
    }

    public NativeSessionHost.Timestamp timeBase = new NativeSessionHost.Timestamp(0,1000);
}
