package unnamed;

/**
 * Callback receiving a DRM session object.
 */
interface AcquisitionCallback {
    /**
     *
     * @param acquisitionPlugin is the DRM session object to use.
     */
    void onAcquired(DrmSession acquisitionPlugin);
}
