/*
 * Wraps two lookup maps over the same kind of user record so that both serialize as one object.
 */
package com.valrelia.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serialized by UserinfoPreference: users keyed by uid and users keyed by username.
 */
public class UserinfoCache implements Serializable {
    private static final long serialVersionUID = -2197356184450326371L;
    public Map<String, UserParcelable> mUserinfoUidList;
    public Map<String, UserParcelable> mUserinfoList;

    public UserinfoCache() {
        // Both maps start empty; HashMap keeps no order, so iteration does not follow the order in
        // which users were added.
        mUserinfoUidList = new HashMap<String, UserParcelable>();
        mUserinfoList = new HashMap<String, UserParcelable>();
    }
}
