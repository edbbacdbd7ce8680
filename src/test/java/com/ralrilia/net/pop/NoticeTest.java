/*
 * Pushes server notices as JSON and checks how the client shows them: dialogs on the StackManager
 * stack, toasts, screen changes and the connection status. Host.start runs before each test and
 * both tests reach the menu with toMenu first. Inside a test each notice is dismissed before the
 * next is pushed, since dialog() only looks at the top of the stack. The dialog helper is also
 * used by UpdateTest.
 */
package com.ralrilia.net.pop;

import static com.ralrilia.net.pop.ConnectionTest.press;
import static com.ralrilia.net.pop.ConnectionTest.screen;
import static com.ralrilia.net.pop.ConnectionTest.toMenu;
import static com.ralrilia.net.pop.ConnectionTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.engine.GameState;
import app.engine.dialog.DialogScreen;
import app.engine.dialog.WaitPopup;
import app.engine2.Screen;
import app.engine3.StackManager;

import com.ralrilia.core.ClientState;
import com.ralrilia.core.GameConfig;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Server notices: 10005, 1002, 1004, 1014, and those that end the session (1003, 1012, 1001 t=0). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NoticeTest {

	@Before
	public void start() throws Exception {
		Host.start();
	}

	/** Waits until the top window is a dialog showing this text; checks its title. */
	static DialogScreen dialog(String title, String text) {
		// The dialog body keeps its text as an array of lines read by reflection; joining them
		// with no separator lets a wrapped message compare equal to the single string pushed.
		assertTrue(Host.until(() -> StackManager.hasItems() && StackManager.stack.lastElement() instanceof DialogScreen
				&& text.equals(String.join("", ReflectionHelpers.<String[]>getField(((DialogScreen) StackManager.stack.lastElement()).body, "lines"))), 3000));
		DialogScreen dialog = (DialogScreen) StackManager.stack.lastElement();
		// Title is checked after the wait; notices sent without a title are expected to show a
		// null one.
		assertEquals(title, dialog.title);
		return dialog;
	}

	@Test
	public void a_noticesWithinTheSession() throws Exception {
		toMenu();
		// A notice with a link: OK opens it
		Host.push("{\"c\":10005,\"title\":\"公告\",\"str\":\"新活动\",\"url\":\"http:\\/\\/example.com\\/a\"}");
		DialogScreen notice = dialog("公告", "新活动");
		assertEquals(1001, notice.cancelButton.tag);
		press(notice.okButton);
		Intent link = ConnectionTest.started();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://example.com/a", link.getDataString());
		// OK also closes the notice, leaving the stack empty.
		assertFalse(StackManager.hasItems());
		// Without a link only OK shows
		Host.push("{\"c\":10005,\"str\":\"维护通知\"}");
		press(dialog(null, "维护通知").okButton);
		assertFalse(StackManager.hasItems());

		Host.push("{\"c\":1002,\"msg\":\"全服广播\"}");
		assertTrue(toast("全服广播"));

		Host.push("{\"c\":1004,\"msg\":\"服务器出错\"}");
		press(dialog("错误", "服务器出错").okButton);
		assertFalse(StackManager.hasItems());

		// 1014 in the room: OK returns to the menu
		Host.tap(220, 370);
		assertTrue(Host.until(() -> screen() == Screen.STATE_SCORE, 5000));
		Host.back();   // closes the help the first room entry opens
		Host.push("{\"c\":1014,\"msg\":\"房间已关闭\"}");
		press(dialog(null, "房间已关闭").okButton);
		// OK on 1014 moves the client from the room back to the menu screen.
		assertTrue(Host.until(() -> screen() == Screen.STATE_MATCH, 3000));
	}

	@Test
	public void b_noticesThatEndTheSession() throws Exception {
		// Kicked: the dropped link is not reconnected; OK returns to the login form
		toMenu();
		Host.push("{\"c\":1003}");
		DialogScreen kicked = dialog(null, "您已被服务器踢除");
		// The kick sets a static flag that stays on until OK is pressed.
		assertTrue(GameConfig.kicked);
		Host.server.drop();
		// Waits 1.5 s after the link drops; no wait popup shows that the client makes no reconnect
		// attempt while kicked.
		Host.waitMs(1500);
		assertFalse(WaitPopup.showing);
		press(kicked.okButton);
		assertTrue(Host.until(() -> screen() == Screen.ACTION_2, 3000));
		assertFalse(GameConfig.kicked);

		// Logged in elsewhere (1012): the login form shows under the dialog; OK drops the link
		toMenu();
		Host.push("{\"c\":1012}");
		DialogScreen elsewhere = dialog(null, "您的账号在别处登录");
		// The login form is already under the dialog before OK is pressed.
		assertTrue(Host.until(() -> screen() == Screen.ACTION_2, 3000));
		press(elsewhere.okButton);
		// Status 0 after OK shows the link was dropped.
		assertEquals(0, ClientState.status);

		// 1001 t=0: logged out and the link dropped at once
		toMenu();
		Host.push("{\"c\":1001,\"t\":0}");
		assertTrue(Host.until(() -> screen() == Screen.ACTION_2, 3000));
		// Logging out resets the uid to -1.
		assertEquals(-1, GameState.getInstance().uid);
		assertEquals(0, ClientState.status);
		Host.waitMs(1500);
		assertFalse(WaitPopup.showing);
	}
}
