// Stand-in for AppsFlyer 4.x's com.appsflyer.AppsFlyerLib (install and event tracking); keeps what it is given, compile and test use only.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {

    /** One tracked event. */
    public static class Event {
        public final String name;
        public final Map<String, Object> values;

        Event(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private static final AppsFlyerLib instance = new AppsFlyerLib();

    private final List<Event> events = new ArrayList<Event>();
    private String customerUserId;
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean tracking;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public synchronized void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public synchronized AppsFlyerLib init(String key, AppsFlyerConversionListener listener, Context context) {
        devKey = key;
        conversionListener = listener;
        return this;
    }

    /** Starts tracking; the conversion listener hears of an organic install, as from a real first launch without a campaign. */
    public void startTracking(Application application) {
        AppsFlyerConversionListener listener;
        synchronized (this) {
            tracking = true;
            listener = conversionListener;
        }
        // The listener is called at once on the calling thread, before this method returns, with
        // only af_status; AppsFlyer reports asynchronously after its server answers.
        if (listener != null) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("af_status", "Organic");
            listener.onInstallConversionDataLoaded(data);
        }
    }

    public synchronized void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Events are kept in memory and never sent, and are kept even before startTracking.
        events.add(new Event(eventName, eventValues == null ? null : new HashMap<String, Object>(eventValues)));
    }

    /** Test hook: the events tracked so far, oldest first. */
    public synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    /** Test hook. */
    public synchronized String getCustomerUserId() {
        return customerUserId;
    }

    /** Test hook: the dev key given to init, or null. */
    public synchronized String getDevKey() {
        return devKey;
    }

    /** Test hook: whether startTracking was called. */
    public synchronized boolean isTracking() {
        return tracking;
    }
}
