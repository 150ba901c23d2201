// Stand-in for the Unity engine's player (the engine can't run here): it holds the current
// activity and prints each message sent to a GameObject, keeping it for the example and the tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Every message sent, oldest first, as "gameObject.methodName message". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String line = gameObject + "." + methodName + " " + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}
