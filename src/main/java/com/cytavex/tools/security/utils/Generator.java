/*
 * Supplies the secure store's key material and random values: a fixed configuration key, random
 * lowercase-alphanumeric strings, random byte arrays and a key hashed from two map entries. Both
 * random helpers draw from the one SecureRandom field.
 */
package com.cytavex.tools.security.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Keys and random values of the secure store.
 */
public final class Generator {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 36 symbols; each character of randomString is drawn uniformly from them, so a 10-character
     * string has 36^10 possible values.
     */
    private static final String ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789";

    private Generator() {
    }

    /** The key of the store's own configuration files. */
    public static byte[] configKey() {
        return CUtils.encode("HSS-config-7a51c0");
    }

    /**
     * A negative length throws from the StringBuilder constructor.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
            sb.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        return sb.toString();
    }

    public static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** The key of the key file, derived from the store's key parts; null when they are missing. */
    public static byte[] deriveKey(HashMap<String, Object> data) {
        // A null map throws NullPointerException, because these lookups sit outside the try.
        Object part1 = data.get("abcde");
        Object part2 = data.get("klmno");
        // A missing part, or a part mapped to null, gives null instead of a key.
        if (part1 == null || part2 == null)
            return null;
        try {
            // Joins the two parts' string forms with a colon and hashes their UTF-8 bytes into a
            // 32-byte key; for example, parts 12 and "x" hash the string "12:x".
            return MessageDigest.getInstance("SHA-256").digest(CUtils.encode(part1 + ":" + part2));
        } catch (Exception e) {
            return null;
        }
    }
}
