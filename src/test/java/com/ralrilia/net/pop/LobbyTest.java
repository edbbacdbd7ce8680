/*
 * Checks the lobby (MatchScreen) on the 480x800 layout: the header, the three ranking tabs,
 * challenges, the complaints dialog with queued toasts, and the settings window. Each test first
 * calls toLobby, which logs in as guest when needed, backs out of every dialog and the profile
 * editor, and leaves the rankings view. Input and server messages go through Host. Results are
 * read from client state, from private fields through field, from the top of StackManager's stack,
 * and from pixels of the last frame drawn.
 */
package com.ralrilia.net.pop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.dialog.AboutScreen;
import app.engine.dialog.DialogScreen;
import app.engine.dialog.HelpDialog;
import app.engine.dialog.MessageToast;
import app.engine.dialog.SettingsScreen;
import app.engine2.ScrollPanel;
import app.engine2.Widget;
import app.engine3.StackManager;
import app.game.ui.widget.LevelResultPanel;
import app.screen.LoginScreen;
import app.screen.MatchScreen;
import app.screen.SplashScreen;

import com.ralrilia.core.GameConfig;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The lobby: header, rankings, challenges, complaints, toasts, and the settings window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LobbyTest {

	/** Logs in as guest when the login form shows, closes every window and the profile editor, and leaves the rankings. */
	static void toLobby() throws Exception {
		Host.start();
		// Waits for the splash screen to go, without asserting it did.
		Host.until(() -> !(GameLoop.instance.getActiveScreen() instanceof SplashScreen), 5000);
		if (GameLoop.instance.getActiveScreen() instanceof LoginScreen) {
			Host.tap(330, 595);
			assertTrue(Host.until(() -> GameLoop.instance.getActiveScreen() instanceof app.screen.ProfileScreen, 10000));
		}
		while (StackManager.hasItems()) {
			Host.back();
		}
		// One more back leaves the profile editor when the lobby is not showing yet.
		if (!(GameLoop.instance.getActiveScreen() instanceof MatchScreen)) {
			Host.back();
		}
		MatchScreen.getInstance().exitBattleMode();
		assertTrue(Host.until(() -> GameLoop.instance.getActiveScreen() instanceof MatchScreen, 3000));
	}

	/** The server's 1020 for this player with the given gold (other values as the client has them). */
	static void setGold(int gold) throws Exception {
		GameState s = GameState.getInstance();
		// Sends a 1020 that keeps the client's uid, name, icon and tool levels and changes only
		// the gold.
		Host.push("{\"c\":1020,\"gold\":" + gold + ",\"userid\":" + s.uid + ",\"name\":\"" + s.name + "\",\"tel\":0,\"win\":0,\"lose\":0,"
				+ "\"huiyuan\":0,\"lv\":1,\"exp\":0,\"next\":100,\"sex\":0,\"icon\":" + s.icon + ",\"lv_p\":" + GameState.toolLevels[0]
				+ ",\"lv_f\":" + GameState.toolLevels[1] + ",\"lv_s\":" + GameState.toolLevels[2] + ",\"lv_e\":" + GameState.toolLevels[3] + "}");
	}

	static void tapWidget(Widget w) {
		Host.tap(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at o's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static Object top() {
		return StackManager.hasItems() ? StackManager.stack.lastElement() : null;
	}

	/** Pixels of the last frame in a rectangle that are near white (text). */
	static int whitePixels(int x0, int y0, int x1, int y1) {
		Bitmap f = Host.frame();
		int n = 0;
		for (int y = y0; y < y1; y++) {
			for (int x = x0; x < x1; x++) {
				int c = f.getPixel(x, y);
				// In the ARGB int, the low byte is blue, the next is green and the next is red; a
				// pixel counts when all three are above 220.
				if ((c & 0xff) > 220 && (c >> 8 & 0xff) > 220 && (c >> 16 & 0xff) > 220) {
					n++;
				}
			}
		}
		return n;
	}

	static int[] header() {
		int[] p = new int[400 * 140];
		// Copies the 400x140 area at (40, 10) with a stride of 400, so two calls can be compared
		// element by element.
		Host.frame().getPixels(p, 0, 400, 40, 10, 400, 140);
		return p;
	}

	@Test
	public void headerShowsTheServersPlayerData() throws Exception {
		toLobby();
		Host.waitMs(200);
		int[] before = header();
		Host.push("{\"c\":1020,\"gold\":4321,\"userid\":" + GameState.getInstance().uid + ",\"name\":\"小红\",\"tel\":0,\"win\":2,\"lose\":1,"
				+ "\"huiyuan\":0,\"lv\":4,\"exp\":55,\"next\":400,\"sex\":1,\"icon\":3,\"lv_p\":1,\"lv_f\":1,\"lv_s\":1,\"lv_e\":1}");
		GameState s = GameState.getInstance();
		assertEquals("小红", s.name);
		assertEquals(4321, s.gold);
		assertEquals(3, s.icon);
		assertEquals(4, s.level);
		assertEquals(55, s.exp);
		assertEquals(400, s.nextExp);
		Host.waitMs(200);
		// Any changed pixel in the header area counts as a redraw.
		assertFalse("the header redraws name, icon, gold and exp", java.util.Arrays.equals(before, header()));
	}

	@Test
	public void rankingTabsFillFromTheServer() throws Exception {
		toLobby();
		// One ScrollPanel per tab, read by reflection.
		ScrollPanel[] lists = (ScrollPanel[]) field(MatchScreen.getInstance(), "rankLists");
		Host.tap(240, 665);   // the ranking switch
		// The ranking switch asks for type 0 (score); the tabs at y 55 ask for type 1 and type 2.
		assertEquals(0, Host.sent(10000, 26).getInt("type"));
		assertTrue(Host.until(() -> lists[0].getEntries().size() > 5, 3000));
		LevelResultPanel self = (LevelResultPanel) lists[0].getEntries().get(0);
		assertEquals("the own row comes first", GameState.getInstance().name, self.header);
		LevelResultPanel top = (LevelResultPanel) lists[0].getEntries().get(1);
		// Row 1 is the top player, with medal 0, and scores do not rise going down the list.
		assertEquals(0, top.medal);
		assertTrue(top.bestScore >= ((LevelResultPanel) lists[0].getEntries().get(2)).bestScore);
		Host.tap(240, 55);    // win/loss tab
		assertEquals(1, Host.sent(10000, 26).getInt("type"));
		assertTrue(Host.until(() -> lists[1].getEntries().size() > 5, 3000));
		assertEquals(1, ((LevelResultPanel) lists[1].getEntries().get(1)).mode);
		Host.tap(390, 55);    // level tab: no own row
		assertEquals(2, Host.sent(10000, 26).getInt("type"));
		assertTrue(Host.until(() -> lists[2].getEntries().size() > 5, 3000));
		// The level tab has no own row, so row 0 is the top player.
		assertEquals(0, ((LevelResultPanel) lists[2].getEntries().get(0)).medal);
		// Reward names for the rows come with 10022.
		Host.push("{\"c\":10022,\"list0\":[\"大礼包\",\"小礼包\"]}");
		assertArrayEquals(new String[] {"大礼包", "小礼包"}, MatchScreen.getInstance().listNames[0]);
		Host.tap(240, 665);
	}

	@Test
	public void challengingARankedPlayerWhoIsNotOnline() throws Exception {
		toLobby();
		ScrollPanel[] lists = (ScrollPanel[]) field(MatchScreen.getInstance(), "rankLists");
		Host.tap(240, 665);
		assertTrue(Host.until(() -> lists[0].getEntries().size() > 5, 3000));
		// A list whose row 1 is a bot marked online, row 2 one that is not.
		Host.push("{\"c\":10000,\"d\":26,\"type\":0,\"start\":1,\"index\":8,\"score\":0}");
		Host.push("{\"c\":10000,\"d\":26,\"type\":0,\"list\":[{\"index\":0,\"name\":\"小明\",\"icon\":0,\"sex\":0,\"score\":4000,\"line\":1,\"id\":1001},"
				+ "{\"index\":1,\"name\":\"阿狸\",\"icon\":1,\"sex\":1,\"score\":3000,\"line\":0,\"id\":1002}]}");
		assertEquals(3, lists[0].getEntries().size());
		// Rows sit about 95 px apart: own row at y 260, row 1 at 355, row 2 at 450.
		Host.tap(240, 260);   // own row
		Host.tap(240, 450);   // offline row
		assertNull("neither opens a challenge", top());
		Host.tap(240, 355);
		DialogScreen dialog = (DialogScreen) top();
		assertNotNull("an online row offers a challenge", dialog);
		tapWidget(dialog.okButton);
		// The challenge goes out as d=31 with type 0 and the bot's uid 1001.
		JSONObject sent = Host.sent(10000, 31);
		assertEquals(0, sent.getInt("type"));
		assertEquals(1001, sent.getInt("uid"));
		assertTrue("the stand-in answers the bot as offline", Host.until(() -> "对方不在线".equals(MessageToast.instance.title), 3000));
		Host.tap(240, 665);
	}

	@Test
	public void acceptingAndDecliningAnIncomingChallenge() throws Exception {
		toLobby();
		// An incoming challenge is d=31 type 2; accepting answers type 3 and echoes its time and
		// uid.
		Host.push("{\"c\":10000,\"d\":31,\"type\":2,\"uid\":1003,\"time\":777,\"name\":\"糖糖\"}");
		tapWidget(((DialogScreen) top()).okButton);
		JSONObject sent = Host.sent(10000, 31);
		assertEquals(3, sent.getInt("type"));
		assertEquals(777, sent.getInt("time"));
		assertEquals(1003, sent.getInt("uid"));
		assertFalse(StackManager.hasItems());
		Host.push("{\"c\":10000,\"d\":31,\"type\":2,\"uid\":1003,\"time\":778,\"name\":\"糖糖\"}");
		tapWidget(((DialogScreen) top()).cancelButton);
		sent = Host.sent(10000, 31);
		// Declining answers type 4 with the uid, and neither answer leaves a dialog.
		assertEquals(4, sent.getInt("type"));
		assertEquals(1003, sent.getInt("uid"));
		assertFalse(StackManager.hasItems());
	}

	@Test
	public void complaintsDialogShowsItsTextAndAToastSkipsOnItsRightEdge() throws Exception {
		toLobby();
		Host.tap(430, 760);
		DialogScreen dialog = (DialogScreen) top();
		assertEquals("投诉建议", dialog.title);
		assertTrue("the dialog text is drawn", whitePixels(50, 250, 430, 560) > 200);
		// Ten queued toasts take 8 s; each tap on the frame's right edge skips one.
		for (int i = 0; i < 10; i++) {
			// server.push is called directly, without Host.push's 500 ms wait, so all ten toasts
			// queue at once.
			Host.server.push(new JSONObject("{\"c\":1002,\"msg\":\"t" + i + "\"}"));
		}
		assertTrue(Host.until(() -> "t0".equals(MessageToast.instance.title), 3000));
		for (int i = 0; i < 4; i++) {
			Host.tap(395, 400);
		}
		String shown = MessageToast.instance.title;
		// After four skips, no toast shows or the one showing is t4 or later.
		assertTrue(shown, shown == null || Integer.parseInt(shown.substring(1)) >= 4);
		assertSame("taps off its buttons leave the dialog", dialog, top());
		tapWidget(dialog.okButton);
		assertFalse(StackManager.hasItems());
	}

	@Test
	public void settingsSwitchesHelpAboutAndLogout() throws Exception {
		toLobby();
		Host.tap(180, 760);
		assertTrue(top() instanceof SettingsScreen);
		assertTrue(Host.main.musicPlayer.isPlaying());
		// (300, 270) switches the music and (300, 370) the sound; each is tapped twice, so both
		// end on.
		Host.tap(300, 270);
		assertFalse(GameConfig.musicEnabled);
		assertFalse("music stops", Host.main.musicPlayer.isPlaying());
		Host.tap(300, 270);
		assertTrue("music starts again", Host.main.musicPlayer.isPlaying());
		Host.tap(300, 370);
		assertFalse(GameConfig.soundEnabled);
		Host.tap(300, 370);
		assertTrue(GameConfig.soundEnabled);

		Host.tap(240, 445);
		HelpDialog help = (HelpDialog) top();
		// Taps on previous at page 0 leave pageIndex at 0; six taps on next stop at index 4.
		Host.tap(100, 580);   // no page before the first
		assertEquals(0, field(help, "pageIndex"));
		for (int i = 0; i < 6; i++) {
			Host.tap(365, 580);
		}
		assertEquals("stops at the last page", 4, field(help, "pageIndex"));
		// (420, 200) closes help and returns to SettingsScreen.
		Host.tap(420, 200);
		assertTrue(top() instanceof SettingsScreen);

		Host.tap(240, 535);
		assertTrue(top() instanceof AboutScreen);
		assertTrue("the about text is drawn", whitePixels(64, 290, 416, 590) > 200);
		Host.tap(415, 175);
		assertTrue(top() instanceof SettingsScreen);

		Host.tap(390, 535);   // logout
		// Logout sends 1001 with t 1, then the client returns to the login form.
		assertEquals(1, Host.sent(1001, 0).getInt("t"));
		assertTrue(Host.until(() -> GameLoop.instance.getActiveScreen() instanceof LoginScreen, 5000));
	}
}
