/*
 * Builds a device identifier and keeps it stable through UdidHelper. getUdid returns a stored UDID
 * if one exists. Otherwise buildDeviceId joins a Wi-Fi MAC, a Bluetooth address property, an eMMC
 * serial and a system UUID with '|' separators, scrambles the bytes with a running XOR,
 * Base64-encodes them, and the result is saved. The Wi-Fi MAC, UUID and eMMC serial are cached in
 * static fields after lookup, and their static synchronized getters share the class lock. An ID
 * shorter than 4 characters is replaced by a random UUID before saving.
 */
package com.valrelia.android.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.valrelia.android.model.UdidHelper;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * デバイスIdを取得する
 * 
 */
public class DeviceIdUtils {

	/**
	 * Null until getWifiMacFromSystem assigns it; once it is non-null that method returns it
	 * without looking again, even when it is empty.
	 */
	private static String wifiMacCache;
	/**
	 * Stays null while IdProvider.getUuid returns null, so getSystemUuid asks again on the next
	 * call.
	 */
	private static String uuidCache;
	private static String emmcSerialCache;

	/***
	 * WIFIのマックアドレスを取得する実際にかいなか
	 * 
	 * @param context
	 * @return WIFIのマックアドレス
	 */
	private static synchronized String getWifiMacFromSystem(Context context) {
		try {
			if (wifiMacCache != null) {
				return wifiMacCache;
			}
			// The property value is cached before the context check, so if this assignment is
			// non-null on a first call with a null context, later calls with a context return it
			// without asking WifiManager.
			wifiMacCache = SystemProps.get("wlan.lge.wifimac");
			if (wifiMacCache.length() > 0) {
				return wifiMacCache;
			}
			if (context == null) {
				return wifiMacCache;
			}

			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wm == null) {
				return wifiMacCache;
			}
			WifiInfo info = wm.getConnectionInfo();
			if (info == null) {
				return wifiMacCache;
			}

			// An empty MAC from the connection info falls through to reading the wlan0 interface,
			// which needs NetworkInterface.getHardwareAddress from API 9 (Gingerbread).
			wifiMacCache = info.getMacAddress();
			if (TextUtils.isEmpty(wifiMacCache) || "".equals(wifiMacCache)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					wifiMacCache = getWifiMacAddress();
				}
			}

		} catch (Exception e) {
		}

		// Any exception is swallowed, and whatever the cache holds at that moment, possibly null,
		// is returned.
		return wifiMacCache;
	}

	/***
	 * システムUIDを取得する- 保存されて呼び出す
	 * 
	 * @return システムから返されるUIDの IDプロバイダ
	 */
	private static synchronized String getSystemUuid() {
		if (uuidCache != null) {
			return uuidCache;
		} else {
			uuidCache = IdProvider.getUuid();
			return uuidCache;
		}
	}

	/***
	 * マシンのMACアドレスを取得し、パラメータの無線LANマックアドレスを返える
	 * 
	 * @return 無線LANのマックアドレス
	 */
	public static String getWifiMacAddress() {
		try {
			List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (!nif.getName().equalsIgnoreCase("wlan0")) {
					continue;
				}
				byte[] macBytes = nif.getHardwareAddress();
				if (macBytes == null) {
					return "";
				}

				StringBuilder macBuilder = new StringBuilder();
				for (byte b : macBytes) {
					macBuilder.append(String.format("", b));
				}
				if (macBuilder.length() > 0) {
					macBuilder.deleteCharAt(macBuilder.length() - 1);
				}
				return macBuilder.toString();
			}
		} catch (Exception ex) {
		}
		// Reached when no interface is named wlan0 or the enumeration throws, so callers get this
		// fixed text rather than null.
		return "can't get wifimac";
	}

	/***
	 * 端末のUDIDを取得する
	 * 
	 * @param context
	 * @return 端末のUDID
	 */
	public static String getUdid(Context context) {
		UdidHelper udidHelper = new UdidHelper(context);
		String storedUdid = udidHelper.getUdid();
		// A stored UDID always wins, so the device ID is built only when nothing has been saved
		// yet.
		if (!TextUtils.isEmpty(storedUdid)) {
			return storedUdid;
		}

		String udid = buildDeviceId(context);
		udid = udid.replaceAll("", "");

		if (udid.length() < 4) {
			udid = UUID.randomUUID().toString();

			LogUtils.d("UDID", "new_uuid:" + udid);
		}

		udidHelper.saveUdid(udid);

		return udid;
	}

	/***
	 * デバイスのIDをビルドする
	 * 
	 * @param context
	 * @return デバイスのID
	 */
	private static String buildDeviceId(Context context) {
		StringBuffer buff = new StringBuffer();

		// Each part has a fixed slot: wifi|bluetooth|serial|uuid. The two MAC parts are added only
		// when isValidMac accepts them, while the serial and UUID are added whenever they are
		// non-null.
		String wlanmac = getWifiMacFromSystem(context);
		if (wlanmac != null) {
			wlanmac = wlanmac.replaceAll("", "").toLowerCase();
			if (isValidMac(wlanmac)) {
				buff.append(wlanmac);
			}
		}

		// Separators are appended even when a part is missing, so slots never shift and the buffer
		// always holds at least "|||".
		buff.append('|');

		String bdtaddr = SystemProps.get("persist.service.bdroid.bdaddr");
		if (bdtaddr.length() > 0) {
			bdtaddr = bdtaddr.replaceAll("", "").toLowerCase();
			if (isValidMac(bdtaddr)) {
				buff.append(bdtaddr);
			}
		}

		buff.append('|');

		String sn = getEmmcSerial();
		if (sn != null) {
			sn = sn.toLowerCase();
			buff.append(sn);
		}

		buff.append('|');

		String uuid = getSystemUuid();
		if (uuid != null) {
			uuid = uuid.toLowerCase();
			buff.append(uuid);
		}

		// Only when all four parts are empty or skipped is the buffer shorter than 4 characters;
		// it is then just "|||" and is returned unscrambled.
		if (buff.length() < 4) {
			return buff.toString();
		}

		byte[] bytes = buff.toString().getBytes();
		// The first byte is XORed with the low 8 bits of the byte count, and each later byte with
		// the already changed byte before it; for 0x61,0x62 (length 2) that gives 0x61^0x02=0x63,
		// then 0x62^0x63=0x01.
		bytes[0] ^= (byte) (bytes.length & 0xFF);
		for (int i = 1; i < bytes.length; i++) {
			bytes[i] ^= bytes[i - 1];
			bytes[i] = (byte) (bytes[i] & 0xff);
		}

		try {
			// Flag 0 is Base64.DEFAULT, whose output contains line breaks; if encoding throws, the
			// joined text is returned unscrambled.
			return new String(Base64.encode(bytes, 0));
		} catch (Exception e) {
		}
		return buff.toString();
	}

	/***
	 * MACアドレスが有効かどうかを判断する
	 * 
	 * @param macAddress
	 * @return MACアドレスが有効かどうか
	 */
	private static boolean isValidMac(String macAddress) {
		// Accepts only a 12-character string that is not one repeated character, so "000000000000"
		// fails and "a1b2c3d4e5f6" passes; characters are not checked as hex digits.
		if (macAddress == null) {
			return false;
		}
		if (macAddress.length() != 12) {
			return false;
		}
		char c0 = macAddress.charAt(0);
		for (int i = 1; i < macAddress.length(); i++) {
			if (c0 != macAddress.charAt(i)) {
				return true;
			}
		}
		return false;
	}

	/***
	 * eMMCのシリアル番号を取得する
	 * 
	 * @return eMMCのシリアル番号
	 */
	private synchronized static String getEmmcSerial() {
		// MmcSerialReader never returns null, so after the first call this cache always answers.
		if (emmcSerialCache != null) {
			return emmcSerialCache;
		}
		emmcSerialCache = MmcSerialReader.readMmcSerial();
		return emmcSerialCache;
	}
}
