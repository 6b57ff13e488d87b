/*
 * Writes a message to the Android info log under the tag FPLog.
 */
package com.dorrobex.androidTouch;

import android.util.Log;

public class FPLog {
    public static void log(String log) {
        Log.i("FPLog", log);
    }
}
