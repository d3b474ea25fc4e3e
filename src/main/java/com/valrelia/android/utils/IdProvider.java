/*
 * Reads the device serial number from system properties, trying a second property when the first
 * is empty.
 */
package com.valrelia.android.utils;

import android.text.TextUtils;

/**
 * System-level device id for DeviceIdUtils: the serial number from the system properties.
 */
public class IdProvider {

	/**
	 * Returns the device serial, or null when the system does not expose one. Never throws.
	 */
	public static String getUuid() {
		try {
			String serial = SystemProps.get("ro.serialno");
			if (TextUtils.isEmpty(serial)) {
				serial = SystemProps.get("ro.boot.serialno");
			}
			// Empty values and unknown in any letter case become null, so callers only need to
			// test for null.
			return TextUtils.isEmpty(serial) || "unknown".equalsIgnoreCase(serial) ? null : serial;
		} catch (Throwable t) {
			return null;
		}
	}
}
