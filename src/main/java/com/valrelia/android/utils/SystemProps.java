/*
 * Two static helpers that read device settings and never throw. One calls SystemProperties.get
 * through reflection, the other reads the first line of a file, and both give an empty string on
 * any failure.
 */
package com.valrelia.android.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

/**
 * Hidden android.os.SystemProperties (by reflection) and one-line system files.
 */
public class SystemProps {

    /** The property value, "" when missing or unreadable. */
    public static String get(String key) {
        try {
            // The class is not in the public SDK, so it is looked up by name. Catching Throwable
            // also covers Errors raised while loading or linking it, not only exceptions.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Method get = cls.getMethod("get", String.class, String.class);
            // A static method takes a null receiver. The second argument is the default returned
            // for an unset key.
            Object value = get.invoke(null, key, "");
            return value == null ? "" : value.toString();
        } catch (Throwable e) {
            return "";
        }
    }

    /** The first line of file, trimmed; "" on error. */
    public static String readFile(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } catch (Exception e) {
            return "";
        } finally {
            // Closing in finally covers both return paths. A failing close is swallowed, so the
            // value already read is still returned.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }
}
