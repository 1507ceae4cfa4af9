/*
 * Receives either data for a numbered request or an error.
 */
package unnamed;

import com.cytavex.hss.data.HSSError;

public interface DownloadCallback {
    void onData(int requestId, byte[] data, String url);

    void onError(int error, HSSError hSSError);
}
