/*
 * Runs license requests on a cached thread pool, wrapping each request in a LicenseCallable inside
 * a LicenseTask.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DrmTaskExecutor extends LicenseManager implements LicenseRequester
{
  private final ExecutorService executor = Executors.newCachedThreadPool();

  DrmTaskExecutor()
  {
    final LicenseAcquirer license = new LicenseAcquirer();
    onAcquired( license);
  }

  @Override
  protected final void finalize()
    throws Throwable
  {
    executor.shutdown();
  }

  @Override
  public final LicenseFuture requestLicense( final NativeSessionHost.Request request)
  {
    // The plugin field inherited from LicenseManager serves as the callable's session.
    final LicenseCallable callable = new LicenseCallable( request, plugin);
    final LicenseTask task = new LicenseTask( callable);

    // Under the task's monitor, a finished task is reported through onResult at once; otherwise
    // this executor is added to its listeners before the task is submitted.
    synchronized( task)
    {
      if (task.done)
      {
        onResult( task);
      }
      else
      {
        task.listeners.add( this);
      }
    }

    executor.submit( task);
    return task;
  }
}
