/*
 * Manages its own stack of Entry records around Robolectric activity controllers. start builds and
 * sets up an activity, and settle repeatedly idles the main looper and runs step. step starts the
 * activities the top screen asked for and finishes the ones that are finishing, returning each
 * result to the screen that asked for it. Each intent object is started at most once. Activities
 * launched through startIntentSenderForResult are matched back to the sending screen, so their
 * result returns there. The view helpers find views by id name on the top screen and settle after
 * each action, while the static helpers write host config files, read Unity messages and register
 * the billing service.
 */
package com.valrelia.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of Android's activity manager for the game: starts the activities the SDK asks
 * for, hands results back to their callers, and runs the main looper while the SDK's threads work.
 */
public class Screens {

    /**
     * parent is the screen that receives the result; a requestCode of -1 means no result is
     * delivered.
     */
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry parent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Entry parent, int requestCode) {
            this.controller = controller;
            this.parent = parent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Ordered by start; the last entry is the top screen.
     */
    private final List<Entry> stack = new ArrayList<Entry>();
    // Robolectric logs each start in two lists (plain and for-result): start each intent once.
    private final Set<Intent> started = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

    /** Starts the game's activity, com.AG.alice.BaseActivity. */
    public Activity startGame() {
        // The device has free storage (Robolectric reports none unless told).
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        // The game is started with no parent and no request code, so it is the bottom of the
        // stack.
        return start(new Intent(RuntimeEnvironment.getApplication(), com.AG.alice.BaseActivity.class), null, -1);
    }

    /** Starts an activity by intent, as another app or the game would. */
    public Activity start(Intent intent) {
        Activity activity = start(intent, null, -1);
        // Settling lets anything the new activity starts or posts run before the caller continues.
        settle();
        return activity;
    }

    private Activity start(Intent intent, Entry parent, int requestCode) {
        // Identity is used rather than equals, so only a second sighting of the same Intent object
        // is skipped, and null is returned for it.
        if (!started.add(intent)) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            // A screen that sent this intent through startIntentSenderForResult takes priority
            // over the parent given by the caller.
            Entry caller = intentSenderCaller(intent);
            Entry entry = caller == null ? new Entry(controller, parent, requestCode) : senderEntry(controller, caller);
            stack.add(entry);
            // setup runs the activity through create, start and resume before it is returned.
            controller.setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and the SDK's background work until nothing changes for a while. */
    public void settle() {
        // Six steps in a row with no change, each followed by a 50 ms sleep, end settling; any
        // change resets the count to zero.
        int quiet = 0;
        while (quiet < 6) {
            boolean changed = step();
            quiet = changed ? 0 : quiet + 1;
            if (!changed) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    // An interrupt ends settling early without finishing the quiet period.
                    return;
                }
            }
        }
    }

    private boolean step() {
        boolean changed = false;
        // Idling first runs posted work, so starts and finishes it causes are visible to this
        // step.
        shadowOf(Looper.getMainLooper()).idle();
        Entry top = topEntry();
        if (top != null) {
            // Robolectric keeps one list of started activities for the whole app; the screen on
            // top is the one that started them.
            ShadowActivity shadow = shadowOf(top.controller.get());
            ShadowActivity.IntentForResult next;
            while ((next = shadow.getNextStartedActivityForResult()) != null) {
                // Intents without a component are skipped: there is no activity class to start.
                if (next.intent.getComponent() != null) {
                    start(next.intent, top, next.requestCode);
                    changed = true;
                }
            }
            // Drains the app-wide list too; start would ignore these anyway because each intent is
            // already in started.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
                // the same starts, already handled above
            }
        }
        // Iterates over a copy, because finish removes entries from stack.
        for (Entry entry : new ArrayList<Entry>(stack)) {
            Activity activity = entry.controller.get();
            if (activity.isFinishing() || activity.isDestroyed()) {
                finish(entry);
                changed = true;
            }
        }
        // Idles again so results and resumes posted by finish run within this step.
        shadowOf(Looper.getMainLooper()).idle();
        return changed;
    }

    private void finish(Entry entry) {
        stack.remove(entry);
        Activity activity = entry.controller.get();
        ShadowActivity shadow = shadowOf(activity);
        // Only an activity not yet destroyed is driven through pause, stop and destroy.
        if (!activity.isDestroyed()) {
            entry.controller.pause().stop().destroy();
        }
        // A result is delivered only when a request code was given and the parent is still on the
        // stack.
        if (entry.parent != null && entry.requestCode >= 0 && stack.contains(entry.parent)) {
            senderEntries.remove(entry);
            shadowOf(entry.parent.controller.get()).callOnActivityResult(entry.requestCode,
                    shadow.getResultCode(), shadow.getResultIntent());
        }
        Entry top = topEntry();
        // The parent is resumed only if it is now the top screen.
        if (top != null && top == entry.parent) {
            top.controller.resume();
        }
    }

    private Entry topEntry() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /** Closes the SDK's screens left open, so the threads waiting on them get their answers. */
    public void closeAll() {
        // Stops above index 0, so the game's own screen stays open; settling after each finish
        // delivers its result before the next one closes.
        for (int i = stack.size() - 1; i > 0; i--) {
            stack.get(i).controller.get().finish();
            settle();
        }
    }

    /** The screen now on top, or null. */
    public Activity top() {
        Entry entry = topEntry();
        return entry == null ? null : entry.controller.get();
    }

    /** The view with this id name on the top screen; it must be there. */
    public View view(String idName) {
        Activity activity = top();
        // getIdentifier returns 0 for an unknown name, which is treated the same as a view that is
        // not on the screen.
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalStateException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    /** The view with this id name, as the player sees it: it must be shown. */
    private View shown(String idName) {
        View view = view(idName);
        if (!view.isShown()) {
            throw new IllegalStateException(idName + " is not shown on " + top().getClass().getSimpleName());
        }
        return view;
    }

    /** The player taps a view. */
    public void tap(String idName) {
        // Going through shown makes a tap on a hidden view fail instead of silently clicking it.
        shown(idName).performClick();
        settle();
    }

    /** The player types into a text field. */
    public void type(String idName, String text) {
        ((TextView) shown(idName)).setText(text);
        settle();
    }

    /** The player presses back. */
    public void back() {
        // Back goes through the activity's own onBackPressed, so any override it has runs.
        top().onBackPressed();
        settle();
    }

    /** Points every SDK host at the server stand-in through the SDK's own local host config. */
    public static void writeHostConfig(android.content.Context context, int port) throws IOException {
        String host = "http://127.0.0.1:" + port;
        // Every host key, plain and https, points at the same local address, with https use
        // switched off by the "0" flags.
        String base = "{\"config_https\":\"0\",\"http_list\":\"" + host + "\",\"https_list\":\"" + host + "\","
                + "\"config_login_android_https\":\"0\",\"config_login_http\":\"" + host + "\",\"config_login_https\":\"" + host + "\","
                + "\"config_gameinfoc\":\"" + host + "\",\"config_upload\":\"" + host + "\"}";
        String pay = "{\"config_pay_android_https\":\"0\",\"config_pay_http\":\"" + host + "\",\"config_pay_https\":\"" + host + "\"}";
        // The general and pay configs live in two separate files in the app's files directory.
        write(new File(context.getFilesDir(), "bsgamesdk-config.ini"), base);
        write(new File(context.getFilesDir(), "bsgamesdk-pay-config.ini"), pay);
    }

    private static void write(File file, String text) throws IOException {
        // Creates the files directory if it is missing, before writing.
        file.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }

    /** Messages the game has received so far, as sent to UnityPlayer.UnitySendMessage. */
    public static List<String> unityMessages() {
        List<String> out = new ArrayList<String>();
        for (String[] message : UnityPlayer.getMessages()) {
            // UnitySendMessage takes object, method and message; the third element is the message
            // body.
            out.add(message[2]);
        }
        return out;
    }

    /**
     * The device has the Play Store: its billing service (the stand-in) is found by the billing
     * intent of package com.android.vending, and binding to it gets the service's binder.
     */
    public static void installPlayStore() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The SDK looks up the billing service by this action and package, so both must match for
        // the resolve info to be found.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.serviceInfo = new android.content.pm.ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = com.android.vending.billing.BillingStandInService.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        // Creates the service and hands its onBind binder to any bind with this intent, so the SDK
        // talks to the service directly.
        android.app.Service service = Robolectric.setupService(com.android.vending.billing.BillingStandInService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new android.content.ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), service.onBind(bind));
        // as on a device, unbinding does not report the service as disconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    // activities started through a screen's startIntentSenderForResult: their result goes back to it
    private final List<Entry> senderEntries = new ArrayList<Entry>();
    /**
     * getLastIntentSenderRequest keeps returning the same request, so each request is recorded
     * once matched and cannot claim a later start.
     */
    private final List<ShadowActivity.IntentSenderRequest> sendersSeen = new ArrayList<ShadowActivity.IntentSenderRequest>();

    /** The screen whose startIntentSenderForResult (e.g. Play's buy screen) sent this intent, or null. */
    private Entry intentSenderCaller(Intent started) {
        for (Entry entry : new ArrayList<Entry>(stack)) {
            ShadowActivity.IntentSenderRequest request = shadowOf(entry.controller.get()).getLastIntentSenderRequest();
            if (request == null || sendersSeen.contains(request)
                    || !(request.intentSender instanceof org.robolectric.fakes.RoboIntentSender)) {
                continue;
            }
            Intent sent = shadowOf(((org.robolectric.fakes.RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
            // filterEquals compares action, data, type, component and categories but not extras.
            if (sent != null && sent.filterEquals(started)) {
                sendersSeen.add(request);
                return entry;
            }
        }
        return null;
    }

    private Entry senderEntry(ActivityController<? extends Activity> controller, Entry caller) {
        // The request code comes from the caller's sender request, so onActivityResult reaches the
        // caller with the code it used.
        Entry entry = new Entry(controller, caller, shadowOf(caller.controller.get()).getLastIntentSenderRequest().requestCode);
        senderEntries.add(entry);
        return entry;
    }
}
