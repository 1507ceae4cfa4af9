/*
 * Future whose result is the acknowledgement string of a license request.
 */
package unnamed;

import java.util.concurrent.Future;

public interface LicenseFuture extends Future<String>
{
}
