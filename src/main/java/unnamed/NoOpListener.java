package unnamed;

/**
 * An empty {@link Listener} implementation.
 */
public final class NoOpListener implements Listener {}
