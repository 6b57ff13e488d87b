/*
 * Holds the log tag that FingerprintCore uses for its debug output.
 */
package com.dorrobex.androidTouch;

public class StaticManger {
    public static final String	TAG = "finger_log";


}
