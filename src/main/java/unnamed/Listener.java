package unnamed;

/**
 * Told of an HTTP client's events; the SDK needs none of them.
 */
interface Listener {
}
