/*
 * Keeps a single instance that holds the application context and the session state (nonce and
 * identity), which only setNonce, setIdentity and reset change. The device id comes from
 * ANDROID_ID, and its hashed and signed forms return null when that id is missing. The static
 * helpers newSalt, cipher and sign work per request: each salt keys both the AES cipher, together
 * with the service id, and the HMAC. getPassword joins the device id to the stored nonce. init
 * must run first, since getInstance and getAppId give null until then.
 */
package com.cytavex.hss;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.cytavex.hss.exceptions.DeviceIdUnavailableException;
import com.cytavex.tools.security.utils.CUtils;
import com.cytavex.tools.security.utils.Generator;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.StorageUtils;

/**
 * The device's identity towards the HSS server, and the session the server opens for it: the
 * nonce and identity it hands out. Request bodies are ciphered with AES/CTR under a key made from
 * the service id and the request's salt, so the same call deciphers the replies; requests are
 * signed with HMAC-SHA256 under the salt.
 */
public final class HSSAuthentManager {

    private static HSSAuthentManager instance;

    private final Context context;
    private final HSSAgent agent;
    private String nonce;
    private String identity;

    private HSSAuthentManager(Context context, HSSAgent agent) {
        // The application context is kept rather than the one passed in, so the singleton never
        // holds on to an Activity.
        this.context = context.getApplicationContext();
        this.agent = agent;
    }

    public static synchronized void init(Context context, HSSAgent agent) {
        // Only the first call builds the instance; later calls are ignored even if they pass a
        // different context or agent.
        if (instance == null)
            instance = new HSSAuthentManager(context, agent);
    }

    public static HSSAuthentManager getInstance() {
        return instance;
    }

    public String getDeviceId() throws DeviceIdUnavailableException {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Both a null and an empty ANDROID_ID count as unavailable.
        if (id == null || id.length() == 0)
            throw new DeviceIdUnavailableException("No device id");
        return id;
    }

    public String getHashedDeviceId() {
        try {
            // A missing device id turns into null here instead of an exception, and isUsable
            // relies on that null.
            return CUtils.hash(CUtils.encode(getDeviceId()), "MD5");
        } catch (DeviceIdUnavailableException e) {
            return null;
        }
    }

    public String getSignedDeviceId() {
        try {
            // Unlike requests, which use a salt, the device id is signed with the service id as
            // the HMAC key.
            return sign(HSSAgent.getServiceId(), CUtils.encode(getDeviceId()));
        } catch (DeviceIdUnavailableException e) {
            return null;
        }
    }

    /** The ROM the app runs on. */
    public String getUserAgent() {
        return Build.MANUFACTURER + "/" + Build.MODEL + "/Android/" + Build.VERSION.RELEASE + "/" + Build.VERSION.INCREMENTAL;
    }

    /** The app, as the server knows it. */
    public static String getAppId() {
        // Null until init has run.
        return instance == null ? null : instance.context.getPackageName();
    }

    public static String newSalt() {
        // Each call gives a fresh salt made from 16 random bytes, turned to text by
        // StorageUtils.toHex.
        return StorageUtils.toHex(Generator.randomBytes(16));
    }

    /** Ciphers or deciphers data under the salt. */
    public static byte[] cipher(byte[] data, String salt) {
        try {
            // The SHA-256 digest of service id plus salt gives 32 bytes: bytes 0 to 15 are the
            // AES-128 key and bytes 16 to 31 the IV. So the same salt always gives the same key
            // stream, and CTR output is as long as its input. Any failure comes out as
            // IllegalStateException.
            byte[] key = MessageDigest.getInstance("SHA-256").digest(CUtils.encode(HSSAgent.getServiceId() + salt));
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String sign(String salt, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The encoded salt is the HMAC key, so the same salt and data always give the same
            // text. Any failure comes out as IllegalStateException.
            mac.init(new SecretKeySpec(CUtils.encode(salt), "HmacSHA256"));
            return StorageUtils.toHex(mac.doFinal(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The password of a request: the device and the server's nonce, signed under the salt. */
    public String getPassword(String salt) throws DeviceIdUnavailableException {
        // The password changes with every new salt even while the nonce stays the same, and it
        // throws when no device id can be read.
        return sign(salt, CUtils.encode(getDeviceId() + ":" + nonce));
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    /** Whether the device can authenticate at all. */
    public boolean isUsable() {
        return getHashedDeviceId() != null;
    }

    /** Whether the server has opened a session. */
    public boolean isConnected() {
        // Both values are needed, so a session with only one of them set still counts as not
        // connected.
        return nonce != null && identity != null;
    }

    /** Forgets the session; the next request connects again. */
    public void reset() {
        nonce = null;
        identity = null;
    }
}
