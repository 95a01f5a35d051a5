// Stand-in for Unity's UnityPlayer. The engine is not rebuilt here: each message sent to Unity is
// written to the Android log under LOG_TAG, so a run can read what reached Unity.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static final String LOG_TAG = "UnitySendMessage";

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(LOG_TAG, gameObject + "." + methodName + "(" + message + ")");
    }
}
