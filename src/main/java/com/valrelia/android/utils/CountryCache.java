/*
 * Keeps the single shared list of phone regions, filled once with a built-in default when the
 * class loads.
 */
package com.valrelia.android.utils;

import com.valrelia.android.model.ErrorInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone-region list: ErrorInfo(id, name, dial code). Seeded with a default list;
 * ValreLiaAuth.parseCountries replaces it with the server's list.
 */
public class CountryCache {

    /**
     * The field is final, so updates must change the contents in place; AreaCodes and LoadingView
     * read this same object.
     */
    public static final List<ErrorInfo> countries = new ArrayList<ErrorInfo>();

    static {
        // Order matters because AreaCodes.defaultRegion is an index into this list, so its
        // starting value 0 selects this first entry.
        countries.add(new ErrorInfo(1, "Taiwan", 886));
        countries.add(new ErrorInfo(2, "Hong Kong", 852));
        countries.add(new ErrorInfo(3, "Macau", 853));
        countries.add(new ErrorInfo(4, "China", 86));
        countries.add(new ErrorInfo(5, "Japan", 81));
        countries.add(new ErrorInfo(6, "Korea", 82));
        countries.add(new ErrorInfo(7, "Singapore", 65));
        countries.add(new ErrorInfo(8, "Malaysia", 60));
        countries.add(new ErrorInfo(9, "United States", 1));
    }
}
