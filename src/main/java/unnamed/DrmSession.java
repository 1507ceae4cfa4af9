/*
 * Session queried by LicenseCallable for custom data and session info, and asked to turn a
 * challenge into a response.
 */
package unnamed;

public interface DrmSession
{
  byte[] processResponse( final byte[] payload, final String type)
    throws Exception;

  String getCustomData();


  SessionInfo getSessionInfo();

}
