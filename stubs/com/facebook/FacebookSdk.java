// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (SDK start-up); compile and test use only.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile Context applicationContext;

    public static boolean isInitialized() {
        return applicationContext != null;
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        // Null before sdkInitialize; the SDK throws instead.
        return applicationContext;
    }
}
