/*
 * Stores one UNamePwdMap serialized under "uname_pwd_map" in the "usernamelist" store, which is
 * built with useNamedSync set to true. getUnamePwdMap returns an empty map when none is stored.
 */
package com.valrelia.android.model;

import android.content.Context;

import com.valrelia.android.utils.SerializeUtils;

public class UsernamePwdPreference extends BasePreferences {

    public UsernamePwdPreference(Context context) {
        super(context, "usernamelist", true);
    }

    private static final String ACCOUNT_LIST = "uname_pwd_map";

    public void saveUnamePwdMap(UNamePwdMap usernamelist) {
        String cacheString = SerializeUtils.serialize(usernamelist);
        putString(ACCOUNT_LIST, cacheString);
    }

    public UNamePwdMap getUnamePwdMap() {
        String accountList = getString(ACCOUNT_LIST);
        UNamePwdMap result = SerializeUtils.deserialize(accountList);

        return result != null ? result : new UNamePwdMap();
    }
}
