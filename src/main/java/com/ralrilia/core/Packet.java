/*
 * Holds one sync request's text and send state. resend compares sentTime with LogUtil's clock,
 * counted in whole seconds.
 */
package com.ralrilia.core;

/** A sync request waiting for its reply (TcpClient.pendingRequest). */
final class Packet {

	// Replies that carry "syn":1 release the pending request
	final int syn = 1;

	String data;
	int synCounter;
	boolean sent;
	int sentTime;

	/**
	 * Called by the writer thread every 200 ms while the sent request waits. After 10 s without a
	 * reply it is marked unsent, so the next pass sends it again.
	 */
	void resend() {
		// For example, a request sent at second 100 goes out again at 111, but not at 110.
		if (LogUtil.currentSeconds() - sentTime > 10) {
			sent = false;
		}
	}
}
