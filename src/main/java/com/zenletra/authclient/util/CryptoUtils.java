/*
 * Byte helpers: hex encoding is passed to Utils.bytes2Hex, a SHA-1 digest is taken of a string,
 * and hex decoding is done here.
 */
package com.zenletra.authclient.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    public static String bytesToHexString(byte[] src) {
        return Utils.bytes2Hex(src);
    }

    /**
     * getBytes() uses the platform default charset, so for non-ASCII text the 20-byte digest
     * depends on it.
     */
    public static byte[] doMessageDigest(String text) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-1").digest(text.getBytes());
    }

    /**
     * Two hex characters per byte; an odd length or a non-hex character throws.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            // High nibble first: "a5" gives high 10 and low 5, so (10 << 4) | 5 = 165, stored as
            // byte -91.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
