/*
 * Single-method callback that receives one untyped result through onResult.
 */
package unnamed;

public interface ResultCallback {
    void onResult(Object obj);
}
