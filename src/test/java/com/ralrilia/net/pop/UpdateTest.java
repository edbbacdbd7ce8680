/*
 * Pushes the server's 1013 update offer and checks each answer: the optional offer's other button
 * quits, re=2 quits at once, and the forced offer's other button drops the link and shows the
 * login form. The second test logs in as a guest with the server offering a newer version, accepts
 * the download and the GPRS prompt, then checks the install intent and the downloaded file.
 * Quitting finishes Main, so quit() resets the finished state each time the run has to go on
 * afterwards. Host.start runs before each test.
 */
package com.ralrilia.net.pop;

import static com.ralrilia.net.pop.ConnectionTest.press;
import static com.ralrilia.net.pop.ConnectionTest.screen;
import static com.ralrilia.net.pop.ConnectionTest.toMenu;
import static com.ralrilia.net.pop.NoticeTest.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.engine.dialog.UpdateProgressScreen;
import app.engine2.Screen;
import app.engine3.StackManager;

import com.ralrilia.core.ClientState;
import com.ralrilia.core.GameView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The server's 1013 update offer: its dialog buttons, then the download and the install request. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UpdateTest {

	@Before
	public void start() throws Exception {
		Host.start();
	}

	/** Whether Main has finished (the app quit); the flag is cleared so the run goes on. */
	static boolean quit() {
		// Read before the reset; mFinished on Activity and GameView.running are set back so Main
		// and the game loop go on with the next steps.
		boolean finishing = Host.main.isFinishing();
		ReflectionHelpers.setField(Activity.class, Host.main, "mFinished", false);
		GameView.running = true;
		return finishing;
	}

	static String offer(int re) {
		// re picks the kind of offer: 1 optional, 0 forced; the version 2.0 becomes the client's
		// version, which test b relies on.
		return "{\"c\":1013,\"re\":" + re + ",\"version\":\"2.0\",\"msg\":\"有新版本\",\"url\":\"http:\\/\\/127.0.0.1:9123\\/update\\/a.apk\"}";
	}

	@Test
	public void a_updateDialogButtons() throws Exception {
		toMenu();
		// Optional update: the other button quits
		Host.push(offer(1));
		press(dialog("新版本升级(非强制)", "有新版本").cancelButton);
		assertTrue(quit());
		assertFalse(StackManager.hasItems());
		// re=2 quits at once
		Host.push("{\"c\":1013,\"re\":2}");
		// re=2 shows no dialog, so the check waits on Main finishing instead.
		assertTrue(Host.until(() -> Host.main.isFinishing(), 3000));
		assertTrue(quit());
		// Forced update: the other button drops the link and shows the login form
		Host.push(offer(0));
		press(dialog("新版本升级(强制)", "有新版本").cancelButton);
		assertTrue(Host.until(() -> screen() == Screen.ACTION_2, 3000));
		assertEquals(0, ClientState.status);
		// The forced offer's other button leaves Main running.
		assertFalse(quit());
	}

	@Test
	public void b_downloadShowsProgressThenInstalls() throws Exception {
		// Newer than the 2.0 the offers above have set as the client's version
		Host.server.newerVersion = "3.0";
		// The guest login is what makes the server send the 3.0 offer.
		ConnectionTest.guest();
		press(dialog("新版本升级(非强制)", "发现新版本3.0,是否下载更新?").okButton);
		// No wifi here: the GPRS prompt first
		press(dialog(null, "检测到您的手机网络为GPRS，是否继续下载？").okButton);
		assertTrue(StackManager.stack.lastElement() instanceof UpdateProgressScreen);
		Intent[] install = new Intent[1];
		// A one-element array lets the lambda keep the intent it found, since a lambda can only
		// use effectively final locals.
		assertTrue(Host.until(() -> (install[0] = ConnectionTest.started()) != null, 5000));
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// Main finishes once the install request has gone out.
		assertTrue(Host.until(() -> Host.main.isFinishing(), 3000));
		byte[] apk = Files.readAllBytes(new File(install[0].getData().getPath()).toPath());
		assertEquals(4096, apk.length);
		// An APK is a zip archive, which starts with the bytes "PK".
		assertArrayEquals("PK".getBytes(), new byte[] {apk[0], apk[1]});
	}
}
