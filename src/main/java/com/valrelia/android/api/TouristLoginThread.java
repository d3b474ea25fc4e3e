/*
 * Guest variant of AuthThread. Each attempt calls registerAuth with the guest's access token. If
 * the same guest is still stored, it copies the returned name, avatars and activation into the
 * stored record.
 */
package com.valrelia.android.api;

import android.content.Context;

import com.valrelia.android.SdkLoader;
import com.valrelia.android.model.TouristLoginPreference;
import com.valrelia.android.model.TouristUserParceable;

/**
 * Checks a guest session that was logged in locally (server unreachable) once the server answers,
 * and stores the fresh user info in TouristLoginPreference.
 */
public class TouristLoginThread extends AuthThread {

	final Context context;
	final TouristUserParceable user;

	public TouristLoginThread(Context context, TouristUserParceable user) {
		this.context = context;
		this.user = user;
	}

	@Override
	protected void attempt() throws Exception {
		// A ValreLiaExceptionCode thrown here ends the retries; no onRejected is overridden, so a
		// refused guest is left as stored.
		ValreLiaAuth auth = SdkLoader.authApi.registerAuth(context, "", user.access_token, "", "", 0, "",
				2, null);
		TouristLoginPreference preference = new TouristLoginPreference(context);
		TouristUserParceable stored = preference.getTourist();
		// Only while the same guest is still the stored one
		if (isCancelled() || stored.uid != user.uid) {
			return;
		}
		stored.nickname = auth.uname;
		stored.avatar = auth.avatar;
		stored.s_avatar = auth.bigAvatar;
		// activation is saved as the text form of auth.activated.
		stored.activation = String.valueOf(auth.activated);
		preference.saveTourist(stored);
	}
}
