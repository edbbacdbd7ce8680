// Stand-in for the billing SDK's current-request holder (the SDK can't be had here).
package cn.egame.terminal.paysdk;

public final class S {
	public static int a;
}
