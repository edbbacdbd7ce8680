/*
 * Waits 800 ms off the UI thread, then sends message 6 to Main's handler to reattach the layout;
 * an interrupt just ends the wait early.
 */
package com.ralrilia.net.pop;

final class ReloadThread extends Thread {
	final Main activity;

	ReloadThread(Main ins) {
		activity = ins;
	}

	@Override
	public final void run() {
		try {
			Thread.sleep(800);
		} catch (InterruptedException e) {
		}
		activity.handler.sendEmptyMessage(6);
	}
}
