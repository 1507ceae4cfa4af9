/*
 * Performs one license exchange on a worker thread: builds a challenge from the session's token
 * and custom data, has the session turn it into a response, then gives that response to the
 * request through method_6, which yields an acknowledgement string, and through method_5. Thread
 * interruption is checked between stages and ends the call with InterruptedException.
 */
package unnamed;

import com.microsoft.playready2.DrmException;
import com.microsoft.playready2.DrmExceptionWithCustomData;

import java.util.concurrent.Callable;

final class LicenseCallable implements Callable<String>
{
  private DrmSession session = null;
  private NativeSessionHost.Request request = null;

  // Overrides

  @Override
  public final String call()
      throws Exception
  {
    return fetchLicense();
  }

  // External

  public LicenseCallable( final NativeSessionHost.Request request, final DrmSession session)
  {
    this.request = request;
    this.session = session;
  }

  // Internal

  private String fetchLicense() throws Exception
  {
    if (Thread.interrupted())
      throw new InterruptedException();

    String token = null;
    String customData = session.getCustomData();

    if (customData == null || customData.isEmpty())
    {
      // Sin custom data se continúa igualmente
    }

    final SessionInfo sessionInfo = session.getSessionInfo();

    if (sessionInfo != null) {
      // Without session info the token stays null.
      token = sessionInfo.token;
    }
    final LicenseMapper.LicenseResponse payload = LicenseMapper.fromNative( request.request.method_4( token, customData));

    if (Thread.interrupted())
      throw new InterruptedException();
    final byte[] response = session.processResponse( payload.data, payload.contentType);

    if (Thread.interrupted())
      throw new InterruptedException();

    DrmException pending = null;
    String ack = null;

    try
    {
      ack = this.request.request.method_6( response);
      // A null acknowledgement becomes an empty string, so a later method_5 failure is still
      // wrapped with custom data.
      if ( ack == null)
        ack = "";
    }
    catch( final DrmException e)
    {
      // Held so method_5 still runs; it is thrown only if method_5 succeeds.
      pending = e;
    }
    try
    {
      this.request.request.method_5( response);
    }
    catch( final DrmException e)
    {
      // ack is null only when method_6 threw; in that case the method_5 exception is thrown
      // instead of the held one.
      if ( ack != null)
        throw new DrmExceptionWithCustomData( e, ack);
      throw e;
    }
    if ( pending != null)
      throw pending;
    return ack;

  }

}
