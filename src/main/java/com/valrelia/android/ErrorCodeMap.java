/*
 * Holds a static table from server error code strings to string resource ids. populate fills it
 * and getResId reads it, so populate must run before any lookup; until then every code yields
 * null. Calling populate again just rewrites the same pairs.
 */
package com.valrelia.android;

import com.valrelia.android.utils.ResourceIds;

import java.util.HashMap;
import java.util.Map;

/**
 *  Maps API error codes to string resource ids
 */
public class ErrorCodeMap {

	/**
	 * Keys are the exact code text, so a lookup of "01100" or " 1100" finds nothing; values are
	 * ids from ResourceIds.StringIds.
	 */
	private static final Map<String,Integer> errorCodeMap = new HashMap<String,Integer>();
	
	/**
	 * Registers the fixed set of known codes; each put replaces any earlier value for its key, so
	 * repeated calls leave the table unchanged.
	 */
	public static void populate(){
		errorCodeMap.put("1100", ResourceIds.StringIds.error_1100);
		errorCodeMap.put("1101", ResourceIds.StringIds.error_1101);
		errorCodeMap.put("1102", ResourceIds.StringIds.error_1102);
		errorCodeMap.put("1103", ResourceIds.StringIds.error_1103);
		errorCodeMap.put("1104", ResourceIds.StringIds.error_1104);
		errorCodeMap.put("1105", ResourceIds.StringIds.error_1105);
		errorCodeMap.put("1106", ResourceIds.StringIds.error_1106);
		errorCodeMap.put("1107", ResourceIds.StringIds.error_1107);
		errorCodeMap.put("1108", ResourceIds.StringIds.error_1108);
		errorCodeMap.put("1109", ResourceIds.StringIds.error_1109);
		errorCodeMap.put("1110", ResourceIds.StringIds.error_1110);
		// The run skips 1111, so getResId("1111") returns null like any unlisted code.
		errorCodeMap.put("1112", ResourceIds.StringIds.error_1112);
		errorCodeMap.put("1201", ResourceIds.StringIds.error_1201);
		errorCodeMap.put("1202", ResourceIds.StringIds.error_1202);
		errorCodeMap.put("1203", ResourceIds.StringIds.error_1203);
		errorCodeMap.put("1204", ResourceIds.StringIds.error_1204);
		errorCodeMap.put("1205", ResourceIds.StringIds.error_1205);
		errorCodeMap.put("1206", ResourceIds.StringIds.error_1206);
		errorCodeMap.put("1207", ResourceIds.StringIds.error_1207);
		errorCodeMap.put("1208", ResourceIds.StringIds.error_1208);
		errorCodeMap.put("1209", ResourceIds.StringIds.error_1209);
		errorCodeMap.put("1210", ResourceIds.StringIds.error_1210);
		errorCodeMap.put("1211", ResourceIds.StringIds.error_1211);
		errorCodeMap.put("1212", ResourceIds.StringIds.error_1212);
		errorCodeMap.put("1213", ResourceIds.StringIds.error_1213);
		errorCodeMap.put("1214", ResourceIds.StringIds.error_1214);
		errorCodeMap.put("1215", ResourceIds.StringIds.error_1215);
		errorCodeMap.put("1216", ResourceIds.StringIds.error_1216);
		errorCodeMap.put("1217", ResourceIds.StringIds.error_1217);
		errorCodeMap.put("1218", ResourceIds.StringIds.error_1218);
		errorCodeMap.put("1219", ResourceIds.StringIds.error_1219);
		errorCodeMap.put("1220", ResourceIds.StringIds.error_1220);
		errorCodeMap.put("1221", ResourceIds.StringIds.error_1221);
		// The 12xx codes jump from 1221 to 1251, so codes 1222 to 1250 have no entry.
		errorCodeMap.put("1251", ResourceIds.StringIds.error_1251);
		errorCodeMap.put("1252", ResourceIds.StringIds.error_1252);
		errorCodeMap.put("1253", ResourceIds.StringIds.error_1253);
		errorCodeMap.put("1254", ResourceIds.StringIds.error_1254);
		errorCodeMap.put("1255", ResourceIds.StringIds.error_1255);
	}

	// String resource id for a server error code, or null if the code has no text
	public static Integer getResId(String code) {
		return errorCodeMap.get(code);
	}
	
}
