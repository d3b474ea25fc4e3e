/*
 * Two null-safe format checks, each a whole-string regex match. A null argument gives false.
 */
package com.valrelia.android.validate;

import java.util.regex.Pattern;

/**
 * Format rules for the SMS/verification code and the account password.
 */
public class Validator {

    // 4 to 8 letters or digits.
    private static final Pattern CAPTCHA = Pattern.compile("^[0-9A-Za-z]{4,8}$");
    // 6 to 20 visible ASCII characters, no spaces.
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7E]{6,20}$");

    public static boolean checkCaptcha(String captcha) {
        // matches() must cover the full input, so "1234 " with a trailing space fails.
        return captcha != null && CAPTCHA.matcher(captcha).matches();
    }

    public static boolean checkPassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }
}
