// Stand-in for the billing SDK's log call (the SDK can't be had here).
package cn.egame.terminal.paysdk;

import android.util.Log;

public final class T {
	public static void a(String tag, String message) {
		Log.d(tag, message);
	}
}
