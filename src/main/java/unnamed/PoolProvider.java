package unnamed;

import java.util.ArrayList;

/**
 * This class should be used to handle all the pools you need in your app.
 *
 * @see {@link RequestPool}
 */
public abstract class PoolProvider {

    /**
     * gets a pool from its id.
     *
     * @param id the id of the pool
     * @return a RequestPool instance, or null if the id is not found/defined.
     */
    public abstract RequestPool getPool(int id);

    /**
     * /!\ always give this provider a RequestPool with id = 0, to avoid unexpected errors
     *
     * @return an arraylist of all pools found in this provider.
     */
    public abstract ArrayList<RequestPool> getPools();
}
