/*
 * Static helpers for the secure store: AES encryption of byte arrays to files and back, hex
 * digests, file-name encoding, free-space queries and a probe for su binaries. encryptToFile and
 * decryptFile form a pair. They share the key derivation in aesKey and the layout of an IV
 * followed by ciphertext, so a file written by one is readable only by the other with the same key
 * bytes. decryptFileToBytes instead takes a raw key and a separate IV, and expects the whole file
 * to be ciphertext. The file and digest helpers catch every exception and report failure as false
 * or null, while cipher and getAvailable let exceptions reach the caller.
 */
package com.cytavex.tools.security.utils;

import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import unnamed.FileUtils;
import unnamed.StorageUtils;

/**
 * Cipher, digest and file helpers of the secure store. Files are written as a random IV followed
 * by the AES/CBC encryption of the data under the first 16 bytes of the key's SHA-256.
 */
public final class CUtils {

    /**
     * Paths checked in order by hasSuBinary; any one of them existing is enough for a true result.
     */
    private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk" };

    private CUtils() {
    }

    /**
     * Hashes the key bytes with SHA-256 and keeps the first 16 of the 32 digest bytes. This gives
     * an AES-128 key whatever the input length: a 7-byte key and a 40-byte key both yield 16
     * bytes.
     */
    private static SecretKeySpec aesKey(byte[] key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /**
     * The transformation is built as algorithm/mode/padding, so "AES", "ECB", "PKCS5Padding" gives
     * "AES/ECB/PKCS5Padding". No IV or parameters are passed to init, and any exception goes to
     * the caller.
     */
    public static byte[] cipher(String algorithm, String mode, String padding, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/" + mode + "/" + padding);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * The file is the 16 IV bytes followed by the ciphertext; with PKCS5 padding, 20 bytes of data
     * encrypt to 32, giving a 48-byte file. Any failure returns false, and if writing fails after
     * the stream opens, a partial file may be left behind.
     */
    public static boolean encryptToFile(byte[] key, byte[] data, String path) {
        try {
            byte[] iv = new byte[16];
            // A fresh IV on each call means encrypting the same data twice gives different files.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(iv);
                out.write(encrypted);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The data encryptToFile wrote with the same key; null when absent or not readable with it. */
    public static byte[] decryptFile(byte[] key, String path) {
        try {
            // Reads the whole file into memory before decrypting.
            byte[] file = FileUtils.readBytes(path);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV that encryptToFile wrote; a file shorter than 16 bytes
            // throws here, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new IvParameterSpec(file, 0, 16));
            // Decrypts everything after the IV. A wrong key usually fails the padding check and
            // gives null, but a rare wrong-key result can still pass as data.
            return cipher.doFinal(file, 16, file.length - 16);
        } catch (Exception e) {
            return null;
        }
    }

    /** Decrypts a file encrypted with AES/CBC under the given key and IV; null when it is not valid. */
    public static byte[] decryptFileToBytes(byte[] key, byte[] iv, String path) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Uses the key bytes directly as the AES key, so they must be a valid AES key length
            // such as 16 or 32 bytes; any other length throws, and the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            // The whole file is treated as ciphertext here, unlike decryptFile, which expects an
            // IV prefix.
            return cipher.doFinal(FileUtils.readBytes(path));
        } catch (Exception e) {
            return null;
        }
    }

    /** The MD5 of a file in lower-case hex; null when the file is absent. */
    public static String md5OfFile(String path) {
        try {
            // A missing file throws FileNotFoundException, which the catch below turns into null.
            InputStream in = new FileInputStream(path);
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time so the file is never held whole in memory; read returns -1
                // at end of file, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; )
                    md.update(buffer, 0, n);
                return StorageUtils.toHex(md.digest());
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** True when an su binary is found. */
    public static boolean hasSuBinary() {
        // Stops at the first path found; it only checks that the path exists.
        for (String path : SU_PATHS) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    /**
     * Hex of the digest of data under the named algorithm, such as "SHA-256" or "MD5"; an unknown
     * algorithm name gives null.
     */
    public static String hash(byte[] data, String algorithm) {
        try {
            return StorageUtils.toHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the catch that falls back to the default
            // charset is reached only in unusual cases. A null value throws NullPointerException
            // from both branches.
            return value.getBytes("UTF-8");
        } catch (Exception e) {
            return value.getBytes();
        }
    }

    /** A file name made from the value: URL-encoded, with the suffix appended. */
    public static String encodeName(String value, String charset, String suffix) {
        try {
            // URL-encoding stops characters such as '/' from forming path segments; for example,
            // "a b/c" with UTF-8 and the suffix ".dat" gives "a+b%2Fc.dat".
            return URLEncoder.encode(value, charset) + suffix;
        } catch (Exception e) {
            // An unsupported charset falls back to the hex of the string's hashCode, so two
            // distinct values may get the same name. A null value throws from both branches.
            return Integer.toHexString(value.hashCode()) + suffix;
        }
    }

    /** The bytes free in the directory's file system. */
    public static long getAvailable(String dir) {
        StatFs stat = new StatFs(dir);
        // Multiplies available blocks by block size in long arithmetic. A path StatFs cannot read
        // makes its constructor throw IllegalArgumentException, which is not caught here.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }
}
