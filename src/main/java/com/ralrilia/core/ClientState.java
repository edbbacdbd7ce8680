/*
 * Tracks whether the link is up and drives reconnecting. connect builds a TcpClient synchronously
 * and sets status to 2 when that succeeds. reconnect stops the old client on a new thread, waits,
 * connects, and then either asks for the session back with message 1009 or returns the player to
 * login.
 */
package com.ralrilia.core;

import org.json.JSONException;
import org.json.JSONObject;

import app.engine.GameState;
import app.engine.dialog.MessageToast;
import app.engine.dialog.WaitPopup;

/** Connection state of the client and the connect/reconnect steps (all static). */
public final class ClientState {

	// 2 = connected; only connect() sets it
	public static int status;

	public static boolean ignoreDisconnect;

	/** Makes the message queue before the first message arrives. */
	public static void initialize() {
		MessageHandler.getInstance();
	}

	/** Opens the link to GameConfig.host:port. Blocks, so callers are worker threads. */
	public static void connect() {
		try {
			// If the constructor throws, status keeps its previous value, so callers must reset it
			// first, as reconnect does.
			new TcpClient(GameConfig.host, GameConfig.port);
			status = 2;
		} catch (Exception e) {
			LogUtil.logException(e);
			// This clears the flag the client's threads watch, so they stop using the failed link.
			TcpClient.connected = false;
		}
	}

	public static void reset() {
		status = 0;
	}

	/** The link was lost: reconnect on a worker thread and ask for the session back (1009). */
	public static void reconnect() {
		status = 0;
		new Thread() {
			@Override
			public void run() {
				if (TcpClient.instance != null) {
					TcpClient.instance.stopConnect();
				}
				// Let the old reader and writer threads see connected == false before the new link
				// sets it again
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				connect();
				if (status == 2) {
					// The server finds the session by the player's uid (-1 before login: refused)
					try {
						TcpClient.sendJson(new JSONObject().put("c", 1009).put("uid", GameState.getInstance().uid));
					} catch (JSONException e) {
					}
				} else {
					WaitPopup.showing = false;
					MessageToast.show("重连失败,重新登录");
					GameConfig.goToLogin();
				}
			}
		}.start();
	}
}
