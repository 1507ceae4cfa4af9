package unnamed;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * simple request pool provider
 */
public final class DefaultMediaTypes extends PoolProvider {

	private HashMap<Integer, MediaType> types = null;

	@Override
	public final MediaType getPool(int uid) {
		// Returns null for any uid other than 0, 1 and 2.
		return types.get(uid);
	}

	@Override
	public final ArrayList<MediaType> getPools() {
		// Returns a new list on each call, in HashMap order rather than uid order.
		return new ArrayList<MediaType>(types.values());
	}

	/**
	 * constructeur
	 */
	public DefaultMediaTypes() {
		// init
		types = new HashMap<Integer, MediaType>();

		MediaType t = new MediaType(0, "images", 3);
		types.put(0, t);

		// Built with the single-argument constructor, unlike the other two types.
		t = new MediaType("xml");
		types.put(1, t);

		t = new MediaType(2, "Movies", 3);
		types.put(2, t);

	}

}
