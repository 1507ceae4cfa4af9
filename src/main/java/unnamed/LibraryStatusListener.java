package unnamed;

/**
 * Told when the DRM libraries change status (0 ready, 2 loading, 3 failed, 4 refused).
 */
public interface LibraryStatusListener {

    void onStatusChanged(int status);
}
