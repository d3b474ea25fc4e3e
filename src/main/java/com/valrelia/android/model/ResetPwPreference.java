/*
 * Persists one ResetPwSwitchModel, serialized under a single key of the "reset_password" store,
 * and reads it back whole or just its url. Each call locks on the class, so calls from several
 * instances do not interleave.
 */
package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.SerializeUtils;

public class ResetPwPreference extends BasePreferences {
    private static final String SWITCH_INFO = "reset_pw_switch_info";

    public ResetPwPreference(Context context) {
        super(context, "reset_password", false);
    }

    public void saveSwitch(ResetPwSwitchModel model) {
        synchronized (ResetPwPreference.class) {
            putString(SWITCH_INFO, SerializeUtils.serialize(model));
        }
    }

    public ResetPwSwitchModel getSwitch() {
        synchronized (ResetPwPreference.class) {
            return SerializeUtils.deserialize(getString(SWITCH_INFO));
        }
    }

    /**
     * Returns null when no model is stored, otherwise the stored model's url.
     */
    public String getUrl() {
        synchronized (ResetPwPreference.class) {
            ResetPwSwitchModel cache = SerializeUtils.deserialize(getString(SWITCH_INFO));
            if (cache == null) {
                return null;
            }
            return cache.url;
        }
    }
}
