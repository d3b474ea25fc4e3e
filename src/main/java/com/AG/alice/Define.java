package com.AG.alice;

/**
 * TAG is the log tag EmulatorChecker uses for its sensor messages.
 */
public class Define {
    /** Tag for logging purposes */
    public static final String TAG = "alice";
}
