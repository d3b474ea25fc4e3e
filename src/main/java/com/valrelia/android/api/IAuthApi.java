package com.valrelia.android.api;

import android.content.Context;

/**
 * The part of the account API the SDK facade uses directly (zone report).
 */
public interface IAuthApi {

	/**
	 * Reports the zone the logged-in account (or guest) entered.
	 */
	public void reportEvent(Context context, String uid, String accessToken, String appName,
			String sdkChannel, String deviceImei, String appChannel);
}
