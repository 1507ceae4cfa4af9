package unnamed;

/**
 * An {@link AcquisitionCallback} that can also start license requests.
 */
interface LicenseRequester extends AcquisitionCallback {

    /**
     * Starts a license request and returns the future that will carry its result.
     */
    LicenseFuture requestLicense(NativeSessionHost.Request request);

}
