/*
 * Holds the region list shown by the register screens and the region currently chosen, and maps a
 * dial code to a region id.
 */
package com.valrelia.android.utils;

import com.valrelia.android.model.ErrorInfo;

import java.util.List;

/**
 * Phone regions for the register screens (countryCache is CountryCache.countries).
 */
public class AreaCodes {

    /**
     * This is the same list object as CountryCache.countries, which is final, so any change made
     * to that list is seen here.
     */
    public static final List<ErrorInfo> countryCache = CountryCache.countries;

    /** Index into the list of the region used by default (and the one picked last). */
    public static int defaultRegion = 0;
    /** Dial code used when no region was shown. */
    public static int defaultCode = 886;

    /** The id of the region whose dial code is phoneCode, or -1 when there is none. */
    public static int getCountryId(int phoneCode) {
        for (ErrorInfo info : countryCache) {
            if (info.getStatus() == phoneCode) {
                // A linear scan where the first match wins; with the default list, 886 gives 1 and
                // 44 gives -1.
                return info.getId();
            }
        }
        return -1;
    }
}
