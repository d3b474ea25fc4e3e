package com.AG.alice;

import android.app.Activity;

/**
 * deviceToken defaults to the text "null", not a null reference.
 */
public class PlatformJava {
    
    /** Main activity reference */
    public static Activity mainActivity;
    
    /** Device token */
    public static String deviceToken = "null";
}
