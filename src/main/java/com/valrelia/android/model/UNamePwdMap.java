/*
 * Wraps one ordered map so that the saved accounts serialize as a single object.
 */
package com.valrelia.android.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Saved accounts, username to password, kept in insertion order for the account popup.
 */
public class UNamePwdMap implements Serializable {
    private static final long serialVersionUID = 6804213390127763025L;
    public Map<String, String> mUNamepwdMap;

    public UNamePwdMap() {
        // A username that is put again keeps its first position, because LinkedHashMap keeps the
        // original insertion order on re-insert.
        mUNamepwdMap = new LinkedHashMap<String, String>();
    }
}
