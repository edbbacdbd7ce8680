/*
 * Drives the single-player board through the test host with taps and swipes at cell centres. The
 * tests run in name order, each going on from where the last one left off, and the static board is
 * shared with PaymentTest. lay fixes a known board and then overwrites chosen cells. settled waits
 * for every piece to come to rest before a check, so a check never sees a board that is still
 * moving.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.GameLoop;
import app.engine.Monster;
import app.engine.dialog.DialogScreen;
import app.engine2.Screen;
import app.engine2.Widget;
import app.engine3.StackManager;
import com.ralrilia.core.GameConfig;
import com.ralrilia.net.pop.Host;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.stream.IntStream;

import cn.egame.terminal.paysdk.EgamePay;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The single-player level board, entered from the lobby: play, the win and the time-up rules. The
 * methods run in name order, each going on from where the one before left the program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
	static PuzzleBoardScreen board;

	static boolean on(int screen) {
		// Polls for up to 5 s and returns false if the screen never changes.
		return Host.until(() -> GameLoop.instance.getCurrentScreen() == screen, 5000);
	}

	/** Taps Levels in the lobby and waits until READY/GO is over and the board is settled. */
	static void enterAndPlay() {
		Host.tap(240, 520);
		assertTrue(on(Screen.STATE_PUZZLE_BOARD));
		board = PuzzleBoardScreen.instance;
		// The 8-s wait covers the READY/GO intro as well as the first fill of the board.
		assertTrue(Host.until(() -> board.state == board.STATE_PLAY && settled(), 8000));
	}

	/**
	 * The board is settled only when every piece is idle and no redraw is pending.
	 */
	static boolean settled() {
		for (Monster m : board.cells) {
			if (!m.isIdle()) {
				return false;
			}
		}
		return !board.boardDirty;
	}

	/** A board with no line and no move: kinds run along each row, two steps on down each column. */
	static int laid(int i) {
		// Row 0 reads 0,1,2,3,4,5,0, and row 1 starts 2,3,4. Column 0 reads 0,2,4,0,2,4,0, so
		// neither direction ever holds three of one kind.
		return (i % 7 + 2 * (i / 7)) % 6;
	}

	/** Lays out that board, then the given kinds (index, kind pairs). */
	static void lay(int... cells) {
		PuzzleBoardScreen.lastSwapTime = System.currentTimeMillis();   // no hint search meanwhile
		// This covers all 49 cells of the 7x7 grid.
		for (int i = 0; i < 49; i++) {
			board.cells[i].kind = laid(i);
		}
		for (int i = 0; i < cells.length; i += 2) {
			board.cells[cells[i]].kind = cells[i + 1];
		}
		// The wait gives the game loop a pass over the new kinds before the caller acts.
		Host.waitMs(200);
	}

	static void tapCell(int i) {
		// The offsets are cell corners, and +34 aims well inside the cell.
		Host.tap(Monster.xOffsets[i] + 34, Monster.yOffsets[i] + 34);
	}

	static void swipeCells(int from, int to) {
		Host.swipe(Monster.xOffsets[from] + 34, Monster.yOffsets[from] + 34, Monster.xOffsets[to] + 34, Monster.yOffsets[to] + 34);
	}

	static void press(Widget w) {
		Host.tap(w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2);
	}

	static DialogScreen dialog() {
		assertTrue(Host.until(() -> StackManager.hasItems(), 5000));
		Host.waitMs(300);   // drawn once, so its buttons have their places
		// The dialog is the top entry of the stack.
		return (DialogScreen) StackManager.stack.lastElement();
	}

	static int score() {
		return board.score.getValue();
	}

	@Test
	public void a_playsALevelFromTheLobby() throws Exception {
		Host.start();
		Host.tap(330, 595);       // guest login
		assertTrue(on(Screen.START_SCREEN));
		Host.tap(425, 165);       // closes the daily reward window
		Host.back();              // leaves the profile editor
		assertTrue(on(Screen.STATE_MATCH));
		enterAndPlay();
		assertEquals(1, GameConfig.getLevel());
		assertEquals(1000, board.levelGoal);
		assertEquals(60, board.timeLimit);
		// a swap by two taps that makes a line of three scores it
		lay(0, 5, 1, 5, 2, 1, 3, 5);
		int before = score();
		tapCell(3);
		tapCell(2);
		assertTrue(Host.until(() -> score() >= before + 20, 3000));
		// a swap that makes no line goes back
		assertTrue(Host.until(() -> settled(), 5000));
		// On the plain board, cell 10 is (3+2)%6 = 5 and cell 11 is (4+2)%6 = 0. The swap makes no
		// line, so both cells must return to those kinds.
		lay();
		int after = score();
		swipeCells(10, 11);
		Host.waitMs(1000);
		assertEquals(5, board.cells[10].kind);
		assertEquals(0, board.cells[11].kind);
		assertEquals(after, score());
		// pause stops the clock, resume goes on from where it stopped
		Host.tap(40, 770);
		int paused = board.elapsedSeconds;
		Host.waitMs(2500);
		assertEquals(paused, board.elapsedSeconds);
		Host.tap(40, 770);
		Host.waitMs(300);
		// One second of drift is allowed because the clock may tick just after resume.
		assertTrue(board.elapsedSeconds <= paused + 1);
		// the sound switch turns the music off and on
		Field player = com.ralrilia.net.pop.Main.class.getDeclaredField("musicPlayer");
		player.setAccessible(true);
		android.media.MediaPlayer music = (android.media.MediaPlayer) player.get(Host.main);
		Host.tap(430, 48);
		assertFalse(GameConfig.musicEnabled);
		assertFalse(music.isPlaying());
		Host.tap(430, 48);
		assertTrue(GameConfig.musicEnabled);
		assertTrue(music.isPlaying());
		// back returns to the lobby
		Host.back();
		assertTrue(on(Screen.STATE_MATCH));
	}

	@Test
	public void b_bombsAndCombos() throws Exception {
		enterAndPlay();
		assertTrue(Host.until(() -> board.score.comboCount == 0, 5000));
		// one swap that makes two lines: the second counts as a combo
		lay(0, 5, 1, 5, 2, 1, 7, 1, 8, 1, 9, 5);
		int before = score();
		swipeCells(2, 9);
		assertTrue(Host.until(() -> board.score.comboCount >= 2, 2000));
		assertTrue(score() >= before + 50);
		assertTrue(Host.until(() -> settled(), 5000));
		// a line of four leaves a fire bomb where the piece came in; a tap fires it
		lay(14, 4, 15, 4, 16, 0, 17, 4, 9, 4);
		swipeCells(9, 16);
		assertTrue(Host.until(() -> board.cells[16].isFire() && board.cells[16].isIdle(), 3000));
		assertTrue(Host.until(() -> settled(), 5000));
		int bomb = score();
		tapCell(16);
		// The score is checked right after the tap, with no wait, so the bomb's points must arrive
		// at once.
		assertTrue(score() >= bomb + 60);
		assertTrue(Host.until(() -> !board.cells[16].isFire(), 3000));
		// a board with no move left is dealt again once the hint search finds none
		assertTrue(Host.until(() -> settled(), 5000));
		lay();
		// A zero swap time lets the hint search run now. The redeal shows up as any cell that
		// differs from laid.
		PuzzleBoardScreen.lastSwapTime = 0;
		assertTrue(Host.until(() -> IntStream.range(0, 49).anyMatch(i -> board.cells[i].kind != laid(i)), 3000));
	}

	@Test
	public void c_reachingTheGoalGoesToTheNextLevel() throws Exception {
		assertTrue(Host.until(() -> settled(), 5000));
		// This adds exactly the missing points, so the score lands on the goal.
		board.score.addValue(board.levelGoal - score());
		DialogScreen win = dialog();
		assertTrue(Host.until(() -> Host.sent(10000, 28) != null, 3000));
		assertEquals(1, Host.sent(10000, 28).getInt("level"));
		press(win.okButton);
		assertFalse(StackManager.hasItems());
		assertEquals(2, GameConfig.getLevel());
		// The level 2 goal is 100 above level 1's goal of 1000.
		assertEquals(1100, board.levelGoal);
		assertEquals(2, new JSONObject(new String(GameConfig.readConfig())).getInt("xxxx"));
		assertTrue(Host.until(() -> board.state == board.STATE_PLAY, 8000));
	}

	@Test
	public void d_timeUpOffersTheRetryOrAnotherGo() throws Exception {
		// A one-second limit makes the clock run out almost at once.
		board.timeLimit = 1;
		DialogScreen retry = dialog();
		assertTrue(retry.title.startsWith("请等待"));
		// its purchase is refused by the billing stand-in: the failure toast, nothing granted
		press(retry.okButton);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("支付请求发送失败"));
		assertNull(Host.sent(10018, 0));
		assertEquals(0, GameConfig.day);
		// A refused purchase leaves the same dialog on top.
		assertEquals(retry, StackManager.stack.lastElement());
		// leaving and coming back does not skip the wait
		press(retry.cancelButton);
		assertTrue(on(Screen.STATE_MATCH));
		Host.tap(240, 520);
		assertTrue(on(Screen.STATE_PUZZLE_BOARD));
		retry = dialog();
		assertTrue(retry.title.startsWith("请等待"));
		// once the wait is over, the time-up dialog; "again" restarts the level
		Field start = PuzzleBoardScreen.class.getDeclaredField("timeoutStart");
		start.setAccessible(true);
		// Moving the start back 60 lets the wait end on the next check. board.dialog becomes null
		// when the wait dialog closes.
		start.setInt(board, start.getInt(board) - 60);
		assertTrue(Host.until(() -> board.dialog == null, 3000));
		DialogScreen timeUp = dialog();
		// The time-up dialog has no title, which tells it apart from the wait dialog.
		assertNull(timeUp.title);
		press(timeUp.okButton);
		assertFalse(StackManager.hasItems());
		assertTrue(Host.until(() -> board.state == board.STATE_PLAY, 8000));
		// on a day the retry was bought (the stand-in pays at this test's call), time-up goes
		// straight to the time-up dialog; exit leaves
		board.timeLimit = 1;
		EgamePay.answerPaid = true;
		press(dialog().okButton);
		EgamePay.answerPaid = false;
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), GameConfig.day);
		assertTrue(Host.until(() -> board.state == board.STATE_PLAY, 8000));
		// On the day the retry was bought, time-up skips the wait dialog.
		board.timeLimit = 1;
		timeUp = dialog();
		assertNull(timeUp.title);
		press(timeUp.cancelButton);
		assertTrue(on(Screen.STATE_MATCH));
	}
}
