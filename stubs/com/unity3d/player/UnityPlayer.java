// Stand-in for Unity's player (the host program that loads these plug-ins): it only holds the
// current activity and keeps and prints each message the plug-ins send to the game.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, as "object|method|parameter", oldest first. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String parameter) {
        String message = object + "|" + method + "|" + parameter;
        synchronized (messages) {
            messages.add(message);
        }
        System.out.println("UnitySendMessage " + message);
    }
}
