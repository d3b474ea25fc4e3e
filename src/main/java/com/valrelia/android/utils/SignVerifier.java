/*
 * Recomputes the HMAC-SHA256 of data under key, writes it as 64 lower-case hex characters and
 * compares that with sign. Null input or any exception gives false.
 */
package com.valrelia.android.utils;

import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checks a server data_sign: lower-case hex HMAC-SHA256 of data (UTF-8) with key.
 */
public class SignVerifier {

    public static boolean verify(String data, String sign, String key) {
        if (data == null || sign == null || key == null) {
            return false;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            byte[] digest = mac.doFinal(data.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so byte -1 prints as "ff" instead of
                // a negative number.
                hex.append(String.format("%02x", b & 0xff));
            }
            // MessageDigest.isEqual compares the whole arrays. sign is trimmed and lower-cased
            // first, so upper-case hex or surrounding spaces still match.
            return MessageDigest.isEqual(hex.toString().getBytes("UTF-8"),
                    sign.trim().toLowerCase(java.util.Locale.US).getBytes("UTF-8"));
        } catch (Exception e) {
            LogUtils.printExceptionStackTrace(e);
            return false;
        }
    }
}
