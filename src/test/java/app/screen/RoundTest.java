/*
 * Plays one battle round on the 480x800 layout through Host's taps, swipes and server pushes, then
 * checks the board logic by calling GameScreen directly. inRound enters the round once per JVM and
 * keeps it in the static g, so every test shares one running round. Each scenario first calls
 * board, which pauses play, rewrites all 49 cells and clears score, combo and frenzy, because
 * those carry over from earlier steps. x and y turn a cell index into screen pixels. settled waits
 * for the board to stop moving, while shown and hit read what a step left showing or moving.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.Monster;
import app.engine.dialog.FacePickScreen;
import app.engine2.Screen;
import app.engine3.StackManager;
import com.ralrilia.net.pop.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A battle-room round (rid 1) against a bot that never moves: swaps by tap and swipe, the score
 * sent, the opponent's score and attacks, tools, faces and the idle hint; then the board rules the
 * round rests on, on cells set directly while the round runs. Native graphics, as in RoomTest:
 * the legacy canvas slows the loop the hint timing depends on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundTest {
	/**
	 * The round's GameScreen, shared by all tests in the JVM; it stays null until inRound reaches
	 * the game screen.
	 */
	static GameScreen g;

	/** Brings the program into a battle round once a JVM. */
	@Before
	public void inRound() throws Exception {
		// Later tests reuse the round the first test entered, as long as the game screen is still
		// current.
		if (g != null && GameLoop.instance.getCurrentScreen() == Screen.SCREEN_GAME) {
			return;
		}
		RoomTest.lobby();
		// A bot delay of 1000000 ms keeps the opponent still for far longer than any test runs;
		// both values must be set before the round starts.
		Host.server.botMs = 1000000;
		Host.server.raceTotal = 100000;
		// Enters the room, then ready at (125, 670) starts the round.
		Host.tap(240, 370);
		assertTrue(RoomTest.on(Screen.STATE_SCORE, 5000));
		Host.back();   // closes the help the first room entry opens
		Host.waitMs(300);
		Host.tap(125, 670);
		assertTrue(RoomTest.on(Screen.SCREEN_GAME, 5000));
		g = GameScreen.getInstance();
		// The game screen can show before play begins, so the test waits for STATE_PLAYING.
		assertTrue(Host.until(() -> g.state == g.STATE_PLAYING, 5000));
	}

	/**
	 * Lays out a board with no line and no move (kind (row + col) % 6), then the given index, kind
	 * pairs, and clears the score, combo and frenzy.
	 */
	static void board(int... cells) throws Exception {
		// STATE_WAIT and a 200 ms wait take the loop out of play before the cells are rewritten
		// under it.
		g.state = g.STATE_WAIT;
		Host.waitMs(200);
		// comboStage is private, so it is cleared by reflection.
		Field stage = GameScreen.class.getDeclaredField("comboStage");
		stage.setAccessible(true);
		stage.setInt(g, 0);
		g.frenzyMode = false;
		// With kind (r + c) % 6, neighbours in a row or a column always differ by one modulo 6, so
		// no three match and no single swap makes a line; for example, row 0 reads 0 1 2 3 4 5 0.
		for (int i = 0; i < 49; i++) {
			int r = i / 7, c = i % 7;
			g.cells[i].reset((r + c) % 6, i);
			g.cells[i].updatePosition();
		}
		// The pairs are index, kind: board(0, 0, 1, 0, 9, 0) gives cells 0, 1 and 9 kind 0, so
		// moving cell 9 (row 1, col 2) up onto cell 2 completes row 0.
		for (int k = 0; k < cells.length; k += 2) {
			g.cells[cells[k]].reset(cells[k + 1], cells[k]);
		}
		// settled waits on dirty, so it starts false and the next wait sees only the test's own
		// move.
		g.dirty = false;
		g.needsScan = false;
		g.selectedCell = null;
		g.myState.setValue(0);
		g.myState.comboCount = 0;
		// Restarts the idle clock that the hint and the combo window count from.
		GameScreen.lastMoveTime = System.currentTimeMillis();
		g.state = g.STATE_PLAYING;
	}

	/**
	 * Cells sit 68 px apart and the centre of column 0 is at x 36; cell 9 (col 2) is at x 2 * 68 +
	 * 36 = 172.
	 */
	static int x(int i) {
		return i % 7 * 68 + 36;
	}

	/**
	 * The centre of row 0 is at y 244; cell 9 (row 1) is at y 68 + 244 = 312.
	 */
	static int y(int i) {
		return i / 7 * 68 + 244;
	}

	/**
	 * Returns true once no cell is animating and the board is not dirty, or false after 5 s.
	 */
	static boolean settled() {
		return Host.until(() -> {
			for (Monster m : g.cells) {
				if (!m.isIdle()) {
					return false;
				}
			}
			return !g.dirty;
		}, 5000);
	}

	/** The newest effect of this kind now showing, or null. */
	static AnimationEffect shown(int kind) {
		AnimationEffect e = null;
		// Iterates a copy of pendingPopups so the loop can change the list meanwhile; the last
		// matching entry wins.
		for (Object o : new Vector(GameScreen.pendingPopups)) {
			e = ((AnimationEffect) o).kind == kind ? (AnimationEffect) o : e;
		}
		return e;
	}

	@Test
	public void roundPlaysSwapsScoresAttacksToolsAndFaces() throws Exception {
		// a tap on a cell, then on its neighbour, swaps them and clears the line of three
		board(0, 0, 1, 0, 9, 0);
		Host.tap(x(9), y(9));
		Host.tap(x(2), y(2));
		assertTrue(settled());
		assertTrue(g.myState.getValue() >= 20);
		// sent(10000, 20) is the newest score message; it must carry at least the 20 that a line
		// of three earns.
		JSONObject score = Host.sent(10000, 20);
		assertTrue(score.getInt("score") >= 20);
		// a swipe from a cell swaps it with the neighbour in that direction
		board(0, 0, 1, 0, 9, 0);
		// The swipe moves 70 px up from cell 9, a little more than one cell's 68.
		Host.swipe(x(9), y(9), x(9), y(9) - 70);
		assertTrue(settled());
		assertTrue(g.myState.getValue() >= 20);
		// a swap that lines nothing up goes back
		board();
		// Cell 24 has kind (3 + 3) % 6 = 0 and cell 25 has kind 1; after the swap undoes itself,
		// both hold their kinds again and the score stays 0.
		Host.swipe(x(24), y(24), x(24) + 40, y(24));
		assertTrue(settled());
		assertEquals(0, g.myState.getValue());
		assertEquals(0, g.cells[24].kind);
		assertEquals(1, g.cells[25].kind);

		// the opponent's score and attacks
		Host.push("{\"c\":10000,\"d\":20,\"score\":480,\"combo\":3,\"bao\":1}");
		assertEquals(480, g.opponentState.getValue());
		assertEquals(3, g.opponentState.comboCount);
		assertTrue(g.bonusMode);
		// The d=22 pushes are attacks: type 0 at level 2 pauses the player for 3 s, type 1 slows,
		// and type 2 freezes.
		Host.push("{\"c\":10000,\"d\":22,\"type\":0,\"lv\":2}");
		assertTrue(g.myState.paused);
		assertEquals(3, g.myState.pauseSeconds);
		Host.push("{\"c\":10000,\"d\":22,\"type\":1,\"lv\":1}");
		assertTrue(g.myState.slowed);
		String name = g.opponentState.getCurrentItem().name;
		assertEquals("被冻住了！让(" + name + ")也尝尝厉害", shown(11).label);
		int hit = 0;
		for (Monster m : g.cells) {
			hit += m.hitEffect ? 1 : 0;
		}
		// The type-1 attack marks between one and three cells with hitEffect.
		assertTrue(hit >= 1 && hit <= 3);
		Host.push("{\"c\":10000,\"d\":22,\"type\":2,\"lv\":1}");
		assertTrue(g.myState.frozen);
		int row = -1;
		for (int i = 0; i < 49; i++) {
			if (g.cells[i].missEffect) {
				// row takes the row of the first marked cell and turns into 99 once a marked cell
				// lies on another row, so the assert passes only when every missEffect cell shares
				// one row.
				row = row < 0 || row == i / 7 ? i / 7 : 99;
			}
		}
		assertTrue(row >= 0 && row < 7);

		// tool 0 from the bar: sent with its level, the count drops, then it cools down
		Host.until(() -> !g.myState.paused, 4000);
		int tools = GameState.toolCounts[0];
		Host.tap(47, 748);
		JSONObject tool = Host.sent(10000, 22);
		assertEquals(0, tool.getInt("type"));
		assertEquals(GameState.toolLevels[0], tool.getInt("lv"));
		assertTrue(g.opponentState.paused);
		// The tool count falls by one within 2 s of the send.
		assertTrue(Host.until(() -> GameState.toolCounts[0] == tools - 1, 2000));
		// A second tap during the cool-down must add no d=22 message, so the count of sent d=22
		// messages stays the same.
		int sent = RoomTest.count(22);
		Host.tap(47, 748);
		Host.waitMs(300);
		assertEquals(sent, RoomTest.count(22));

		// faces: the bar's last slot opens the picker, a pick is sent and shown
		Host.tap(430, 748);
		// The bar's last slot pushes a FacePickScreen on top of the stack.
		assertTrue(StackManager.stack.lastElement() instanceof FacePickScreen);
		Host.tap(110, 290);
		JSONObject face = Host.sent(10000, 22);
		// Faces go out as d=22 with type 999; the first slot at (110, 290) is face 0.
		assertEquals(999, face.getInt("type"));
		assertEquals(0, face.getInt("face"));
		Host.push("{\"c\":10000,\"d\":22,\"type\":999,\"face\":2}");
		// The opponent's face shows as an effect of kind 7 that carries faceId 2.
		assertEquals(2, shown(7).faceId);
	}

	@Test
	public void hintShowsAfterFiveIdleSeconds() throws Exception {
		board(0, 0, 1, 0, 9, 0);
		// After 3.5 s idle there is no hint yet; the next 3 s cover the five-second mark.
		Host.waitMs(3500);
		assertFalse(g.cells[9].highlighted || g.cells[2].highlighted);
		// Cells 9 and 2 are the only swap that makes a line, so both must be highlighted.
		assertTrue(Host.until(() -> g.cells[9].highlighted && g.cells[2].highlighted, 3000));
	}

	/** Taps the cell straight into the board's own handler; answers the cells it set going. */
	static List<Integer> hit(int index) {
		// onPointerDown is called directly, without Host's touch waits, so the moving cells are
		// read before any animation ends.
		g.onPointerDown(x(index), y(index));
		List<Integer> l = new ArrayList<>();
		for (Monster m : g.cells) {
			if (!m.isIdle()) {
				l.add(m.index);
			}
		}
		return l;
	}

	@Test
	public void boardRules() throws Exception {
		// line finding: the anchor first, a run needs two more cells, rows do not wrap
		board(1, 0, 9, 0, 2, 0, 16, 0, 6, 5, 7, 5, 8, 5);
		Vector line = g.findLine(g.cells[2]);
		// The anchor comes first, then the row run, then the column run.
		assertEquals(Arrays.asList(g.cells[2], g.cells[1], g.cells[0], g.cells[9], g.cells[16]), line);
		assertNull(g.findLine(g.cells[8]));
		// Cells 0, 1 and 7 of kind 0 give only two in a row and two in a column, so there is no
		// line.
		board(1, 0, 7, 0);
		assertNull(g.findLine(g.cells[0]));

		// a line of four leaves a fire bomb where the moved cell lands, five a stone
		board(1, 0, 3, 0, 9, 0);
		Host.tap(x(9), y(9));
		Host.tap(x(2), y(2));
		assertTrue(settled());
		assertEquals(Monster.kindFire, g.cells[2].kind);
		board(1, 0, 3, 0, 4, 0, 9, 0);
		Host.tap(x(9), y(9));
		Host.tap(x(2), y(2));
		assertTrue(settled());
		assertEquals(Monster.kindStone, g.cells[2].kind);

		// bomb areas: fire the 3x3 block (no wrap at the edge), stone the row and column, the
		// colour bomb every cell of one kind; fire and stone score 60, the colour bomb 10 a cell
		board(7, Monster.kindFire);
		// The fire bomb at cell 7 (row 1, col 0) hits rows 0 to 2 in columns 0 and 1 only, which
		// gives 0, 1, 7, 8, 14, 15.
		assertEquals(Arrays.asList(0, 1, 7, 8, 14, 15), hit(7));
		assertEquals(60, g.myState.getValue());
		assertTrue(settled());
		board(24, Monster.kindStone);
		// The stone bomb at cell 24 (row 3, col 3) hits column 3 (3, 10, 17, 31, 38, 45) and row 3
		// (21 to 27).
		assertEquals(Arrays.asList(3, 10, 17, 21, 22, 23, 24, 25, 26, 27, 31, 38, 45), hit(24));
		assertEquals(60, g.myState.getValue());
		assertTrue(settled());
		board(24, Monster.kindIce);
		List<Integer> hits = hit(24);
		// kindIce acts as the colour bomb here: the first hit cell that is not 24 fixes the kind,
		// and every cell of that kind, plus 24, must be hit.
		int kind = g.cells[hits.get(0) == 24 ? hits.get(1) : hits.get(0)].kind;
		for (Monster m : g.cells) {
			assertEquals(m.index == 24 || m.kind == kind, hits.contains(m.index));
		}
		// Each hit cell except the bomb itself scores 10.
		assertEquals(10 * (hits.size() - 1), g.myState.getValue());
		assertTrue(settled());

		// combo scoring: 20 a line of three, plus 10 for each earlier match in the window; the
		// eighth match in a row starts frenzy, where a match also blasts a 3x3 block (60)
		board();
		// Each match lands inside the combo window because lastMoveTime is refreshed first; the
		// nth match adds 20 + 10 * (n - 1), and the eighth also adds the frenzy block's 60.
		int[] adds = {20, 30, 40, 50, 60, 70, 80, 90 + 60};
		for (int i = 0; i < adds.length; i++) {
			int before = g.myState.getValue();
			GameScreen.lastMoveTime = System.currentTimeMillis();
			g.onMatch(g.cells[24], 3);
			assertEquals(adds[i], g.myState.getValue() - before);
		}
		assertTrue(g.frenzyMode);
		// Once frenzy starts, the score message carries bao=1.
		assertTrue(Host.until(() -> Host.sent(10000, 20).optInt("bao") == 1, 2000));
		int before = g.myState.getValue();
		g.onMatch(g.cells[24], 3);
		assertEquals(20 + 80 + 60, g.myState.getValue() - before);

		// gravity and refill: a cleared cell takes the column above it, the top cell is new
		board();
		// finish() clears cell 24 and column 3 falls by one: 24 takes 17's kind (2 + 3) % 6 = 5,
		// 17 takes 10's 4, 10 takes 3's 3, and cell 3 is refilled with any of the six kinds.
		g.cells[24].finish();
		assertTrue(settled());
		assertEquals(5, g.cells[24].kind);
		assertEquals(4, g.cells[17].kind);
		assertEquals(3, g.cells[10].kind);
		assertTrue(g.cells[3].kind >= 0 && g.cells[3].kind < 6);
	}
}
