// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger (app activation events); compile and test use only.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    private static volatile Context activatedContext;

    /** Logs the app activation; the stand-in only keeps the context it was given. */
    public static void activateApp(Context context) {
        activatedContext = context;
    }

    /** Test hook: the context of the last activation, or null. */
    public static Context getActivatedContext() {
        return activatedContext;
    }
}
