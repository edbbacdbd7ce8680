/*
 * Keeps settings in static fields that the whole client reads and writes, plus a few app-wide
 * actions. init reads the server port from the manifest, then loads assets and sound. The saved
 * settings are a single file of JSON bytes. The update download runs on its own thread beside its
 * progress screen. goToLogin registers the login screen before switching to it.
 */
package com.ralrilia.core;

import org.json.JSONObject;

import app.engine.Assets;
import app.engine.GameLoop;
import app.engine.dialog.UpdateProgressScreen;
import app.engine2.Screen;
import app.engine3.Renderer;
import app.platform.AppUtil;
import app.screen.LoginScreen;
import com.ralrilia.net.pop.Main;

/** Client settings, saved login state and app-wide actions (all static). */
public final class GameConfig {

	// Server address: the port comes from the manifest meta-data "port"
	public static String host = "localhost";
	public static int port;

	// Sent at login as "version", "code", "game" and "cid"
	public static String version = "1";
	public static int code = 0;
	public static int gameId = 1;
	public static int channelId = 1;

	public static boolean debug = false;
	public static boolean musicEnabled = true;
	public static boolean soundEnabled = true;
	public static boolean switchEnabled = true;
	public static boolean showHelpOnStart = true;
	public static boolean kicked;

	// Day of year the retry privilege was bought
	public static int day;

	// TextBlock font sizes of the update and about dialogs
	public static int textSize = 26;
	public static int aboutTextSize = 26;

	// Update notice from server 1013
	public static String message;
	public static String url;

	// The update APK is saved as AppUtil.cacheDir + apkDir + apkName + ".apk"
	public static String apkDir = "";
	public static String apkName = "update";

	private static int level = 1;

	/** Runs once from the GameLoop constructor, before the splash. */
	public static void init() {
		// The port must be read here, before any connect, because connect uses it.
		port = AppUtil.getMetaInt("port");
		Assets.loadAll();
		Main.instance.initSound();
	}

	/** The saved settings, or null when there are none. */
	public static byte[] readConfig() {
		return AppUtil.readFile("xxxx");
	}

	public static void saveConfig(JSONObject json) {
		// The whole JSON text is written each time and replaces the older settings. getBytes uses
		// the platform charset, which is UTF-8 on Android.
		AppUtil.saveFile(json.toString().getBytes());
	}

	/** The single-player level. */
	public static int getLevel() {
		return level;
	}

	public static void setLevel(int value) {
		level = value;
	}

	/** Level reported by the server; the larger one is kept. */
	public static void raiseLevel(int value) {
		// For example, with level 3, a report of 2 leaves 3, while a report of 5 sets 5.
		if (value > level) {
			level = value;
		}
	}

	/** Shows the download progress and fetches the APK on a worker thread. */
	public static void startUpdateDownload(String version, String message, final String url) {
		// The screen is built on the caller's thread. The blocking download runs on its own
		// thread, so the caller never waits for it.
		new UpdateProgressScreen(version, message);
		new Thread() {
			@Override
			public void run() {
				// With the default apkDir "" and apkName "update", the path is cacheDir +
				// "update.apk".
				Renderer.downloadFile(url, AppUtil.cacheDir + apkDir + apkName + ".apk");
			}
		}.start();
	}

	/** Shows the login form again (LoginScreen unregisters itself on exit). */
	public static void goToLogin() {
		// The screen is added first so that the switch can find it.
		GameLoop.instance.addScreen(LoginScreen.getInstance());
		GameLoop.instance.switchScreen(Screen.ACTION_2);
	}

	public static void openLink() {
		AppUtil.openUrl(url);
	}

	/** Forgets the stored account and password; the other settings stay. */
	public static void clearLocalData() {
		LoginScreen.account = null;
		LoginScreen.password = null;
		LoginScreen.saveSettings();
	}
}
