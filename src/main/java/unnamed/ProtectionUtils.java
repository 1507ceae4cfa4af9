package unnamed;

import android.util.Base64;

import java.io.IOException;

/**
 * Base64 for the SDK's keys, headers and manifests.
 */
public final class ProtectionUtils {

    private ProtectionUtils() {
    }

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String data) throws IOException {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static byte[] decode(byte[] data) throws IOException {
        try {
            return Base64.decode(data, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static byte[] decodeBytes(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
