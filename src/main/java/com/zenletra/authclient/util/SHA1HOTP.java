/*
 * Computes numeric one-time codes. generateOTP builds key bytes from a hex seed, plus the hex
 * digest of question when question is non-empty, and then uses hmac_sha to take an HMAC-SHA1 of
 * the 8-byte big-endian form of timeStamp. It then picks four hash bytes at an offset taken from
 * the last byte and reduces them to codeDigits decimal digits, padded with leading zeros.
 */
package com.zenletra.authclient.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SHA1HOTP {

    /**
     * Entry n is 10^n, so codeDigits must be 0 to 8; 9 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS_POWER
            = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    public static byte[] hmac_sha(String crypto, byte[] keyBytes, byte[] text)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmacSha;

        hmacSha = Mac.getInstance(crypto);
        SecretKeySpec macKey =
                new SecretKeySpec(keyBytes, "RAW");
        hmacSha.init(macKey);
        return hmacSha.doFinal(text);
    }

    /**
     * timeStamp is unboxed below, so a null value throws NullPointerException.
     */
    public String generateOTP(String key, String question, Long timeStamp, int codeDigits)
            throws NoSuchAlgorithmException, InvalidKeyException {

        // timestamp to big-endian byte array
        byte[] secret = this.figureOriginalSeedByte(key, question);
        byte[] timer = new byte[8];
        long msg_numeric = timeStamp;
        // Fills the bytes from last to first, one low byte per shift, so timeStamp 0x0102 becomes
        // 00 00 00 00 00 00 01 02.
        for (int i = timer.length - 1; i >= 0; i--) {
            timer[i] = (byte) (msg_numeric & 0xFF);
            msg_numeric >>= 8;
        }

        byte[] hash = hmac_sha("HmacSHA1", secret, timer);
        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        // Masking the top byte with 0x7f clears the sign bit, so binary is never negative and the
        // modulo below gives a non-negative code.
        int binary =
                ((hash[offset] & 0x7f) << 24)
                        | ((hash[offset + 1] & 0xff) << 16)
                        | ((hash[offset + 2] & 0xff) << 8)
                        | (hash[offset + 3] & 0xff);
        // For example, binary 1234567890 with 6 digits gives 567890, and an otp of 42 is padded to
        // "000042".
        int otp = binary % (DIGITS_POWER[codeDigits]);
        String result = Integer.toString(otp);
        while (result.length() < codeDigits) {
            result = "0" + result;
        }
        return result;
    }

    public String getAlgorithmName() {
        return "SHA1_HOTP";
    }


    private byte[] figureOriginalSeedByte(String seed, String question) {

        try {
            String extraInfo = "";
            // An empty question adds nothing; otherwise the digest's hex text is appended to the
            // seed hex, and the joined text is converted to bytes as a whole.
            if (!"".equals(question)) {
                extraInfo = CryptoUtils.bytesToHexString(CryptoUtils.doMessageDigest(question));
            }
            byte[] totalBinaryData = CryptoUtils.hexStringToBytes(seed + extraInfo);
            return totalBinaryData;
        } catch (Exception e) {

            // Any failure is rethrown unchecked, so callers of generateOTP see a RuntimeException
            // and not a checked exception.
            throw new RuntimeException("Exception occurs when computing otp dynamic code", e);
        }

    }

}
