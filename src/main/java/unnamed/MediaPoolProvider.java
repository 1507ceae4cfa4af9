/*
 * Builds a fixed map of three request pools under uid 0, 1 and 2 at construction, then serves
 * lookups by uid and copies of the whole set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * simple request pool provider
 */
public final class MediaPoolProvider extends PoolProvider {

	/**
	 * Filled only in the constructor and never changed afterwards, so the set of pools is fixed
	 * for the provider's life.
	 */
	private HashMap<Integer, RequestPool> types = null;

	@Override
	public final RequestPool getPool(int uid) {
		// Returns null for any uid other than 0, 1 and 2.
		return types.get(uid);
	}

	@Override
	public final ArrayList<RequestPool> getPools() {
		// Returns a new list on each call, in HashMap order rather than uid order.
		return new ArrayList<RequestPool>(types.values());
	}

	/**
	 * constructeur
	 */
	public MediaPoolProvider() {
		// init
		types = new HashMap<Integer, RequestPool>();

		RequestPool t = new RequestPool(0, "images", 3);
		types.put(0, t);

		// Built with the single-argument constructor, unlike the other two types.
		t = new RequestPool("xml");
		types.put(1, t);

		t = new RequestPool(2, "Movies", 3);
		types.put(2, t);

	}

}
