// Stand-in for Firebase's com.google.firebase.crashlytics.FirebaseCrashlytics (crash reports); keeps what it is given, compile and test use only.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private final List<Throwable> exceptions = new ArrayList<Throwable>();
    private final List<String> logs = new ArrayList<String>();
    private String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    /** Test hook: the exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<Throwable>(exceptions);
    }

    /** Test hook: the log lines so far, oldest first. */
    public synchronized List<String> getLogs() {
        return new ArrayList<String>(logs);
    }

    /** Test hook: the user id last set, or null. */
    public synchronized String getUserId() {
        return userId;
    }
}
