/*
 * Writes a message to the Android debug log under the given tag.
 */
package com.dorrobex.androidTouch;

import android.util.Log;

public class UtilTools {

	public static void Log(String tag, String msg) {
		Log.d(tag, msg);
	}
}
