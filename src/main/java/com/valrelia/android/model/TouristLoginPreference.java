package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.SerializeUtils;

public class TouristLoginPreference extends BasePreferences {
    private static final String TOURIST_LOGIN = "TouristLogin";
    private static final String KEY_USER = "tourist_user";
    private static final String KEY_TOURIST = "tourist";

    public TouristLoginPreference(Context context) {
        super(context, TOURIST_LOGIN, false);
    }

    /**
     * Writes the tourist to this store and to the shared access-token store, so a copy survives if
     * this store is cleared.
     */
    public void saveTourist(TouristUserParceable tourist) {
        String content = SerializeUtils.serialize(tourist);
        putString(KEY_USER, content);
        putAccessToken(KEY_TOURIST, content);
    }

    /**
     * Never returns null: falls back to the access-token copy, then to an empty tourist.
     */
    public TouristUserParceable getTourist() {
        TouristUserParceable tourist = SerializeUtils.deserialize(getString(KEY_USER));
        if (tourist == null) {
            tourist = SerializeUtils.deserialize(getAccessToken(KEY_TOURIST));
            if (tourist == null) {
                tourist = new TouristUserParceable();
            }

        }
        return tourist;
    }

    /**
     * Drops the tourist from this store and blanks its shared copy, so getTourist cannot bring it
     * back. The rest of the shared access-token store is kept.
     */
    public void clearTourist() {
        clearPrefs();
        putAccessToken(KEY_TOURIST, "");
    }
}
