/*
 * Holds app-wide lifecycle flags and the single controller that Main keeps. The constructor builds
 * the view and marks the app running. exitGame clears that flag before Main ends the activity.
 * returnToLogin resets the status and stops the link before it shows the login form.
 */
package com.ralrilia.core;

import com.ralrilia.net.pop.Main;

/** Controller that Main holds: it owns the game's SurfaceView and the app-wide flags. */
public final class GameView {

	public static GameView instance;

	// Set by Main while the activity is being built
	public static boolean loading;
	// Set by Main while the surface is replaced: do not draw
	public static boolean paused;
	// The app is alive; login threads wait only while it is true
	public static boolean running;
	// Reconnect after a send failure
	public static boolean reconnecting;

	public app.audio.GameView view;

	public GameView() {
		view = new app.audio.GameView();
		instance = this;
		running = true;
	}

	public final void pause() {
		Main.instance.pauseMusic();
	}

	/** Ends the app. */
	public static void exitGame() {
		// The flag is cleared first, so login threads stop waiting before the activity ends.
		running = false;
		Main.instance.exitGame();
	}

	/** Drops the link and shows the login form; the next login connects again. */
	public static void returnToLogin() {
		ClientState.reset();
		if (TcpClient.instance != null) {
			TcpClient.instance.stopConnect();
		}
		GameConfig.kicked = false;
		GameConfig.goToLogin();
	}

	/** Back on a top-level screen leaves the game. */
	public final void onBackPressed() {
		exitGame();
	}

	public final void startGame() {
	}
}
