/*
 * Stand-in for the SafeDK ad-monitoring SDK's logger, which is not served: d writes the message to
 * the log under the tag "SafeDK".
 */
package com.safedk.android.utils;

import android.util.Log;

public class Logger {

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
