/*
 * Drives login through screen taps against the server Host starts: a guest login with the device
 * id, then the profile editor's name check and save, then the registration form's checks, then an
 * account login with the name just registered. Only the first test calls Host.start, so all four
 * share one program run. Name order matters: b begins on the editor a left open, c registers the
 * account d logs in with, and guestId carries a's uid into d. The helpers poll through Host.until
 * instead of sleeping, so each check waits up to its timeout for the screens to catch up.
 */
package com.ralrilia.net.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.audio.InputPanel;
import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.dialog.MessageToast;
import app.engine2.Screen;
import app.platform.AppUtil;
import com.ralrilia.core.GameConfig;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Login, guest login, registration and the profile editor, played through the screens. The
 * methods run in name order, each going on from where the one before left the program. Native
 * graphics: the profile editor places its OK button while drawing, after the icon picker, which
 * the legacy canvas cannot clip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
	/**
	 * Static because JUnit builds a new LoginTest for every test method, so only static state
	 * reaches d, which checks the account's uid differs from the guest's.
	 */
	static int guestId;

	static boolean on(int screen) {
		// Polls for up to 10 s until the game loop's current screen id equals the one given;
		// callers wrap it in assertTrue.
		return Host.until(() -> GameLoop.instance.getCurrentScreen() == screen, 10000);
	}

	/** Waits for the game's own toast to show text. */
	static boolean toast(String text) {
		// The null check covers the time before any toast exists, and text.equals(...) makes a
		// null title count as no match.
		return Host.until(() -> MessageToast.instance != null && text.equals(MessageToast.instance.title), 3000);
	}

	/** Taps a field of the input panel and types into it. */
	static void fill(int x, int y, String text) {
		// Tapping first gives the field focus, so the typed text lands in that field and not in
		// whichever field was focused before.
		Host.tap(x, y);
		Host.type(text);
	}

	@Test
	public void a_guestLoginWithTheDeviceId() throws Exception {
		Host.start();
		// The guest button on the first screen.
		Host.tap(330, 595);
		// a new guest: the lobby, then the server's 10016 opens the profile editor
		assertTrue(on(Screen.START_SCREEN));
		// Host.sent returns the latest message with that code the client sent; d relies on this by
		// getting the same object back when nothing new went out.
		JSONObject login = Host.sent(1000, 0);
		assertEquals(AppUtil.getDeviceId2(), login.getString("name"));
		// A guest logs in with the device id as its name and the fixed password "1".
		assertEquals("1", login.getString("pwd"));
		assertTrue(login.getBoolean("mobile"));
		assertTrue(GameState.getInstance().uid > 0);
		guestId = GameState.getInstance().uid;
	}

	@Test
	public void b_profileEditsNameSexAndIcon() throws Exception {
		Host.tap(425, 165);   // closes the daily reward window
		Host.back();          // leaves the 10016 editor unsaved
		assertTrue(on(Screen.STATE_MATCH));
		Host.tap(240, 70);    // the lobby header
		assertTrue(on(Screen.START_SCREEN));
		// One character is below the 2-character minimum, so the form refuses it with a toast.
		fill(150, 630, "A");
		Host.tap(240, 730);
		assertTrue(toast("请输入2-8个字符"));
		// Waits for the first toast to clear; otherwise the identical toast at the next check
		// could be the old one still showing.
		Host.until(() -> MessageToast.instance.title == null, 3000);
		// Nine characters is one over the 8-character maximum.
		fill(150, 630, "ABCDEFGHI");
		Host.tap(240, 730);
		assertTrue(toast("请输入2-8个字符"));
		// Neither refused name produced a 1019 change request.
		assertNull(Host.sent(1019, 0));

		fill(150, 630, "Tester");
		Host.tap(278, 185);   // female
		Host.tap(277, 320);   // icon 2: the picker takes only a short tap
		Host.tap(240, 730);
		JSONObject change = Host.sent(1019, 0);
		assertEquals("Tester", change.getString("name"));
		// Tapping the female button sends sex 1.
		assertEquals(1, change.getInt("sex"));
		assertEquals(2, change.getInt("icon"));
		assertTrue(on(Screen.STATE_MATCH));
		// The lobby shows the new name only once the answer to 1019 reaches GameState.
		assertTrue(Host.until(() -> "Tester".equals(GameState.getInstance().name), 3000));
	}

	@Test
	public void c_registrationFormChecksThenSends1017() throws Exception {
		Host.push("{\"c\":1001,\"t\":1}");   // logged out: back to login
		assertTrue(on(Screen.ACTION_2));
		Host.tap(410, 770);   // the account button
		assertTrue(on(Screen.STATE_LOGIN));
		fill(150, 200, "newbie");
		fill(150, 375, "pw1");
		// The second password differs from the first, so the form refuses it.
		fill(150, 548, "pw2");
		Host.tap(125, 690);
		assertTrue(toast("请正常填写账号信息，两密码要一致"));
		fill(150, 548, "pw1");
		// Passwords now match, but a name in Chinese characters is refused.
		fill(150, 200, "新人");
		Host.tap(125, 690);
		assertTrue(toast("用户名请用英文和数字以及常用符号"));
		// Two refused submits and no 1017 went out.
		assertNull(Host.sent(1017, 0));

		fill(150, 200, "newbie");
		Host.tap(125, 690);
		assertTrue(toast("注册成功"));
		JSONObject reg = Host.sent(1017, 0);
		assertEquals("newbie", reg.getString("name"));
		assertEquals("pw1", reg.getString("pwd"));
		Host.tap(355, 690);   // back
		assertTrue(on(Screen.ACTION_2));

		// GameConfig.debug is static, so it is set back at once to keep it from reaching the steps
		// and tests after this one.
		GameConfig.debug = true;   // the debug corner opens the same form
		Host.tap(20, 20);
		assertTrue(on(Screen.STATE_LOGIN));
		GameConfig.debug = false;
		Host.tap(355, 690);
		assertTrue(on(Screen.ACTION_2));
	}

	@Test
	public void d_accountLogin() throws Exception {
		// Kept to prove an empty form sends no new login.
		JSONObject guest = Host.sent(1000, 0);
		Host.tap(120, 580);
		assertTrue(toast("请正确填写账号密码"));
		// assertSame: the latest 1000 is still the guest's, so nothing was sent.
		assertSame(guest, Host.sent(1000, 0));

		fill(200, 200, "newbie");
		fill(200, 375, "wrong");
		Host.tap(120, 580);
		assertTrue(toast("密码错误"));
		// A wrong password leaves the client on the login screen.
		assertEquals(Screen.ACTION_2, GameLoop.instance.getCurrentScreen());
		// the form again, refilled
		assertTrue(Host.until(() -> InputPanel.getInstance().firstWidget.getState() == 0, 3000));
		assertEquals("newbie", InputPanel.getInstance().getFirstText());

		fill(200, 375, "pw1");
		Host.tap(120, 580);
		assertTrue(on(Screen.START_SCREEN));   // a new account also gets 10016
		assertEquals("pw1", Host.sent(1000, 0).getString("pwd"));
		// The new account gets a uid of its own, distinct from the guest's saved in a.
		assertTrue(GameState.getInstance().uid > 0 && GameState.getInstance().uid != guestId);
	}
}
