/*
 * Runs the game's Android host under Robolectric. start brings up the game server on port 9123,
 * sets a device id, builds Main and hands GameView a SurfaceHolder proxy that draws every frame
 * into one 480x800 bitmap, which starts the loop. After that, tests call tap, swipe, type, back
 * and push. Each of these dispatches input or a server message and then waits with waitMs, which
 * advances the main looper and gives the loop thread real time to run. until polls a condition
 * through waitMs, and sent searches what the server has received. run maps script lines onto the
 * same calls.
 */
package com.ralrilia.net.pop;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import app.audio.InputPanel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/**
 * Plays the host for the game under Robolectric, as a phone would: it starts the stand-in game
 * server on this machine, gives the device an id, builds Main, creates the game surface (which
 * starts the game loop) and passes on touches, typing, the back key and screenshots.
 */
public final class Host {
	public static GameServer server;
	public static Main main;
	/**
	 * The frame buffer the loop draws into, sized to the w480dp-h800dp-mdpi qualifier the tests
	 * use.
	 */
	static Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
	static SurfaceHolder display;
	/**
	 * How many Android toasts have been printed so far, so each one is printed once.
	 */
	static int toasts;

	/** Starts the server and the program once a JVM, and waits until the login form shows. */
	public static Main start() throws Exception {
		// Runs once per JVM; later calls return the same Main.
		if (main != null) {
			return main;
		}
		server = new GameServer(9123);
		server.start();
		TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// The id comes from the "device" system property, with a fixed fallback.
		shadowOf(phone).setDeviceId(System.getProperty("device", "860000000000001"));
		// The phone's media framework: a sound plays longer than any run, so the looping music never
		// piles up restarts on the main looper.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
		main = Robolectric.buildActivity(Main.class).setup().get();
		app.audio.GameView view = app.audio.GameView.instance;
		// The display: the surface locks a canvas on the screen bitmap, so the loop draws each tick.
		display = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class[] {SurfaceHolder.class},
				(proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
		// The private surfaceHolder is replaced before surfaceCreated, so the loop that starts
		// there draws through the proxy.
		Field holder = app.audio.GameView.class.getDeclaredField("surfaceHolder");
		holder.setAccessible(true);
		holder.set(view, display);
		view.surfaceCreated(display);
		// Gives the splash screen and the login form time to come up.
		waitMs(2000);
		return main;
	}

	/** Lets the game loop and the main thread run for ms milliseconds; prints each new Android toast. */
	public static void waitMs(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			// Moves the main looper 20 ms of virtual time per step, while the 20 ms real sleep
			// below lets the loop thread run.
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
			for (; toasts < shown.size(); toasts++) {
				System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(shown.get(toasts)), "text"));
			}
			SystemClock.sleep(0);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early.
				return;
			}
		}
	}

	/** Waits up to ms milliseconds until the condition holds; says whether it did. */
	public static boolean until(BooleanSupplier condition, long ms) {
		// The condition is checked before any wait, so one that already holds returns at once;
		// otherwise it is polled about every 50 ms, and the result can come up to one step after
		// ms.
		for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean();) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			waitMs(50);
		}
		return true;
	}

	/** The last message the client sent with this c (and d, when d > 0), or null. */
	public static JSONObject sent(int c, int d) {
		// Locks the list because the server thread adds to it while this searches.
		synchronized (server.received) {
			// Searches from the newest message back; d <= 0 skips the d check, so sent(1009, 0)
			// matches any 1009.
			for (int i = server.received.size() - 1; i >= 0; i--) {
				JSONObject m = server.received.get(i);
				if (m.optInt("c") == c && (d <= 0 || m.optInt("d") == d)) {
					return m;
				}
			}
		}
		return null;
	}

	/** A quick tap, released within 100 ms as a finger's is. */
	public static void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(40);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(400);
	}

	/** A swipe from (x1,y1) to (x2,y2). */
	public static void swipe(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		waitMs(100);
		touch(MotionEvent.ACTION_MOVE, x2, y2);
		waitMs(100);
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(400);
	}

	private static void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Down and event time are the same uptime, and the event goes through Main as a real touch
		// would.
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Types text into the focused field and confirms it, as the soft keyboard would. */
	public static void type(String text) {
		InputPanel.editText.setText(text);
		// button1 is the panel's confirm button.
		main.findViewById(com.ralrilia.net.pop.tel.R.id.button1).performClick();
		waitMs(300);
	}

	public static void back() {
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitMs(400);
	}

	/** The last frame the game loop drew. */
	public static Bitmap frame() {
		synchronized (display) {
			// Returns a copy, so later frames do not change the bitmap the caller holds.
			return screen.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	public static void shot(String file) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Hands the server a message to send, as an operator would. */
	public static void push(String json) throws Exception {
		server.push(new JSONObject(json));
		waitMs(500);
	}

	/**
	 * Runs one script line: tap x y, swipe x1 y1 x2 y2, type text, back, wait ms, shot file, push json,
	 * drop (the server closes every client's link).
	 */
	public static void run(String line) throws Exception {
		// Splits the action word from the rest: "swipe 10 20 30 40" gives "swipe" and n = {10, 20,
		// 30, 40}, while type, shot and push take the rest whole.
		String[] w = line.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		String[] n = arg.split("\\s+");
		switch (w[0]) {
			case "tap": tap(Integer.parseInt(n[0]), Integer.parseInt(n[1])); break;
			case "swipe": swipe(Integer.parseInt(n[0]), Integer.parseInt(n[1]), Integer.parseInt(n[2]), Integer.parseInt(n[3])); break;
			case "type": type(arg); break;
			case "back": back(); break;
			case "wait": waitMs(Long.parseLong(arg)); break;
			case "shot": shot(arg); break;
			case "push": push(arg); break;
			case "drop": server.drop(); waitMs(500); break;
			// A blank line does nothing.
			case "": break;
			default: throw new IllegalArgumentException("unknown action: " + line);
		}
	}
}
