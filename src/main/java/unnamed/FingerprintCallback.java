/*
 * The two calls are independent, and the interface fixes no order between onResult and onFinished.
 */
package unnamed;

/**
 * Two separate signals: a boolean outcome and a plain completion notice.
 */
public interface FingerprintCallback
{
    void onResult(boolean result);

    void onFinished();
}
