/*
 * Walks through the room and the timed round's result in one run. The tests run in name order and
 * share program state and the static gold. Each check looks at the current screen or at how many
 * c=10000 messages with a given d the client sent: 3 on entry, 13 on leaving, 14 on changing
 * table, 6 on ready and 34 on settling. won pushes a server result message straight to the client.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.ItemInfo;
import app.engine.dialog.GiftScreen;
import app.engine.dialog.HelpDialog;
import app.engine2.Screen;
import app.engine3.StackManager;
import com.ralrilia.net.pop.Host;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The room (lobby button, both panels, slots, change table, back, the 20-s timeout, ready) and the
 * result after a timed round (time up, score, gold, exp, level, again, change, exit, upgrade).
 * The methods run in name order, each going on from where the one before left the program.
 * Native graphics: the legacy canvas keeps a text record of every draw on the screen bitmap, which
 * slows the game loop more each second over a run this long (the 20-s timers depend on it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
	/** The player's gold before the timed round. */
	static int gold;

	static boolean on(int screen, long ms) {
		return Host.until(() -> GameLoop.instance.getCurrentScreen() == screen, ms);
	}

	/** How many c=10000 messages with this d the client has sent. */
	static int count(int d) {
		// The list is locked while it is streamed, so the host cannot change it mid-count.
		synchronized (Host.server.received) {
			return (int) Host.server.received.stream().filter(m -> m.optInt("c") == 10000 && m.optInt("d") == d).count();
		}
	}

	static ItemInfo opponent() {
		// This stays null until the room has seated an opponent.
		return GameScreen.getInstance().opponentState.getCurrentItem();
	}

	static String tip() throws Exception {
		// tipText is private, so reflection reads it from the single ScoreScreen.
		Field f = ScoreScreen.class.getDeclaredField("tipText");
		f.setAccessible(true);
		return (String) f.get(ScoreScreen.getInstance());
	}

	/** Logs in as a guest and leaves the reward window and the profile editor for the lobby. */
	static void lobby() throws Exception {
		Host.start();
		Host.tap(330, 595);
		assertTrue(on(Screen.START_SCREEN, 8000));
		Host.tap(425, 165);
		Host.back();
		assertTrue(on(Screen.STATE_MATCH, 5000));
	}

	/** The lobby's weekly-score button: the room with both players' panels. */
	static void enterRoom() {
		// The count is taken before the tap, so exactly one entry request is checked.
		int before = count(3);
		Host.tap(240, 220);
		assertTrue(on(Screen.STATE_SCORE, 5000));
		assertEquals(before + 1, count(3));
		assertTrue(Host.until(() -> opponent() != null, 3000));
		// The wait lets the panels draw, so later taps land on placed widgets.
		Host.waitMs(300);
	}

	@Test
	public void a_roomFromTheLobbyShowsSlotsAndOffers() throws Exception {
		lobby();
		enterRoom();
		// the first room entry of a run opens the help on top of the room; its close button shuts it
		assertTrue(StackManager.hasItems() && StackManager.stack.lastElement() instanceof HelpDialog);
		Host.tap(420, 200);
		assertFalse(StackManager.hasItems());
		// Room 0 is the weekly room that the lobby button opens.
		assertEquals(0, Host.sent(10000, 3).getInt("rid"));
		assertEquals(0, GameState.roomId);
		assertNotEquals(GameState.getInstance().name, opponent().name);
		// the first tool slot of the weekly room is tool 5
		Host.tap(60, 430);
		assertEquals("暂停对方游戏2秒", tip());
		// a stage slot names its pack and offers it
		Host.tap(180, 580);
		assertEquals("很多道具和金币", tip());
		assertTrue(StackManager.stack.lastElement() instanceof GiftScreen);
		Host.tap(410, 160);
		assertFalse(StackManager.hasItems());
	}

	@Test
	public void b_changeTableSeatsAnotherOpponent() throws Exception {
		String before = opponent().name;
		int asked = count(14);
		// This tap is the change-table button.
		Host.tap(350, 670);
		assertEquals(asked + 1, count(14));
		assertTrue(Host.until(() -> !before.equals(opponent().name), 3000));
		assertEquals(Screen.STATE_SCORE, GameLoop.instance.getCurrentScreen());
	}

	@Test
	public void c_backLeavesForTheLobby() throws Exception {
		int asked = count(13);
		// This tap is the room's back button.
		Host.tap(440, 775);
		assertEquals(asked + 1, count(13));
		assertTrue(on(Screen.STATE_MATCH, 3000));
	}

	@Test
	public void d_roomTimesOutAfter20Seconds() throws Exception {
		enterRoom();
		int asked = count(13);
		// The room is still showing after 15 s and gone within 10 s more, which puts its timeout
		// between 15 and 25 s.
		Host.waitMs(15000);
		assertEquals(Screen.STATE_SCORE, GameLoop.instance.getCurrentScreen());
		assertTrue(on(Screen.STATE_MATCH, 10000));
		assertEquals(asked + 1, count(13));
	}

	@Test
	public void e_readyStartsTheRoundAndTimeUpSettlesIt() throws Exception {
		// A 3-s round, with a bot that never moves in time, ends the round quickly in a 0-0 tie.
		Host.server.roundTime = 3;
		Host.server.botMs = 1000000;
		gold = GameState.getInstance().gold;
		enterRoom();
		// This tap is the ready button, which sends d=6.
		Host.tap(125, 670);
		assertNotNull(Host.sent(10000, 6));
		assertTrue(on(Screen.SCREEN_GAME, 5000));
		GameScreen g = GameScreen.getInstance();
		assertTrue(Host.until(() -> g.state == g.STATE_PLAYING, 5000));
		// the clock runs out: d=34 asks the server to settle, its d=11 brings the result
		assertTrue(Host.until(() -> Host.sent(10000, 34) != null, 6000));
		assertTrue(on(Screen.STATE_GAME_OVER, 5000));
	}

	/** Ends the weekly score panel, then taps a result button: the screen it leads to, the d sent. */
	static void leave(int x, int y, int screen, int d) {
		// This first tap ends the weekly score panel's count-up, so the next tap reaches a result
		// button.
		Host.tap(240, 680);
		int left = count(13), changed = count(14);
		Host.tap(x, y);
		assertTrue(on(screen, 3000));
		// Only the d this button should send may grow. d = 0 means neither 13 nor 14 is sent.
		assertEquals(left + (d == 13 ? 1 : 0), count(13));
		assertEquals(changed + (d == 14 ? 1 : 0), count(14));
	}

	/** The server's result of a round won in room rid, with a new level. */
	static void won(int rid) throws Exception {
		// Room 0 adds the weekly score fields. "lv" is one above the current level, so the result
		// shows a level-up.
		Host.push("{\"c\":10000,\"d\":11,\"winner\":1," + (rid == 0 ? "\"score\":500,\"add\":200,\"new\":true,\"score2\":300," : "")
				+ "\"paiming\":0,\"paiming2\":1,\"gold\":900,\"bonus\":20,\"exp\":5,\"next\":200,\"lv\":"
				+ (GameState.getInstance().level + 1) + "}");
		assertTrue(on(Screen.STATE_GAME_OVER, 3000));
	}

	@Test
	public void f_resultShowsScoreGoldExpAndLevel() throws Exception {
		// a tie at 0 against a bot that never moved: the weekly score panel counts up to the total
		GameOverScreen r = (GameOverScreen) GameLoop.instance.getActiveScreen();
		// In a tie, the gain equals the target total.
		assertEquals(r.scoreGain, r.targetScore);
		assertTrue(Host.until(() -> r.displayScore == r.targetScore, 2000));
		// Gold rises by the 5 shown as the bonus.
		assertEquals(gold + 5, GameState.getInstance().gold);
		assertEquals(5, r.bonus);
		assertEquals(10, GameState.getInstance().exp);
		assertEquals(100, GameState.getInstance().nextExp);
		assertFalse(r.levelUp);
		// "again" goes back to the room and sends nothing
		leave(240, 655, Screen.STATE_SCORE, 0);
		// a won round with a new best and a new level
		won(0);
		GameOverScreen w = (GameOverScreen) GameLoop.instance.getActiveScreen();
		assertTrue(w.levelUp);
		assertEquals(2, GameState.getInstance().level);
		assertEquals(900, GameState.getInstance().gold);
		assertNotNull(w.hintIcon);
		assertTrue(Host.until(() -> w.displayScore == 500, 2000));
		// "Change" sends d=14 and returns to the room.
		leave(240, 725, Screen.STATE_SCORE, 14);
		won(0);
		// Exit sends d=13 and returns to the lobby.
		leave(430, 770, Screen.STATE_MATCH, 13);
		// the battle room's result offers the upgrades
		Host.tap(240, 370);
		assertTrue(on(Screen.STATE_SCORE, 5000));
		won(1);
		Host.waitMs(300);
		// This tap is the result screen's upgrade button.
		Host.tap(50, 770);
		assertTrue(StackManager.stack.lastElement() instanceof app.engine.dialog.UpgradeScreen);
	}
}
