// Stand-in for the billing SDK's "SMS sent" flag (the SDK can't be had here).
package cn.egame.terminal.paysdk;

public final class aa {
	public static boolean sent;

	public static void a(boolean value) {
		sent = value;
	}
}
