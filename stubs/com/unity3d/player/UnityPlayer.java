// Stand-in for Unity's com.unity3d.player.UnityPlayer (the game engine's Java bridge); compile and test use only.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** The game's activity; CrashlyticsMgr reads it by reflection, so it stays declared here. */
    public static Activity currentActivity;

    /** Every message sent to the game, as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /** Sends a message to a GameObject of the game: here printed and kept in {@link #messages}. */
    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage " + obj + "." + method + ": " + msg);
        synchronized (messages) {
            messages.add(new String[]{obj, method, msg});
        }
    }

    /** A copy of the messages sent so far. */
    public static List<String[]> getMessages() {
        synchronized (messages) {
            return new ArrayList<String[]>(messages);
        }
    }
}
