/*
 * Records custom exceptions, a user ID and log lines through Firebase Crashlytics. Each public
 * method fetches the Crashlytics instance on first use, so any of them may be called first. It
 * also finds Unity's current activity through reflection.
 */
package com.AG.android;

import android.app.Activity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsMgr {

    FirebaseCrashlytics crashlytics;
    /**
     * Cached result of getActivity. It stays null until a lookup succeeds.
     */
    private Activity _unityActivity;

    /***
     * @brief  get main activity
     * */
    Activity getActivity() {
        // Reads the static field UnityPlayer.currentActivity by reflection, so no compile-time
        // Unity dependency is needed. Lookup failures are swallowed and give null, and a null
        // result is retried on the next call.
        if (_unityActivity == null) {
            try {
                Class<?> unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                _unityActivity = (Activity) unityPlayerClass.getDeclaredField("currentActivity").get(unityPlayerClass);
            } catch (ClassNotFoundException e) {
            } catch (IllegalAccessException e) {
            } catch (NoSuchFieldException e) {
            }
        }
        return _unityActivity;
    }

    /***
     * @brief   use firebase crashlytics report error message to web platform
     * @param title: error title
     * @param stackTrace: error message(ex: stack trace)
     * */
    public void SendException(String title, String stackTrace) {
        if (crashlytics == null)
            crashlytics = FirebaseCrashlytics.getInstance();
        // The recorded exception has title as its message. Its cause holds the stack trace text as
        // its message plus one made-up frame whose file name is title and whose line is 0, so the
        // title also shows in the cause's trace.
        Throwable cause = new Throwable(stackTrace);
        cause.setStackTrace(new StackTraceElement[] {new StackTraceElement("", "", title, 0)} );
        Throwable exception = new Throwable(title, cause);
        crashlytics.recordException(exception);
    }

    /**
     * @brief   config userID to crashlytics  
     * @param userID  user's ID
     * */
    public void setUserIdentifier(String userID) {
        if (crashlytics == null){
            crashlytics = FirebaseCrashlytics.getInstance();
        }
        crashlytics.setUserId(userID);
    }

    public void log(String message){
        if(crashlytics == null)
            crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.log(message);
    }
}
