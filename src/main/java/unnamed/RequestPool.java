package unnamed;

/**
 * A request pool: its id, name and number of threads.
 */
public class RequestPool {

    private static int nextId = 100;

    public final int id;
    public final String name;
    public final int threadCount;

    public RequestPool(int id, String name, int threadCount) {
        this.id = id;
        this.name = name;
        this.threadCount = threadCount;
    }

    /** A one-thread pool with an id of its own. */
    public RequestPool(String name) {
        this(nextId++, name, 1);
    }
}
