/*
 * Runs RequestTask objects on one fixed-size thread pool per RequestPool, built once from the
 * provider's pool list at construction. submitRequest routes a task to the pool matching its pool
 * id and records its Future under the task id, which cancelRequest then looks up. The three public
 * methods synchronize on the manager.
 */
package unnamed;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ExecutorManager {

    /**
     * the provider we will create the threads we need from.
     */
    private PoolProvider poolProvider = null;

    /**
     * the futures of the submitted requests, to check on them or cancel them when needed.
     */
    private HashMap<Integer, WeakReference<Future<?>>> futures = new HashMap<Integer, WeakReference<Future<?>>>();

    /**
     * the executors referenced by their pool id. So every Request with the same Pool id will go through to the same executor.
     */
    private HashMap<Integer, ThreadPoolExecutor> executors = new HashMap<Integer, ThreadPoolExecutor>();

    public ExecutorManager(PoolProvider poolProvider) {
        this.poolProvider = poolProvider;
        this.createExecutors();
    }

    private void createExecutors() {
        LinkedBlockingQueue<Runnable> queue;
        for (RequestPool pool : poolProvider.getPools()) {
            queue = new LinkedBlockingQueue<Runnable>();
            // Core and maximum size are both threadCount and the queue is unbounded, so the pool
            // never grows past threadCount. With the default pool's three threads, a fourth task
            // waits in the queue until a thread frees.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(pool.threadCount, pool.threadCount,
                    25L, TimeUnit.SECONDS,
                    queue,
                    new NamedThreadFactory(pool.name));
            executors.put(pool.id, executor);
        }
    }

    public final synchronized void submitRequest(RequestTask msg) {

        // don't execute twice the same request
        if (!futures.containsKey(msg.taskId)) {
            // The pool id must be one registered by createExecutors, otherwise get yields null.
            // Entries stay in futures after the task finishes, so a task id already seen is not
            // submitted again.
            Future<?> future = executors.get(msg.pool.id).submit(msg);
            futures.put(msg.taskId, new WeakReference<Future<?>>(future));
        }
    }

    public final synchronized boolean cancelRequest(int id) {

        if (!futures.containsKey(id)) {
            return false;
        }
        // The reference is weak, so once the Future has been collected this returns false and
        // leaves the entry in place.
        Future<?> f = futures.get(id).get();
        if (f == null) {
            return false;
        } else if (f.isDone()) {
            futures.remove(id);
            return false;
        }
        // Passing false means a running task is not interrupted, though its Future is still marked
        // cancelled.
        boolean result = f.cancel(false);
        if (result) {
            futures.remove(id);
        }

        return result;
    }

    public final synchronized void shutdownAll() {

        for (ThreadPoolExecutor executor : executors.values()) {
            executor.shutdown();
        }
    }

    final class NamedThreadFactory implements ThreadFactory {

        private final AtomicInteger threadCounter = new AtomicInteger(1);
        private String namePrefix = null;

        public NamedThreadFactory(String poolName) {
            this.namePrefix = "Thread for " + poolName + " #";
        }

        @Override
        public final Thread newThread(Runnable runnable) {

            // Numbering starts at 1 for each factory, giving names like "Thread for Default #1".
            return new Thread(runnable, namePrefix + threadCounter.getAndIncrement());
        }

    }

}
