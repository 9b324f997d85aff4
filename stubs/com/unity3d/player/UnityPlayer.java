/*
 * Stand-in for the Unity engine's UnityPlayer, which the real game supplies. There is no C# side
 * here, so UnitySendMessage only writes the game object, method and message to logcat.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("UnitySendMessage", gameObject + "." + methodName + "(" + message + ")");
    }
}
