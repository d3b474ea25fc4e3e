/*
 * Account variant of AuthThread. attempt() checks the saved account's token through registerAuth
 * and refreshes the stored profile. onRejected() clears stored tokens the server refused. Both
 * first compare the stored uid, so an account saved in the meantime is never changed.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.text.TextUtils;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.model.LoginPreference;
import com.valrelia.android.model.UserParcelable;

/**
 * Checks a saved account that was logged in locally (server unreachable) once the server answers,
 * and stores the fresh user info in LoginPreference.
 */
public class UserLoginThread extends AuthThread {

	final Context context;
	final UserParcelable user;

	public UserLoginThread(Context context, UserParcelable user) {
		this.context = context;
		this.user = user;
	}

	@Override
	protected void attempt() throws Exception {
		// Platform 0 sends no third-party key; any other platform sends its saved third_accessKey.
		String thirdAccessKey = user.platform == 0 ? "" : user.third_accessKey;
		ValreLiaAuth auth = SdkLoader.authApi.registerAuth(context, user.uid, user.access_token, "",
				thirdAccessKey, user.platform, "", 2, null);
		LoginPreference preference = new LoginPreference(context);
		UserParcelable stored = preference.getUser();
		// Only while the same account is still the stored one
		if (isCancelled() || !TextUtils.equals(stored.uid, user.uid)) {
			return;
		}
		stored.nickname = auth.uname;
		stored.avatar = auth.avatar;
		stored.s_avatar = auth.bigAvatar;
		stored.activation = String.valueOf(auth.activated);
		preference.saveUser(stored);
	}

	@Override
	protected void onRejected(ValreLiaExceptionCode e) {
		// As the online auto-login does: an invalid token is dropped from the stored user
		LoginPreference preference = new LoginPreference(context);
		UserParcelable stored = preference.getUser();
		if (!TextUtils.equals(stored.uid, user.uid)) {
			return;
		}
		// With code -101 only access_token is cleared. With 900000 on a non-zero platform both
		// tokens are cleared. Any other code leaves the stored user unchanged.
		if (e.mCode == -101) {
			stored.access_token = null;
			preference.saveUser(stored);
		} else if (user.platform != 0 && e.mCode == 900000) {
			stored.access_token = null;
			stored.third_accessKey = null;
			preference.saveUser(stored);
		}
	}
}
