/*
 * Hashes text into a lower-case hex string.
 */
package com.callalin.core.util.NXCrypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class NXCrypto {
    private NXCrypto() {
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 text, or null when it can't be made.
     */
    public static String sha256HexString(String text) {
        if (text == null) {
            return null;
        }
        try {
            // 32 digest bytes become 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // A negative byte is formatted unsigned: (byte) -1 gives "ff", and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            return null;
        }
    }
}
