/*
 * Stand-in for the Unity engine's player, which is not rebuilt here: UnitySendMessage only writes
 * the call to the log under the tag "Unity".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d("Unity", "UnitySendMessage " + gameObject + "." + method + "(\"" + message + "\")");
    }
}
