package unnamed;

import java.util.ArrayList;

/**
 * this provider only defines a default pool, and thus every {@link RequestTask} will be executed in the same pool.
 */
public final class DefaultPoolProvider extends PoolProvider {

    /**
     * The only pool has id 0 and 3 threads, so at most three requests run at once and the rest
     * wait in the queue.
     */
    private RequestPool defaultPool = new RequestPool(0, "Default", 3);

    @Override
    public final RequestPool getPool(int id) {

        // Any id other than 0 gives null, so startRequest returns -1.
        switch (id) {
            case 0:
                return defaultPool;
            default:
                return null;
        }
    }

    @Override
    public final ArrayList<RequestPool> getPools() {

        ArrayList<RequestPool> pools = new ArrayList<RequestPool>();
        pools.add(defaultPool);
        return pools;
    }

}
