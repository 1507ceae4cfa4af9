/*
 * Callers pass the status as a plain int code rather than an enum.
 */
package unnamed;

/**
 * Told when the DRM libraries change status (3 all present, 2 downloading, 0 none or cleared,
 * 4 failed).
 */
public interface LibraryStatusListener {

    void onStatusChanged(int status);
}
