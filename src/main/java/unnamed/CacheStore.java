/*
 * Persists an offline key set id through the CryptoManager singleton, under a file name built from
 * the hex of the content's init data.
 */
package unnamed;

import com.cytavex.tools.security.CryptoManager;

import java.nio.ByteBuffer;

/**
 * Keeps the Widevine offline key set of a content, found by its init data, in the secure store.
 */
public final class CacheStore {

    private CacheStore() {
    }

    /** Stores the key set id with its expiry time (ms, -1 for none). */
    public static void storePayload(byte[] initData, byte[] keySetId, long expiresAtMs) {
        CryptoManager store = CryptoManager.getInstance();
        if (store == null)
            return;
        // The payload is an 8-byte big-endian expiry followed by the raw key set id; with no
        // CryptoManager instance the call stores nothing and reports nothing.
        byte[] payload = ByteBuffer.allocate(8 + keySetId.length).putLong(expiresAtMs).put(keySetId).array();
        store.writeFile(payload, "wv_" + StorageUtils.toHex(initData));
    }
}
