/*
 * Looks up an eMMC serial in sysfs and caches it in a static field under the class lock, so the
 * scan runs only while cachedSerial is null. Every miss is cached as an empty string.
 */
package com.valrelia.android.utils;

import java.io.File;

public class MmcSerialReader {
	static String cachedSerial;

	public static String readMmcSerial() {

		synchronized (MmcSerialReader.class) {
			if (cachedSerial != null) {
				return cachedSerial;
			}
			File root = new File("/sys/bus/mmc/devices");
			if (!root.exists()) {
				cachedSerial = "";
				return cachedSerial;
			}

			String serial = "";
			File[] files = root.listFiles();
			if (files == null || files.length == 0) {
				cachedSerial = "";
				return cachedSerial;
			}
			// For each device under /sys/bus/mmc/devices its block directory is listed, and
			// devices without entries are skipped.
			for (File mmc : files) {
				File block = new File(mmc, "block");
				File[] names = block.listFiles();

				if (names == null || names.length == 0) {
					continue;
				}

				for (File name : names) {
					if (name.getName().equals("")) {
						serial = SystemProps.readFile(new File(mmc, "serial"));
						String mmcName = SystemProps.readFile(new File(mmc, "name"));
						// The result joins the device's serial and name files as serial@name.
						cachedSerial = new StringBuffer().append(serial)
								.append("@").append(mmcName).toString();

						if (cachedSerial.startsWith("")) {
							cachedSerial = cachedSerial.substring(2);
						}
						return cachedSerial;
					}
				}
			}

			cachedSerial = "";
			return cachedSerial;
		}

	}
}
