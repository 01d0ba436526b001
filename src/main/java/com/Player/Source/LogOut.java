/*
 * Passes each debug message straight to Android's Log.d under its tag.
 */
package com.Player.Source;

import android.util.Log;

public class LogOut {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}
}
