/*
 * Runs one two-player match-three round on a 7x7 board of Monster cells and keeps it in step with
 * a server through JSON messages sent by TcpClient. handleServerMessage dispatches incoming
 * message codes: room join (5), round start with the board from blocklist (10), round over (11),
 * opponent score (20), tool attacks (22) and others, and these move the screen through the STATE_*
 * values held in state. Each frame, tick lets finished cells rise to the top row to be refilled,
 * and once every cell is idle it scans for lines that onMatch scores and submitScore reports.
 * Touch handlers select and swap cells, fire special cells and use tools, while draw paints a
 * cached background, both score panels, timers and the shared pendingPopups list. Input, tick and
 * network paths share the static instance, pendingPopups and several fields, so some steps lock on
 * zero-length byte arrays.
 */
package app.screen;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.audio.DebugLog;
import app.engine.Assets;
import app.engine.BattlePanel;
import app.engine.EffectText;
import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.ItemInfo;
import app.engine.Monster;
import app.engine.dialog.DialogScreen;
import app.engine.dialog.FacePickScreen;
import app.engine.dialog.GiftScreen;
import app.engine.dialog.MessageToast;
import app.engine.dialog.WaitPopup;
import app.engine2.Screen;
import app.engine2.Widget;
import app.engine2.WidgetListener;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.input.TouchInput;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.LogUtil;
import com.ralrilia.core.TcpClient;
import com.ralrilia.net.pop.PayHelper;

public final class GameScreen extends Screen implements WidgetListener, Runnable {
	/**
	 * Set true when a round starts (message 10) and false when it ends (11 or 12); loadPlayers
	 * shows an arrival toast only while it is false.
	 */
	public static boolean roundInProgress;
	public static GameScreen instance;
	/**
	 * tick measures the time since this stamp: after 5000 ms with an idle board it looks for a
	 * hint, and after comboWindow ms it clears the player's combo count.
	 */
	public static long lastMoveTime;
	/**
	 * Stamped whenever an opponent score message (20) arrives; tick clears the opponent's combo
	 * count once comboWindow ms pass without a new stamp.
	 */
	public static long lastComboTime;
	/**
	 * Raw Vector of AnimationEffect objects that draw advances each frame; draw walks a copy, so
	 * other threads may add or remove entries meanwhile.
	 */
	public static Vector pendingPopups = new Vector();
	boolean waitingReply;
	/**
	 * Own frenzy, started by combo stage 8 or tool 6 and ended by tick 5000 ms later; while it is
	 * on, every match also sets off nightBomb and submitScore reports bao=1.
	 */
	public boolean frenzyMode;
	/**
	 * Mirrors the opponent's bao flag from message 20 and is cleared by tick 5000 ms after it was
	 * last set.
	 */
	public boolean bonusMode;
	/**
	 * Row-major board: a cell at row r and column c sits at r*cols+c, so with 7 columns row 2
	 * column 3 is index 17. The array is built by update, and several methods hard-code 7 and 48
	 * to match it.
	 */
	Monster[] cells;
	/**
	 * Round length in seconds for room 0, from the server's "time"; tick subtracts elapsed seconds
	 * from it to get secondsLeft.
	 */
	private int timeLimit;
	/**
	 * Milliseconds from the server's "combo" field; combo counts reset and comboStage drops one
	 * step whenever this long passes without a match.
	 */
	private int comboWindow;
	/**
	 * Climbs by one per match up to 11 and falls by one per idle comboWindow; draw clips the combo
	 * bar to (comboStage - 1) tenths of its width.
	 */
	private int comboStage;
	private long comboStartTime;
	private boolean touchActive;
	private int nextRingSecond;
	private int secondsLeft;
	/**
	 * Per tool slot, the LogUtil.currentSeconds value of the last use, or 0 when the slot is
	 * ready; draw shows a 6-second countdown and clears the entry afterwards.
	 */
	private int[] toolUsedAt;
	private Bitmap2 frenzyImage;
	Bitmap2[] pointImages;
	/**
	 * Budget of tip popups for a round, set to 3 by message 10 and spent by tick and by attack
	 * popups in message 22.
	 */
	private int popupsLeft;
	/**
	 * One AnimationEffect reused for every tip; callers check that it is not already in
	 * pendingPopups before resetting its age and text.
	 */
	private AnimationEffect popup;
	/**
	 * Lets tick show at most one late-round tip per round; message 10 clears it.
	 */
	private boolean lateTipShown;
	/**
	 * Set once a quit request is accepted; while set, sendQuit sends nothing and submitScore
	 * withholds scores. Server replies and onEvent clear it.
	 */
	private boolean leaving;
	private Bitmap2 boardImage;
	/**
	 * Opponent kept by loadPlayers before it clears the slot, so that message 11 can still credit
	 * a result when the new player list names no opponent.
	 */
	private ItemInfo savedOpponent;
	private long frenzyStartTime;
	private long bonusStartTime;
	/**
	 * Selection marker; update sets its age to 999 so that draw, which advances it only while age
	 * is below 2, leaves it idle until cursor.reset is called.
	 */
	private AnimationEffect cursor;
	Monster selectedCell;
	/**
	 * True while the board is being rebuilt; tick refills the top row but runs no match scan until
	 * every cell is idle again.
	 */
	boolean needsScan;
	/**
	 * Asks tick for one match scan once the board is idle; submitScore and the settle steps set
	 * it, and the scan clears it.
	 */
	boolean dirty;
	int state;
	long gameStartTime;
	/**
	 * Zero-length arrays used only as monitors: scanLock keeps attack effects from changing cells
	 * during a scan, and comboLock guards myState.comboCount.
	 */
	byte[] scanLock = new byte[0];
	/**
	 * Points for a line of 3, 4 and 5 cells in onMatch.
	 */
	int scoreType3 = 20;
	int scoreType4 = 40;
	int scoreType5 = 80;
	int scoreType6 = 160;
	int scoreType7 = 320;
	/**
	 * Bonus per combo step: the n-th match in a chain adds comboScore * (n - 1).
	 */
	int comboScore = 10;
	/**
	 * Awarded by nightBomb and by tapping a stone cell.
	 */
	int nightBombScore = 60;
	/**
	 * Points per cell cleared by colorBomb.
	 */
	int homoScore = 10;
	/**
	 * Values for state; they are instance fields, not constants, and the code compares state
	 * against them.
	 */
	int STATE_PREPARE = 1;
	int STATE_WAIT = 2;
	int STATE_PLAYING = 3;
	int STATE_OVER = 4;
	int STATE_READY = 5;
	int STATE_IN_ROOM = 6;
	byte[] comboLock = new byte[0];
	/**
	 * Shown instead of the countdown when roomId is not 0; messages 10 and rectifyGame set it from
	 * "total".
	 */
	public int maxTotal = 1500;
	/**
	 * Held by sendQuit so that only one quit request is sent, even if two threads call it
	 * together.
	 */
	private byte[] cellLock = new byte[0];
	/**
	 * Drag distance in pixels that onPointerMove needs before it swaps.
	 */
	int swipeThreshold = 20;
	/**
	 * Tags given to dialog buttons; onEvent dispatches on them.
	 */
	private int ACTION_QUIT = 1;
	private int ACTION_FORCE_QUIT = 2;
	private int ACTION_SETTLE = 3;
	/**
	 * myState is the local player's panel and opponentState the other player's; draw places
	 * whichever one leads in the top slot.
	 */
	BattlePanel myState;
	BattlePanel opponentState;
	int rows;
	int cols;

	/**
	 * Private; getInstance creates the single instance, which stores itself in instance and
	 * registers with the game loop. cells stays null until update runs, so board methods depend on
	 * update having been called first.
	 */
	private GameScreen() {
		instance = this;
		screenId = Screen.SCREEN_GAME;
		myState = new BattlePanel();
		opponentState = new BattlePanel();
		myState.setCurrentItem(GameState.getInstance());
		rows = 7;
		cols = 7;
		GameLoop.instance.addScreen(this);
	}

	/**
	 * Returns null for indices that Renderer.isInRange rejects for 0..48, which findHint uses to
	 * skip neighbours above or below the board.
	 */
	private Monster getCell(int paramInt) {
		if (Renderer.isInRange(paramInt, 0, 48)) {
			return this.cells[paramInt];
		}
		return null;
	}

	/**
	 * Picks a kind from the current time in milliseconds modulo Monster.kindCount, starts an
	 * attack on every cell of that kind and scores homoScore per such cell; 6 matching cells give
	 * 60 points. The bomb cell stores the chosen kind in timer and has its nextKind cleared.
	 */
	private void colorBomb(Monster paramMonster) {
		Renderer.logDebug("colorbomb");
		// The kind depends only on the clock, so two bombs in the same millisecond clear the same
		// kind.
		int k = (int) (System.currentTimeMillis() % Monster.kindCount);
		int changedCount = 0;
		for (int j = 0; j < this.cells.length; j++) {
			if (this.cells[j].kind == k) {
				this.cells[j].startAttack();
				Monster.initStatic();
				this.cells[j].hitMode = true;
				changedCount++;
			}
		}
		paramMonster.startAttack();
		Monster.initStatic();
		paramMonster.timer = k;
		myState.addValue(changedCount * this.homoScore);
		DebugLog.play("homobombm2");
		paramMonster.nextKind = 0;
		submitScore();
		DebugLog.play("cut");
	}

	/**
	 * paramInt is the line length from findLine, and paramMonster is the cell the line was grown
	 * from. A line of 4 turns that cell into a fire cell and a line of 5 into a stone cell; other
	 * lengths get no base score here.
	 */
	void onMatch(Monster paramMonster, int paramInt) {
		DebugLog.play("cut");
		if (paramInt == 3) {
			this.myState.addValue(this.scoreType3);
		} else if (paramInt == 4) {
			paramMonster.nextKind = Monster.kindFire;
			this.myState.addValue(this.scoreType4);
		} else if (paramInt == 5) {
			paramMonster.nextKind = Monster.kindStone;
			this.myState.addValue(this.scoreType5);
		}
		synchronized (this.comboLock) {
			this.myState.comboCount += 1;
			if (this.myState.comboCount - 1 > 0) {
				// The sound cycles through combo1..combo12: the third match in a chain has
				// comboCount 3 and plays combo2, and it earns comboScore * 2 = 20 points.
				DebugLog.play("combo" + ((this.myState.comboCount - 2) % 12 + 1));
				new AnimationEffect(this, 3).scoreCode = (this.myState.comboCount - 1);
				int i = this.myState.comboCount - 1;
				paramInt = this.comboScore * i;
				Renderer.logDebug("getCountNum:" + i + "  " + paramInt);
				this.myState.addValue(paramInt);
			}
			// comboStage climbs to 11 at most. Stage 8 starts frenzy. Stage 11 spawns a colour
			// bomb, which drops the stage back to 1.
			if (this.comboStage != 11) {
				this.comboStage++;
				this.comboStartTime = System.currentTimeMillis();
				if (this.comboStage == 8) {
					startFrenzy();
				} else if (this.comboStage == 11) {
					spawnColorBomb();
				}
			}
		}
		// Reported after every match, so the server sees each score and combo change.
		submitScore();
		if (this.frenzyMode) {
			nightBomb(paramMonster);
		}
	}

	/**
	 * Clears the ready, pause and charge flags and then resets the panel; used on exit, on table
	 * change and before readyUp marks the player charged.
	 */
	private static void resetPanel(BattlePanel paramBattlePanel) {
		paramBattlePanel.ready = false;
		paramBattlePanel.active2 = false;
		paramBattlePanel.charged = false;
		paramBattlePanel.paused = false;
		paramBattlePanel.reset();
		paramBattlePanel.changed = false;
	}

	/**
	 * Each entry whose name matches the local player updates GameState; every other entry replaces
	 * the opponent, so the last such entry is kept. When the list has only the local player, the
	 * opponent stays null and savedOpponent keeps the previous one.
	 */
	private void loadPlayers(final JSONArray paramJSONArray) throws JSONException {
		this.savedOpponent = this.opponentState.getCurrentItem();
		this.opponentState.setCurrentItem((ItemInfo) null);
		for (int i = 0; i < paramJSONArray.length(); i++) {
			JSONObject localJSONObject = paramJSONArray.getJSONObject(i);
			String str = localJSONObject.getString("name");
			if (this.myState.getCurrentItem().name.equals(str)) {
				// Mode 0 tracks score. Other modes track win and lose, stored in wins and
				// losses for opponents.
				GameState.getInstance().rank = localJSONObject.getInt("paiming");
				// roomId 0 rooms carry a "score" field; other rooms carry "win" and "lose".
				if (GameState.roomId == 0) {
					GameState.getInstance().score = localJSONObject.getInt("score");
				} else {
					GameState.getInstance().wins = localJSONObject.getInt("win");
					GameState.getInstance().losses = localJSONObject.getInt("lose");
				}
			} else {
				ItemInfo localItemInfo = new ItemInfo();
				localItemInfo.name = str;
				localItemInfo.gold = localJSONObject.getInt("gold");
				localItemInfo.uid = localJSONObject.getInt("uid");
				localItemInfo.sex = ((byte) localJSONObject.optInt("sex"));
				localItemInfo.icon = localJSONObject.optInt("icon");
				localItemInfo.rank = localJSONObject.getInt("paiming");
				if (GameState.roomId == 0) {
					localItemInfo.score = localJSONObject.getInt("score");
				} else {
					localItemInfo.wins = localJSONObject.getInt("win");
					localItemInfo.losses = localJSONObject.getInt("lose");
				}
				localItemInfo.level = localJSONObject.getInt("lv");
				this.opponentState.setCurrentItem(localItemInfo);
				// Announces a newcomer only between rounds and only while the score screen is
				// showing.
				if ((!roundInProgress)
						&& (GameLoop.instance.currentScreen == Screen.STATE_SCORE)) {
					MessageToast.show(localItemInfo.name + "来了");
				}
			}
		}
	}

	/**
	 * paramBoolean chooses quit=1 (forced) or quit=0. leaving and the waiting popup are set only
	 * if sendRequest accepts the message, so a failed send can be tried again.
	 */
	private void sendQuit(final boolean paramBoolean) {
		int i = 0;
		synchronized (this.cellLock) {
			if (!this.leaving) {
				JSONObject localJSONObject = new JSONObject();
				try {
					localJSONObject.put("c", 10000);
					localJSONObject.put("d", 13);
					if (paramBoolean) {
						i = 1;
					}
					localJSONObject.put("quit", i);
					this.waitingReply = false;
					if (TcpClient.instance.sendRequest(localJSONObject)) {
						this.leaving = true;
						WaitPopup.showWaiting();
					}
				} catch (JSONException localJSONException) {
					localJSONException.printStackTrace();
				}
			}
		}
	}

	/**
	 * paramBoolean true checks a horizontal neighbour and requires the same row; false checks a
	 * vertical neighbour and requires the same column. With 7 columns, index 13 and index 14 are
	 * in rows 1 and 2, so a row scan stops there instead of wrapping. The neighbour must also be
	 * idle and of the same kind.
	 */
	private boolean sameKindInLine(final Monster paramMonster, final int paramInt,
			final boolean paramBoolean) {
		if (paramBoolean) {
			if (paramMonster.index / this.cols == paramInt / this.cols) {
				return (this.cells[paramInt].isIdle())
						&& (this.cells[paramInt].kind == paramMonster.kind);
			}
			return false;
		}
		if (paramMonster.index % this.cols == paramInt % this.cols) {
			return (this.cells[paramInt].isIdle())
					&& (this.cells[paramInt].kind == paramMonster.kind);
		}
		return false;
	}

	/**
	 * Sends the tool use (d=22 with its type and level) and applies the local side: types 0 and 5
	 * pause the opponent's panel for 2, 1 slows it, 2 freezes it, 6 starts own frenzy and 7 fires
	 * a colour bomb. Type 3 does nothing.
	 */
	private synchronized void useTool(final int paramInt) {
		if (paramInt == 3) {
			return;
		}
		try {
			JSONObject localJSONObject = new JSONObject();
			localJSONObject.put("c", 10000);
			localJSONObject.put("d", 22);
			localJSONObject.put("type", paramInt);
			DebugLog.play("attack");
			localJSONObject.put("lv", EffectText.getToolLevel(paramInt));
			if ((paramInt == 0) || (paramInt == 5)) {
				TcpClient.sendJson(localJSONObject);
				this.opponentState.pause(2);
			} else if (paramInt == 1) {
				TcpClient.sendJson(localJSONObject);
				this.opponentState.startSlow();
			} else if (paramInt == 2) {
				TcpClient.sendJson(localJSONObject);
				this.opponentState.startFreeze();
			} else if (paramInt == 6) {
				TcpClient.sendJson(localJSONObject);
				startFrenzy();
				return;
			} else if (paramInt == 7) {
				TcpClient.sendJson(localJSONObject);
				// The bomb cell is chosen by the current second modulo 49.
				Monster localMonster = this.cells[(LogUtil
						.currentSeconds() % this.cells.length)];
				colorBomb(localMonster);
				return;
			}
		} catch (JSONException localJSONException) {
			localJSONException.printStackTrace();
		}
		// Reached by types other than 6 and 7, and also after a JSON error.
		new AnimationEffect(this, 5);
	}

	/**
	 * Clears the 3x3 block around the cell. The column tests drop the left column when the cell is
	 * in column 0 and the right column when it is in column 6, which keeps the block from wrapping
	 * into the next row. isInRange drops rows above or below the board. For index 8 (row 1, column
	 * 1) the cells are 0, 1, 2, 7, 8, 9, 14, 15 and 16.
	 */
	private void nightBomb(final Monster paramMonster) {
		paramMonster.hitMode = true;
		final int index = paramMonster.index;
		final int[] array = { index - 7 - 1, index - 1, index + 7 - 1 };
		final int[] array2 = { index - 7, index, index + 7 };
		final int[] array3 = { index - 7 + 1, index + 1, index + 7 + 1 };
		if (paramMonster.getCol() > 0) {
			for (int i = 0; i < array.length; ++i) {
				if (Renderer.isInRange(array[i], 0, 48)) {
					this.cells[array[i]].startAttack();
					this.cells[array[i]].hitMode = true;
				}
			}
		}
		for (int j = 0; j < array2.length; ++j) {
			if (Renderer.isInRange(array2[j], 0, 48)) {
				this.cells[array2[j]].startAttack();
				this.cells[array2[j]].hitMode = true;
			}
		}
		if (paramMonster.getCol() <= 5) {
			for (int k = 0; k < array3.length; ++k) {
				if (Renderer.isInRange(array3[k], 0, 48)) {
					this.cells[array3[k]].startAttack();
					this.cells[array3[k]].hitMode = true;
				}
			}
		}
		this.myState.addValue(this.nightBombScore);
		DebugLog.play("nightbombm");
		paramMonster.nextKind = 0;
		this.submitScore();
	}

	/**
	 * Sets charged on the player's own panel when the uid matches, and on the opponent's panel
	 * otherwise. A null list (optJSONArray in message 5) is skipped.
	 */
	private void updateReady(final JSONArray paramJSONArray) throws JSONException {
		for (int i = 0; paramJSONArray != null && i < paramJSONArray.length(); ++i) {
			final JSONObject localJSONObject = paramJSONArray.getJSONObject(i);
			int getReady = localJSONObject.getInt("uid");
			BattlePanel battlePanel = null;
			if (this.myState.getCurrentItem().uid == getReady) {
				battlePanel = this.myState;
			} else {
				battlePanel = this.opponentState;
			}
			if (battlePanel != null) {
				final boolean charged = localJSONObject.getInt("ready") == 1;
				battlePanel.charged = charged;
			} else {
				LogUtil.printWithStack("userid no found player:" + getReady);
			}
		}
	}

	/**
	 * optInt gives 0 for any missing "toolN" key, so tools not named in the message reset to zero.
	 */
	private static void loadToolCounts(final JSONObject paramJSONObject) {
		for (int i = 0; i < GameState.toolCounts.length; ++i) {
			GameState.toolCounts[i] = paramJSONObject.optInt("tool" + i);
		}
	}

	/**
	 * Grows same-kind runs left and right in the row and up and down in the column. A direction
	 * pair counts only if it holds at least 2 other cells, so each counted axis makes a line of 3
	 * or more. For cell 10 with matches at 9 and 11, the result is [10, 9, 11]; adding 3 and 17
	 * above and below gives 5 cells, which onMatch turns into a stone cell. Returns null below 3.
	 */
	Vector findLine(final Monster monsterVector) {
		final Vector v2 = new Vector();
		for (int index = monsterVector.index; index > 0 && this.sameKindInLine(monsterVector, index - 1, true); --index) {
			v2.add(this.cells[index - 1]);
		}
		for (int j = monsterVector.index; j < this.cells.length - 1 && this.sameKindInLine(monsterVector, j + 1, true); ++j) {
			v2.add(this.cells[j + 1]);
		}
		final Vector<Monster> v3 = new Vector<Monster>();
		for (int index2 = monsterVector.index; index2 >= this.cols && this.sameKindInLine(monsterVector, index2 - this.cols, false); index2 -= this.cols) {
			v3.add(this.cells[index2 - this.cols]);
		}
		for (int k = monsterVector.index; k + this.cols < this.cells.length && this.sameKindInLine(monsterVector, k + this.cols, false); k += this.cols) {
			v3.add(this.cells[k + this.cols]);
		}
		final Vector<Monster> v4 = new Vector<Monster>();
		// The starting cell goes first, because onMatch upgrades line.firstElement().
		v4.add(monsterVector);
		if (v2.size() >= 2) {
			v4.addAll(v2);
		}
		if (v3.size() >= 2) {
			v4.addAll(v3);
		}
		if (v4.size() < 3) {
			return null;
		}
		return v4;
	}

	/**
	 * Slows the player's panel and gives paramInt random cells the hit effect. A busy cell that
	 * has neither effect is redrawn by stepping i back. Idle cells and cells that already have an
	 * effect are accepted, so the same cell can be picked twice. Runs under scanLock so that a
	 * running scan sees a consistent board.
	 */
	private void freezeRandomCells(final int paramInt) {
		synchronized (this.scanLock) {
			this.myState.startSlow();
			for (int i = 0; i < paramInt; ++i) {
				final int n = (int) (Math.random() * 100.0 % 49.0);
				if (!this.cells[n].isIdle()
						&& !this.cells[n].hitEffect
						&& !this.cells[n].missEffect) {
					--i;
				} else {
					this.cells[n].startHitEffect();
				}
			}
		}
	}

	/**
	 * Freezes the player's panel and gives every cell of freezeCount random rows (0..6) the miss
	 * effect; the same row can be picked more than once.
	 */
	private void petrifyRandomRows(final int freezeCount) {
		synchronized (this.scanLock) {
			this.myState.startFreeze();
			for (int freezeIndex = 0; freezeIndex < freezeCount; ++freezeIndex) {
				final int j = (int) (Math.random() * 100.0 % 7.0);
				for (int k = j * 7; k < j * 7 + 7; ++k) {
					this.cells[k].startMissEffect();
				}
			}
		}
	}

	/**
	 * Synchronized so that two threads do not create two screens; the constructor stores the new
	 * object in instance.
	 */
	public static synchronized GameScreen getInstance() {
		if (instance == null) {
			new GameScreen();
		}
		return instance;
	}

	/**
	 * Needs cells from update. It clears popups and combo progress but leaves frenzy flags to the
	 * callers.
	 */
	private void resetGame() {
		resetBlocks();
		this.myState.reset();
		this.opponentState.reset();
		pendingPopups.clear();
		this.comboStage = 0;
		this.selectedCell = null;
		this.touchActive = false;
	}

	/**
	 * Looks for a cell pair that one swap would complete into a line, highlights the two cells of
	 * that swap and returns true at the first one found. With no move left it fires every bomb
	 * cell on the board, or, if there are none, starts a BoardThread to rebuild the board; both
	 * cases return false.
	 */
	private boolean findHint() {
		Monster[] all;
		for (int length = (all = this.cells).length, h = 0; h < length; h++) {
			all[h].highlighted = false;
		}
		for (int i = 0; i < this.cells.length; i++) {
			Monster localMonster = this.cells[i];
			int j = localMonster.index / this.cols;
			int k = localMonster.index % this.cols;
			// Pattern X ? X X or X X ? X along a row; k <= 3 keeps i+3 in the same row. For cells
			// 0, 2 and 3 of one kind, cells 0 and 1 are highlighted (swap 0 into 1).
			if (k <= 3) {
				if (this.cells[(i + 3)].kind == localMonster.kind) {
					if (this.cells[(i + 2)].kind == localMonster.kind) {
						localMonster.highlighted = true;
						this.cells[(i + 1)].highlighted = true;
						return true;
					}
					if (this.cells[(i + 1)].kind == localMonster.kind) {
						this.cells[(i + 2)].highlighted = true;
						this.cells[(i + 3)].highlighted = true;
						return true;
					}
				}
			}
			// The same two patterns down a column; j <= 3 keeps i + 3*cols on the board.
			if (j <= 3) {
				if (this.cells[(i + this.cols * 3)].kind == localMonster.kind) {
					if (this.cells[(i + this.cols)].kind == localMonster.kind) {
						this.cells[(i + this.cols * 2)].highlighted = true;
						this.cells[(i + this.cols * 3)].highlighted = true;
						return true;
					}
					if (this.cells[(i + this.cols * 2)].kind == localMonster.kind) {
						localMonster.highlighted = true;
						this.cells[(i + this.cols)].highlighted = true;
						return true;
					}
				}
			}
			Monster localMonstera;
			// Two in a row at i and i+1: looks for a third one diagonally next to either end
			// (above or below) that could drop into line. The row and column checks reject
			// neighbours that wrapped to another row.
			if ((k <= 5)
					&& (this.cells[(i + 1)].kind == localMonster.kind)) {
				localMonstera = getCell(i - this.cols + 2);
				if (localMonstera != null) {
					int n = localMonstera.getRow();
					int i2 = localMonstera.index % this.cols;
					if ((n + 1 == j) && (i2 - 2 == k)
							&& (localMonstera.kind == localMonster.kind)) {
						localMonstera.highlighted = true;
						this.cells[(i + 2)].highlighted = true;
						return true;
					}
				}
				localMonstera = getCell(i + this.cols + 2);
				if (localMonstera != null) {
					int i3 = localMonstera.index / this.cols;
					int i4 = localMonstera.index % this.cols;
					if ((i3 - 1 == j) && (i4 - 2 == k)
							&& (localMonstera.kind == localMonster.kind)) {
						localMonstera.highlighted = true;
						this.cells[(i + 2)].highlighted = true;
						return true;
					}
				}
				localMonstera = getCell(i - 1 - this.cols);
				if (localMonstera != null) {
					int i5 = localMonstera.getRow();
					int i6 = localMonstera.getCol();
					if ((i5 + 1 == j) && (i6 + 1 == k)
							&& (localMonstera.kind == localMonster.kind)) {
						localMonstera.highlighted = true;
						this.cells[(i - 1)].highlighted = true;
						return true;
					}
				}
				localMonstera = getCell(i - 1 + this.cols);
				if (localMonstera != null) {
					int i7 = localMonstera.getRow();
					int i8 = localMonstera.getCol();
					if ((i7 - 1 == j) && (i8 + 1 == k)
							&& (localMonstera.kind == localMonster.kind)) {
						localMonstera.highlighted = true;
						this.cells[(i - 1)].highlighted = true;
						return true;
					}
				}
			}
			// Gap pattern X ? X in a row: a match above or below the gap completes it.
			if ((k <= 4)
					&& (this.cells[(i + 2)].kind == localMonster.kind)) {
				localMonstera = getCell(i - this.cols + 1);
				if (localMonstera != null) {
					int i9 = localMonstera.index / this.cols;
					int i10 = localMonstera.index % this.cols;
					if ((i9 + 1 == j) && (i10 - 1 == k)
							&& (localMonstera.kind == localMonster.kind)) {
						localMonstera.highlighted = true;
						this.cells[(i + 1)].highlighted = true;
						return true;
					}
				}
				localMonstera = getCell(i + this.cols + 1);
				if (localMonstera != null) {
					int i11 = localMonstera.index / this.cols;
					int i12 = localMonstera.index % this.cols;
					if ((i11 - 1 == j) && (i12 - 1 == k)
							&& (localMonstera.kind == localMonster.kind)) {
						localMonstera.highlighted = true;
						this.cells[(i + 1)].highlighted = true;
						return true;
					}
				}
			}
			Monster localMonster1;
			// Two in a column at i and i+cols: looks for a matching cell diagonally beside either
			// end.
			if ((j <= 5)
					&& (this.cells[(i + this.cols)].kind == localMonster.kind)) {
				localMonster1 = getCell(i - 1 - this.cols);
				if (localMonster1 != null) {
					int i13 = localMonster1.index / this.cols;
					int i14 = localMonster1.index % this.cols;
					if ((i13 + 1 == j) && (i14 + 1 == k)
							&& (localMonster1.kind == localMonster.kind)) {
						localMonster1.highlighted = true;
						this.cells[(i - this.cols)].highlighted = true;
						return true;
					}
				}
				localMonster1 = getCell(i + 1 - this.cols);
				if (localMonster1 != null) {
					int i15 = localMonster1.index / this.cols;
					int i16 = localMonster1.index % this.cols;
					if ((i15 + 1 == j) && (i16 - 1 == k)
							&& (localMonster1.kind == localMonster.kind)) {
						localMonster1.highlighted = true;
						this.cells[(i - this.cols)].highlighted = true;
						return true;
					}
				}
				localMonster1 = getCell(i - 1 + this.cols * 2);
				if (localMonster1 != null) {
					int i17 = localMonster1.index / this.cols;
					int i18 = localMonster1.index % this.cols;
					if ((i17 - 2 == j) && (i18 + 1 == k)
							&& (localMonster1.kind == localMonster.kind)) {
						localMonster1.highlighted = true;
						this.cells[(i + this.cols * 2)].highlighted = true;
						return true;
					}
				}
				localMonster1 = getCell(i + 1 + this.cols * 2);
				if (localMonster1 != null) {
					int i19 = localMonster1.index / this.cols;
					int i20 = localMonster1.index % this.cols;
					if ((i19 - 2 == j) && (i20 - 1 == k)
							&& (localMonster1.kind == localMonster.kind)) {
						localMonster1.highlighted = true;
						this.cells[(i + this.cols * 2)].highlighted = true;
						return true;
					}
				}
			}
			// Gap pattern down a column: a match to the left or right of the gap completes it.
			if ((j <= 4)
					&& (this.cells[(i + this.cols * 2)].kind == localMonster.kind)) {
				localMonster1 = getCell(i - 1 + this.cols);
				if (localMonster1 != null) {
					int i21 = localMonster1.index / this.cols;
					int i22 = localMonster1.index % this.cols;
					if ((i21 - 1 == j) && (i22 + 1 == k)
							&& (localMonster1.kind == localMonster.kind)) {
						localMonster1.highlighted = true;
						this.cells[(i + this.cols)].highlighted = true;
						return true;
					}
				}
				localMonster1 = getCell(i + 1 + this.cols);
				if (localMonster1 != null) {
					int i23 = localMonster1.index / this.cols;
					int i24 = localMonster1.index % this.cols;
					if ((i23 - 1 == j) && (i24 - 1 == k)
							&& (localMonster1.kind == localMonster.kind)) {
						localMonster1.highlighted = true;
						this.cells[(i + this.cols)].highlighted = true;
						return true;
					}
				}
			}
		}
		// no move left: fire any bombs on the board, otherwise rebuild it
		boolean bombFound = false;
		for (Monster monster : this.cells) {
			if (monster.isIce()) {
				colorBomb(monster);
				bombFound = true;
			} else if (monster.isFire()) {
				nightBomb(monster);
				bombFound = true;
			}
		}
		// needsScan stops scans until the rebuilt board has settled.
		if (!bombFound) {
			this.needsScan = true;
			new BoardThread(this).start();
		}
		return false;
	}

	/**
	 * Finishes every cell and moves it back to its place; needsScan makes tick refill the top row
	 * and wait for the board to settle before it scans.
	 */
	final void resetBlocks() {
		this.needsScan = true;
		Renderer.logDebug("resetBlocks");
		for (int i = 0; i < this.cells.length; i++) {
			this.cells[i].finish();
			this.cells[i].updatePosition();
		}
	}

	/**
	 * dirty makes tick rescan once the board is idle. The score, combo count and frenzy flag are
	 * sent only while playing and not leaving; otherwise the score is just logged.
	 */
	private void submitScore() {
		this.dirty = true;
		JSONObject localJSONObject = new JSONObject();
		try {
			localJSONObject.put("c", 10000);
			localJSONObject.put("d", 20);
			localJSONObject.put("score", this.myState.getValue());
			localJSONObject.put("combo", this.myState.comboCount);
			int n = 0;
			if (this.frenzyMode) {
				n = 1;
			}
			localJSONObject.put("bao", n);
			if ((!this.leaving) && (this.state == this.STATE_PLAYING)) {
				TcpClient.sendJson(localJSONObject);
			} else {
				Renderer.logDebug("未能上传分数");
			}
		} catch (JSONException localJSONException) {
			localJSONException.printStackTrace();
		}
	}

	/**
	 * tick ends frenzy 5000 ms after frenzyStartTime.
	 */
	private void startFrenzy() {
		Renderer.logDebug("baozou " + LogUtil.currentSeconds());
		this.frenzyMode = true;
		this.frenzyStartTime = System.currentTimeMillis();
	}

	/**
	 * Retries random indices 0..48 until it finds an idle cell, turns that cell into a colour bomb
	 * and restarts the combo climb at stage 1.
	 */
	private void spawnColorBomb() {
		int i;
		do {
			i = (int) (Math.random() * 100.0D % 49.0D);
		} while (!this.cells[i].isIdle());
		this.cells[i].startColorBomb();
		this.comboStage = 1;
	}

	/**
	 * Rebuilds all 49 cells and resets the round on every call. The background is drawn once into
	 * boardImage and kept until onExit clears it: the board frame, the info panels and a strip of
	 * 5 toolbar slots 96 px wide at y 700, which match the hit boxes in onPointerDown.
	 */
	@Override
	public final void update() {
		this.cells = new Monster[this.rows * this.cols];
		for (int i = 0; i < this.cells.length; i++) {
			this.cells[i] = new Monster(i);
		}
		this.cursor = new AnimationEffect(this, 10);
		this.cursor.age = 999;
		// Keeps the cursor effect out of the shared popup list, because draw handles it on its
		// own.
		pendingPopups.remove(this.cursor);
		resetGame();
		this.toolUsedAt = new int[8];
		this.frenzyImage = AppUtil.loadImage("game/baozou.png");
		Bitmap2 localBitmap2;
		if (this.boardImage == null) {
			this.boardImage = new Bitmap2(Renderer.screenWidth,
					Renderer.screenHeight);
			localBitmap2 = Assets.background.get();
			Canvas2.drawOnto(this.boardImage, localBitmap2, 0, 0);
			localBitmap2 = AppUtil.loadImage("game/cell_bg.png");
			Canvas2.drawOnto(this.boardImage, localBitmap2, 0, 195);
			localBitmap2 = AppUtil.loadImage("game/n_5.png");
			Canvas2.drawOnto(this.boardImage, localBitmap2, 0, 0);
			localBitmap2 = AppUtil.loadImage("game/33.png");
			Canvas2.drawOnto(this.boardImage, localBitmap2, 236, 172);
			localBitmap2 = AppUtil.loadImage("game/n_2.png");
			Canvas2.drawOnto(this.boardImage, localBitmap2, 10, 27);
			localBitmap2 = AppUtil.loadImage("game/n_3.png");
			Canvas2.drawOnto(this.boardImage, localBitmap2, 10, 110);
			localBitmap2 = AppUtil.loadImage("game/n_0.png");
			Canvas2.drawOnto(this.boardImage, localBitmap2, 104, 39);
			localBitmap2 = AppUtil.loadImage("game/n_1.png");
			Canvas2.drawOnto(this.boardImage, localBitmap2, 104, 120);
			localBitmap2 = AppUtil.loadImage("game/n_4.png");
			Canvas2.drawOnto(this.boardImage, localBitmap2, 320, 32);
			localBitmap2 = Assets.bar2Image.get();
			int x = 999;
			int y = Renderer.screenHeight
					- Assets.bar2Image.get().bitmap.getHeight();
			Canvas2.drawOnto(this.boardImage, localBitmap2, x, y);
			for (int j = 0; j < 5; j++) {
				localBitmap2 = Assets.toolBgImage;
				Canvas2.drawOnto(this.boardImage, localBitmap2, j * 96 + 0, 700);
			}
			for (int k = 0; k < 3; k++) {
				// Room 0 shows tool images 5 to 7 and other rooms 0 to 2, the same slot shift that
				// onPointerDown and draw use.
				if (GameState.roomId == 0) {
					localBitmap2 = Assets.toolImages[(k + 5)].get();
				} else {
					localBitmap2 = Assets.toolImages[k].get();
				}
				Canvas2.drawOnto(this.boardImage, localBitmap2, k * 96 + 14, 714);
			}
			if (GameState.roomId == 0) {
				localBitmap2 = Assets.baoFrames[3].get();
				Canvas2.drawOnto(this.boardImage, localBitmap2, 302, 714);
			} else {
				localBitmap2 = Assets.baobFrames[3].get();
				Canvas2.drawOnto(this.boardImage, localBitmap2, 292, 704);
			}
			localBitmap2 = Assets.faceIcon;
			Canvas2.drawOnto(this.boardImage, localBitmap2, 388, 704);
		}
		this.pointImages = new Bitmap2[2];
		Assets.loadBitmaps("game/point", this.pointImages);
		this.popup = new AnimationEffect(this, 11);
	}

	/**
	 * The toolbar is tested first; board taps follow only when the player's panel is not paused.
	 * Slots 0..2 use a tool or, when none are left, open payment; slot 3 always opens payment and
	 * slot 4 opens the face picker.
	 */
	@Override
	public final void onPointerDown(final int paramInt1, final int paramInt2) {
		this.touchActive = true;
		if (this.state != this.STATE_PLAYING) {
			return;
		}
		for (int i = 0; i < 5; i++) {
			if (Renderer.isPointInRect(i * 96 + 0, 700, 94, 96, paramInt1,
					paramInt2)) {
				if (i <= 2) {
					// mode 0 uses tool slots 5..7; the shifted index also ends the loop
					if (GameState.roomId == 0) {
						i += 5;
					}
					if (GameState.toolCounts[i] <= 0) {
						if (GameState.roomId == 0) {
							PayHelper.payByTypeAndAmount(20, 7);
						} else {
							PayHelper.payByTypeAndAmount(20, 2);
						}
					} else if (i != 6 && i != 7) {
						if (this.toolUsedAt[i] == 0) {
							useTool(i);
							this.toolUsedAt[i] = LogUtil.currentSeconds();
						}
					} else {
						useTool(i);
					}
				} else if (i == 3) {
					if (GameState.roomId == 0) {
						PayHelper.payByTypeAndAmount(20, 7);
					} else {
						PayHelper.payByTypeAndAmount(20, 2);
					}
				} else if (i == 4) {
					new FacePickScreen();
				}
			}
		}
		if (myState.paused) {
			return;
		}
		for (int i = 0; i < cells.length; i++) {
			Monster localMonster = this.cells[i];
			if (localMonster.isIdle()) {
				if (Renderer.hitsButton(localMonster, paramInt1, paramInt2)) {
					if (localMonster.isIce()) {
						colorBomb(localMonster);
						return;
					}
					if (localMonster.isFire()) {
						nightBomb(localMonster);
						return;
					}
					// A stone cell clears its whole row and column: for index 17 (row 2, column 3)
					// that is cells 14..20 and column cells 3, 10, ..., 45, skipping busy ones,
					// for nightBombScore points.
					if (localMonster.isStone()) {
						Renderer.logDebug("tenBomb");
						int k = localMonster.getCol();
						int j = localMonster.getRow();
						for (int n = 0; n < this.cols; n++) {
							if (this.cells[(j * 7 + n)].isIdle()) {
								this.cells[(j * 7 + n)].startAttack();
								this.cells[(j * 7 + n)].hitMode = true;
							}
						}
						for (int m = 0; m < this.rows; m++) {
							if (this.cells[(m * 7 + k)].isIdle()) {
								this.cells[(m * 7 + k)].startAttack();
								this.cells[(m * 7 + k)].hitMode = true;
							}
						}
						this.myState.addValue(this.nightBombScore);
						DebugLog.play("homobombm2");
						localMonster.nextKind = 0;
						submitScore();
						return;
					}
					// A second tap on a cell next to the selected one (distance 1 along a row or
					// column) starts the swap animation; any other tap moves the selection. For a
					// selection at (2,3), a tap at (2,4) gives row difference 0 and column
					// difference 1, so the two swap.
					if (this.selectedCell != null) {
						int i1 = localMonster.getRow()
								- this.selectedCell.getRow();
						int i2 = localMonster.getCol()
								- this.selectedCell.getCol();
						boolean adjacent = ((i1 == 0) && ((i2 == 1) || (i2 == -1)))
								|| ((i2 == 0) && ((i1 == 1) || (i1 == -1)));
						if (!adjacent) {
							this.selectedCell = localMonster;
							this.cursor.reset(localMonster.getX() + 32,
									localMonster.getY() + 32);
							return;
						}
						new AnimationEffect(this, this.selectedCell,
								localMonster);
						return;
					}
					this.selectedCell = localMonster;
					this.cursor.reset(localMonster.getX() + 32,
							localMonster.getY() + 32);
					return;
				}
			} else {
				// Any busy cell the loop passes before reaching the tapped cell drops the current
				// selection.
				this.selectedCell = null;
			}
		}
	}

	/**
	 * Dispatches server messages by code. A JSONException in any branch is printed and stops the
	 * rest of that branch, so fields set before the failing read keep their new values.
	 */
	public final void handleServerMessage(final int paramInt, final JSONObject paramJSONObject) {
		try {
			switch (paramInt) {
			case 5: {
				WaitPopup.showing = false;
				this.leaving = false;
				StackManager.clear();
				// Moves to the score screen unless that screen or the game-over screen is already
				// showing.
				if ((GameLoop.instance.currentScreen != Screen.STATE_SCORE)
						&& (GameLoop.instance.currentScreen != Screen.STATE_GAME_OVER)) {
					GameLoop.instance
							.switchScreen(ScoreScreen.getInstance()
									.getScreenId());
					ScoreScreen.getInstance().startTimer();
					this.leaving = false;
				}
				GameState.roomId = paramJSONObject.getInt("rid");
				this.state = this.STATE_IN_ROOM;
				this.loadPlayers(paramJSONObject.getJSONArray("userlist"));
				this.updateReady(paramJSONObject.optJSONArray("statelist"));
				break;
			}
			// Game start. It builds the board from blocklist, which must have no more than 49
			// entries. roundInProgress suppresses arrival toasts during loadPlayers.
			case 10: {
				this.leaving = false;
				this.frenzyMode = false;
				this.bonusMode = false;
				GameLoop.instance.switchScreen(this.screenId);
				Monster.loadFrames(paramJSONObject.optInt("bt", 0));
				try {
					GameScreen.roundInProgress = true;
					this.resetGame();
					if (GameState.roomId == 0) {
						this.timeLimit = paramJSONObject.getInt("time");
						this.nextRingSecond = 5;
						for (int k = 0; k < this.toolUsedAt.length; k++) {
							this.toolUsedAt[k] = 0;
						}
					} else {
						this.maxTotal = paramJSONObject.getInt("total");
					}
					this.comboWindow = paramJSONObject.getInt("combo");
					this.loadPlayers(paramJSONObject.getJSONArray("userlist"));
					final JSONArray blockList = paramJSONObject
							.getJSONArray("blocklist");
					// Cells beyond the list length keep their previous contents.
					for (int i = 0; i < blockList.length(); ++i) {
						this.cells[i].reset(blockList.getInt(i), i);
						this.cells[i].updatePosition();
					}
					this.dirty = true;
					this.needsScan = false;
					this.state = this.STATE_WAIT;
					new AnimationEffect(this, 2);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				this.lateTipShown = false;
				this.popupsLeft = 3;
				break;
			}
			// Round over. The opponent falls back to savedOpponent; if there is none, the client
			// just quits. In room 0 the result is a score, while other rooms count wins and
			// losses, where winner 1 credits the player, 0 credits the opponent and any other
			// value changes neither.
			case 11: {
				ItemInfo getCurrentItem2 = this.opponentState
						.getCurrentItem();
				WaitPopup.showing = false;
				if (getCurrentItem2 == null) {
					getCurrentItem2 = this.savedOpponent;
					if (getCurrentItem2 == null) {
						this.sendQuit(false);
						break;
					}
				}
				this.state = this.STATE_OVER;
				GameScreen.roundInProgress = false;
				final int winner = paramJSONObject.getInt("winner");
				int n;
				int n2;
				boolean b;
				if (GameState.roomId == 0) {
					final int getInt2 = paramJSONObject.getInt("score");
					final int getInt3 = paramJSONObject.getInt("add");
					b = paramJSONObject.getBoolean("new");
					this.myState.setValue(getInt2);
					// Raises the stored best score only when this round beats it.
					if (getInt2 > this.myState.getCurrentItem().score) {
						this.myState.getCurrentItem().score = getInt2;
					}
					getCurrentItem2.score = paramJSONObject.optInt("score2",
							1);
					n = getInt2;
					n2 = getInt3;
				} else if (winner == 1) {
					final ItemInfo myItem4 = this.myState.getCurrentItem();
					++myItem4.wins;
					++getCurrentItem2.losses;
					b = false;
					n2 = 0;
					n = 0;
				} else {
					if (winner == 0) {
						final ItemInfo myItem5 = this.myState.getCurrentItem();
						++myItem5.losses;
						++getCurrentItem2.wins;
					}
					b = false;
					n2 = 0;
					n = 0;
				}
				this.myState.getCurrentItem().rank = paramJSONObject
						.getInt("paiming");
				getCurrentItem2.rank = paramJSONObject.getInt("paiming2");
				final int optLevel = paramJSONObject.optInt("lv");
				final GameState a = GameState.getInstance();
				final int getInt4 = paramJSONObject.getInt("gold");
				a.gold = getInt4;
				final int getInt5 = paramJSONObject.getInt("bonus");
				this.frenzyMode = false;
				this.bonusMode = false;
				this.myState.comboCount = 0;
				this.comboStage = 0;
				final GameOverScreen gameOverScreen = new GameOverScreen(
						winner);
				if (b) {
					gameOverScreen.hintIcon = AppUtil
							.loadImage("over/new.png");
				}
				gameOverScreen.targetScore = n;
				gameOverScreen.scoreGain = n2;
				// The game-over screen counts from the old total to the new one: a score of 1200
				// with add 150 starts the display at 1050 and gains 150.
				gameOverScreen.displayScore = n - n2;
				// Compared before level is overwritten with the new value.
				gameOverScreen.levelUp = GameState.getInstance().level != optLevel;
				GameState.getInstance().level = optLevel;
				final GameState a2 = GameState.getInstance();
				final int getInt6 = paramJSONObject.getInt("exp");
				a2.exp = getInt6;
				final GameState a3 = GameState.getInstance();
				final int getInt7 = paramJSONObject.getInt("next");
				a3.nextExp = getInt7;
				gameOverScreen.bonus = getInt5;
				gameOverScreen.countingDown = true;
				gameOverScreen.startTime = LogUtil.currentSeconds();
				gameOverScreen.ringTick = 3;
				Renderer.logDebug("startTimeCheck:" + gameOverScreen.startTime
						+ " thread id:" + Thread.currentThread().getId());
				Renderer.logDebug(this.opponentState.getCurrentItem()
						+ " OVER SERVER_GAME_ONE_OVER:"
						+ System.currentTimeMillis());
				GameLoop.instance.switchScreen(Screen.STATE_GAME_OVER);
				break;
			}
			// Ends the session with a message dialog; its button (ACTION_SETTLE) returns to the
			// score screen. Both players lose their ready flag.
			case 12: {
				WaitPopup.showing = false;
				if (roundInProgress) {
					roundInProgress = false;
				}
				StackManager.clear();
				loadPlayers(paramJSONObject.getJSONArray("userlist"));
				String str2 = paramJSONObject.getString("msg");
				DialogScreen dialogScreen2 = new DialogScreen();
				dialogScreen2.setContent("游戏结束", str2, 30);
				dialogScreen2.closesOnBack = false;
				dialogScreen2.setButtons(this.ACTION_SETTLE, 0, this);
				StackManager.push(dialogScreen2);
				this.myState.charged = false;
				this.opponentState.charged = false;
				break;
			}
			case 13: {
				// The answer to a quit: its OK sends the quit again, with quit=1.
				this.leaving = false;
				DialogScreen localDialogScreen3 = new DialogScreen();
				localDialogScreen3.setContent(null,
						paramJSONObject.optString("msg", "强退"), 34);
				localDialogScreen3.setButtons(this.ACTION_FORCE_QUIT, 1001, this);
				StackManager.push(localDialogScreen3);
				break;
			}
			case 15: {
				updateReady(paramJSONObject.getJSONArray("statelist"));
				break;
			}
			// The opponent's latest score, combo and frenzy flag.
			case 20: {
				try {
					int j = paramJSONObject.getInt("score");
					this.opponentState.comboCount = paramJSONObject
							.getInt("combo");
					this.bonusMode = (paramJSONObject.getInt("bao") == 1);
					if (this.bonusMode) {
						this.bonusStartTime = System.currentTimeMillis();
					}
					this.opponentState.setValue(j);
					// Restamps the opponent's combo timer, which tick uses to expire their
					// chain.
					lastComboTime = System.currentTimeMillis();
					break;
				} catch (JSONException localJSONException1) {
					localJSONException1.printStackTrace();
					break;
				}
			}
			// An attack from the opponent. Types 0, 5, 1 and 2 play a hit sound and vibrate; 999
			// carries a face to show, and 6 and 7 report that the opponent used frenzy or a colour
			// bomb.
			case 22: {
				int toolType = paramJSONObject.getInt("type");
				if ((toolType == 0) || (toolType == 5) || (toolType == 1) || (toolType == 2)) {
					DebugLog.play("attacked");
					AppUtil.vibrate2();
				}
				this.myState.draw();
				if (toolType == 999) {
					this.showFace(paramJSONObject.optInt("face", 0), true);
				} else {
					int toolLevel = paramJSONObject.getInt("lv");
					if (toolType == 0) {
						this.myState.pause(EffectText.getEffectAmount(toolType, toolLevel));
						new AnimationEffect(this, 6);
						new AnimationEffect(this, 4);
					} else if (toolType == 5) {
						this.myState.pause(2);
						new AnimationEffect(this, 6);
						new AnimationEffect(this, 4);
					} else if (toolType == 1) {
						freezeRandomCells(EffectText.getEffectAmount(toolType, toolLevel));
						new AnimationEffect(this, 6);
					} else if (toolType == 2) {
						petrifyRandomRows(EffectText.getEffectAmount(toolType, toolLevel));
						new AnimationEffect(this, 6);
					} else if ((toolType == 6) || (toolType == 7)) {
						this.opponentState.pause(2);
						this.opponentState.effectType = toolType;
						new AnimationEffect(this, 5);
					}
				}
				// Every type except 0 and 5 queues a tip popup whose text depends on the type,
				// provided the popup is not already queued and popupsLeft is not negative.
				if ((toolType != 0) && (toolType != 5)) {
					synchronized (pendingPopups) {
						if ((!pendingPopups.contains(this.popup)) && (this.popupsLeft >= 0)) {
							this.popup.age = 0;
							this.popup.scoreCode = toolType;
							ItemInfo paramInfo = this.opponentState.getCurrentItem();
							StringBuffer localStringBuffer = new StringBuffer();
							if (toolType == 6) {
								if (paramInfo != null) {
									localStringBuffer.append("(");
									localStringBuffer.append(paramInfo.name);
									localStringBuffer.append(")");
								}
								localStringBuffer.append("狂暴了，快点跟上！");
							} else if (toolType == 7) {
								if (paramInfo != null) {
									localStringBuffer.append("(");
									localStringBuffer.append(paramInfo.name);
									localStringBuffer.append(")");
								}
								localStringBuffer.append("使用同色炸弹，不用OUT了！");
							} else if (toolType == 1) {
								localStringBuffer.append("被冻住了！让");
								if (paramInfo != null) {
									localStringBuffer.append("(");
									localStringBuffer.append(paramInfo.name);
									localStringBuffer.append(")");
								}
								localStringBuffer.append("也尝尝厉害");
							} else if (toolType == 2) {
								localStringBuffer.append("石化！美杜莎之眼?");
							} else {
								if (paramInfo != null) {
									localStringBuffer.append("(");
									localStringBuffer.append(paramInfo.name);
									localStringBuffer.append(")");
								}
								localStringBuffer.append("居然挑衅你，太可恶了！");
							}
							this.popup.label = localStringBuffer.toString();
							this.popupsLeft -= 1;
							pendingPopups.add(this.popup);
						}
					}
				}
				break;
			}
			case 24: {
				int i6 = paramJSONObject.getInt("re");
				int i7 = paramJSONObject.getInt("money");
				GameState.getInstance().gold = i7;
				if (i6 != 0) {
					MessageToast.show("购买道具失败");
				}
				break;
			}
			// Tool upgrade result: a new level for tool t and the remaining gold.
			case 25: {
				int t = paramJSONObject.getInt("t");
				int i5 = paramJSONObject.getInt("lv");
				int ii = paramJSONObject.getInt("gold");
				// t must be a valid toolLevels index. It is taken from the message unchecked.
				GameState.toolLevels[t] = i5;
				GameState.getInstance().gold = ii;
				break;
			}
			case 27: {
				loadToolCounts(paramJSONObject);
				break;
			}
			case 29: {
				int i1 = paramJSONObject.optInt("t", 5);
				GiftScreen localGiftScreen = new GiftScreen(2);
				localGiftScreen.setLevel(i1);
				localGiftScreen.variant = GameState.roomId;
				break;
			}
			// The server's value replaces the local score.
			case 30: {
				this.myState.setValue(paramJSONObject.getInt("score"));
				break;
			}
			case 34: {
				WaitPopup.hide();
				break;
			}
			default: {
				Renderer.logDebug("未处理" + paramInt);
				break;
			}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * paramBoolean true (a face received from the opponent) uses effect kind 7, and false uses 8.
	 * Faces 0 to 4 get their own frame counts; other ids keep the effect's default.
	 */
	public final void showFace(final int paramInt, final boolean paramBoolean) {
		final int n = paramBoolean ? 7 : 8;
		final AnimationEffect animationEffect = new AnimationEffect(this, n);
		animationEffect.faceId = paramInt;
		if (paramInt == 0) {
			animationEffect.frameCount = 4;
		} else if (paramInt == 1) {
			animationEffect.frameCount = 6;
		} else if (paramInt == 2) {
			animationEffect.frameCount = 3;
		} else if (paramInt == 3) {
			animationEffect.frameCount = 4;
		} else if (paramInt == 4) {
			animationEffect.frameCount = 2;
		}
	}

	/**
	 * Each button tag maps to one action, and the dialog is popped afterwards whichever button was
	 * pressed.
	 */
	@Override
	public final void onEvent(final Widget paramWidget) {
		if (paramWidget.tag == this.ACTION_QUIT) {
			this.sendQuit(false);
		} else if (paramWidget.tag == this.ACTION_FORCE_QUIT) {
			this.sendQuit(true);
		} else if (paramWidget.tag == this.ACTION_SETTLE) {
			GameLoop.instance.switchScreen(ScoreScreen.getInstance()
					.getScreenId());
			ScoreScreen.getInstance().startTimer();
		}
		// A quit just sent keeps leaving set until the server answers.
		if (paramWidget.tag != this.ACTION_QUIT && paramWidget.tag != this.ACTION_FORCE_QUIT) {
			this.leaving = false;
		}
		StackManager.pop();
	}

	/**
	 * Restores the screen from a server snapshot. With start 1 it goes straight to the game screen
	 * in the playing state, loading cell frames if none are loaded and restoring the timing
	 * values; otherwise it returns to the score screen. The board and scores are left as they are.
	 */
	public final void rectifyGame(final JSONObject paramJSONObject) throws JSONException {
		Renderer.logDebug(" rectifyGame");
		int i = paramJSONObject.getInt("start");
		WaitPopup.showing = false;
		loadPlayers(paramJSONObject.getJSONArray("userlist"));
		updateReady(paramJSONObject.getJSONArray("statelist"));
		if (i == 1) {
			if (Monster.kindImages == null) {
				Monster.loadFrames(0);
			}
			GameLoop.instance.switchScreen(Screen.SCREEN_GAME);
			this.state = this.STATE_PLAYING;
			if (GameState.roomId == 0) {
				this.timeLimit = paramJSONObject.getInt("time");
				this.nextRingSecond = 5;
				for (int j = 0; j < this.toolUsedAt.length; j++) {
					this.toolUsedAt[j] = 0;
				}
			} else {
				this.maxTotal = paramJSONObject.getInt("total");
			}
			this.comboWindow = paramJSONObject.getInt("combo");
		} else {
			GameLoop.instance.switchScreen(ScoreScreen.getInstance()
					.getScreenId());
			ScoreScreen.getInstance().startTimer();
		}
		this.leaving = false;
	}

	/**
	 * Draws only in the prepare, wait, playing and over states; pendingPopups are drawn in every
	 * state. The leading panel goes in the top slot: on a tie myState stays on top and
	 * opponentState below, and when the opponent leads they swap.
	 */
	@Override
	public final void draw() {
		Bitmap2 localBitmap2;
		if ((this.state == STATE_PLAYING) || (this.state == STATE_WAIT)
				|| (this.state == STATE_PREPARE) || (this.state == STATE_OVER)) {
			Canvas2.drawImage(this.boardImage, 0, 0);
			BattlePanel scoreArea = this.myState;
			if (scoreArea.getValue() < this.opponentState.getValue()) {
				scoreArea = this.opponentState;
			}
			scoreArea.drawAt(68, 28);
			ItemInfo myInfo = scoreArea.getCurrentItem();
			if (myInfo != null) {
				localBitmap2 = Assets.icons[myInfo.icon].get();
				Canvas2.drawImage(localBitmap2, 98, 58, 0.5F);
				Canvas2.setTextSize(20);
				final String myName = myInfo.name;
				Renderer.drawShadowText(myName, 138, 20, 15658734, 12285);
				Renderer.drawScaledNumber(scoreArea.getValue(), 138, 56, 2, 0.6F);
			}
			if ((scoreArea.slowed) || (scoreArea.paused) || (scoreArea.frozen)) {
				localBitmap2 = Assets.toolImages[scoreArea.effectType]
						.get();
				Canvas2.drawImage(localBitmap2, scoreArea.getX() - 2,
						scoreArea.getY());
			}
			BattlePanel advScoreArea = this.opponentState;
			if (advScoreArea.getValue() > this.myState.getValue()) {
				advScoreArea = this.myState;
			}
			advScoreArea.drawAt(68, 105);
			ItemInfo advInfo = advScoreArea.getCurrentItem();
			if (advInfo != null) {
				localBitmap2 = Assets.icons[advInfo.icon].get();
				Canvas2.drawImage(localBitmap2, 98, 135, 0.5F);
				Canvas2.setTextSize(20);
				final String advName = advInfo.name;
				Renderer.drawShadowText(advName, 138, 97, 15658734, 12285);
				Renderer.drawScaledNumber(advScoreArea.getValue(), 138, 133, 2,
						0.6F);
			}
			if ((advScoreArea.slowed) || (advScoreArea.paused)
					|| (advScoreArea.frozen)) {
				localBitmap2 = Assets.toolImages[advScoreArea.effectType]
						.get();
				Canvas2.drawImage(localBitmap2, advScoreArea.getX() - 2,
						advScoreArea.getY());
			}
			// The opponent's combo is shown as comboCount - 1, so it appears from their second
			// chained match on.
			int cc = this.opponentState.comboCount - 1;
			if (cc < 0) {
				cc = 0;
			}
			if (cc > 0) {
				localBitmap2 = Assets.comboImage;
				Canvas2.drawImage(localBitmap2,
						this.opponentState.getX() + 70,
						this.opponentState.getY() - 20);
				Renderer.drawNumber(cc, this.opponentState.getX() + 130,
						this.opponentState.getY() - 20, 3);
			}
			// The bar shows (comboStage - 1) tenths of its width: stage 6 shows half, and stage 11
			// shows it in full.
			if (this.comboStage >= 2) {
				Canvas2.clipRect(
						235,
						162,
						(this.comboStage - 1)
								* Assets.bar1Image.get().bitmap.getWidth()
								/ 10, 100);
				localBitmap2 = Assets.bar1Image.get();
				Canvas2.drawImage(localBitmap2, 235, 172);
			}
			Canvas2.restore();
			if (this.state == this.STATE_PLAYING) {
				Canvas2.setTextSize(36);
				if (GameState.roomId == 0) {
					int cY = 45;
					int cX = 16777215;
					// The last five seconds are drawn larger and in a different colour.
					if (this.secondsLeft <= 5) {
						Canvas2.setTextSize(40);
						cY = 30;
						Canvas2.setTextSize(60);
						cX = 14889744;
					}
					final String secondsLeft = String.valueOf(this.secondsLeft);
					String text = new StringBuilder(secondsLeft).toString();
					// Centres the number in a 96 px box that starts at x 340.
					final int width = 96 - Canvas2.measureText(text);
					Renderer.drawOutlinedText(
							text,
							width / 2 + 340,
							cY, cX);
				} else {
					final String maxTotal = String.valueOf(this.maxTotal);
					String text2 = new StringBuilder(maxTotal).toString();
					Renderer.drawOutlinedText(
							text2,
							346,
							46, 16777215);
				}
			}
			if (this.frenzyMode) {
				if (Renderer.tickCount % 2 == 0) {
					localBitmap2 = this.frenzyImage;
					Canvas2.drawImage(localBitmap2, 0, 198);
				} else {
					localBitmap2 = this.frenzyImage;
					Canvas2.drawFlipped(localBitmap2, Renderer.screenWidth, 198);
				}
				localBitmap2 = Assets.ball2;
				Canvas2.drawRotated(localBitmap2, 420, 144,
						(float) (Renderer.tickCount % 360 * 57.29577951308232));
			} else {
				localBitmap2 = Assets.ball2;
				Canvas2.drawImage(localBitmap2, 420, 144);
			}
			Canvas2.setTextSize(44);
			for (int j = 0; j < 3; j++) {
				int slot;
				if (GameState.roomId == 0) {
					slot = j + 5;
					Renderer.drawScaledNumber(GameState.toolCounts[j + 5], j * 96 + 60, 706, 2, 0.7F);
				} else {
					Renderer.drawScaledNumber(GameState.toolCounts[j], j * 96 + 60, 706, 2, 0.7F);
					slot = j;
				}
				// Draws the cooldown as 6 minus the seconds since use: a tool used 2 seconds ago
				// shows 4. At 6 seconds the slot is cleared, which is the only place this cooldown
				// ends.
				if (this.toolUsedAt[slot] != 0) {
					int l1 = LogUtil.currentSeconds()
							- this.toolUsedAt[slot];
					if (l1 >= 6) {
						this.toolUsedAt[slot] = 0;
					} else {
						Canvas2.setTextSize(60);
						final String i3 = String.valueOf(6 - l1);
						String text3 = new StringBuilder(i3).toString();
						Renderer.drawOutlinedText(
								text3, j * 96 + 28, 716, 16777215);
					}
				}
			}
			int k3 = GameState.toolCounts[4];
			// Counts over 99 move 10 px left to make room for the third digit.
			int j5 = GameState.toolCounts[4] > 99 ? 10 : 0;
			int k5 = 444 - j5;
			int l5 = 706;
			Renderer.drawScaledNumber(k3, k5, l5, 2, 0.7F);
			Canvas2.restore();
			// Idle cells are drawn first and moving cells over them; highlighted cells that are
			// busy are skipped.
			for (int j7 = 0; j7 < this.cells.length; j7++) {
				if (this.cells[j7].isIdle()) {
					Monster.drawUnit(this.cells[j7]);
				}
			}
			Canvas2.restore();
			Canvas2.setTextSize(30);
			for (int j7 = 0; j7 < this.cells.length; j7++) {
				Monster localMonster = this.cells[j7];
				if ((!localMonster.isIdle()) && (!localMonster.highlighted)) {
					Monster.drawUnit(localMonster);
				}
			}
			if (this.cursor.age < 2) {
				this.cursor.update();
			}
			if ((this.touchActive) && (this.selectedCell != null)) {
				localBitmap2 = Assets.cellSelectFrames[(Renderer.tickCount % 2)];
				int j9 = this.selectedCell.getX() + 32;
				int k8 = this.selectedCell.getY() + 32;
				Canvas2.drawCentered(localBitmap2, j9, k8);
			}
		}
		Vector localVector1 = pendingPopups;
		Vector localVector2 = new Vector(localVector1);
		// An error in one popup is logged and the rest of that frame's popups are skipped.
		try {
			if (localVector2.size() > 0) {
				for (int j = 0; j < localVector2.size(); j++) {
					AnimationEffect animationEffect = (AnimationEffect) localVector2
							.get(j);
					if (animationEffect != null) {
						animationEffect.update();
					}
				}
			}
		} catch (Throwable localThrowable1) {
			LogUtil.logException(localThrowable1);
		}
	}

	/**
	 * A tap that ends in the top-left 60x60 square during play creates effect kind 6.
	 */
	@Override
	public final void onPointerUp(final int X, final int Y) {
		this.touchActive = false;
		if (this.state == STATE_PLAYING) {
			if (Renderer.isPointInRect(0, 0, 60, 60, X, Y)) {
				new AnimationEffect(this, 6);
			}
		}
	}

	/**
	 * Steps the board once per frame. Finished cells rise by swapping with the idle cell above
	 * them. Because the loop runs from index 41 down, one tick can carry a gap all the way up: a
	 * finished cell at 45 swaps to 38, then 31, and on to 3. There the top-row pass gives it a
	 * random new kind.
	 */
	@Override
	public final void tick() {
		if (state == STATE_PREPARE) {
			for (int i = 41; i >= 0; i--) {
				Monster cellDst = cells[i + 7];
				if (cells[i].isIdle() && cellDst.isFinished()) {
					Monster.swap(cells[i], cellDst);
				}
			}
			for (int i = 0; i < 7; i++) {
				if (cells[i].isFinished()) {
					cells[i].randomize();
				}
			}
			boolean allIdle = true;
			for (Monster monster : cells) {
				if (!monster.isIdle()) {
					allIdle = false;
					break;
				}
			}
			// Once every cell is idle after preparing, the board is marked for a scan and the wait
			// state begins.
			if (allIdle) {
				dirty = true;
				needsScan = false;
				state = STATE_WAIT;
				new AnimationEffect(this, 2);
			}
			return;
		}
		if (state == STATE_WAIT) {
			return;
		}
		if (state == this.STATE_PLAYING) {
			boolean idle = true;
			// While the board rebuilds, the top row refills, and needsScan clears once every cell
			// is idle.
			if (this.needsScan) {
				for (int i = 0; i < 7; i++) {
					if (cells[i].isFinished()) {
						cells[i].randomize();
					}
				}
				for (Monster monster : cells) {
					if (!monster.isIdle()) {
						idle = false;
						break;
					}
				}
				if (idle) {
					dirty = true;
					needsScan = false;
				}
			}
			for (int i = 41; i >= 0; i--) {
				Monster cellDst = cells[i + 7];
				if (cells[i].isIdle() && cellDst.isFinished()) {
					Monster.swap(cells[i], cellDst);
				}
			}
			for (int i = 0; i < 7; i++) {
				Monster cell = cells[i];
				if (cell.isFinished()) {
					cell.randomize();
				}
			}
			idle = true;
			for (Monster monster : this.cells) {
				if (!monster.isIdle()) {
					idle = false;
					break;
				}
			}
			// Any movement removes the hint highlights, so a hint shows only on a still board.
			if (!idle) {
				for (int i = 0; i < this.cells.length; i++) {
					final Monster cell2 = this.cells[i];
					if (cell2.highlighted) {
						cell2.highlighted = false;
					}
				}
			}
			// Scans only after a change and with every cell idle. Each line found starts its
			// attack at once, so those cells are no longer idle and are not counted again by later
			// cells in the same scan.
			if (!this.needsScan && this.dirty && idle) {
				this.dirty = false;
				// Same lock as freezeRandomCells and petrifyRandomRows, so server attacks cannot
				// change cells in the middle of a scan.
				synchronized (this.scanLock) {
					for (int i = 0; i < this.cells.length; ++i) {
						final Monster cell3 = this.cells[i];
						if (cell3.isIdle()) {
							final Vector line = findLine(cell3);
							if (line != null) {
								for (final Monster monster2 : (Vector<Monster>) line) {
									monster2.startAttack();
								}
								onMatch((Monster) line.firstElement(), line.size());
							}
						}
					}
				}
				Renderer.logDebug("扫描完毕");
			}
			long elapsed = System.currentTimeMillis() - lastMoveTime;
			if (elapsed > 5000L) {
				if (idle) {
					boolean found = false;
					for (int i = 0; i < this.cells.length; ++i) {
						if (this.cells[i].highlighted) {
							found = true;
							break;
						}
					}
					if (!found) {
						Renderer.logDebug("doHint:" + findHint());
					}
				}
			}
			// A combo ends when comboWindow ms pass since lastMoveTime.
			if (elapsed > this.comboWindow && this.myState.comboCount > 0) {
				synchronized (this.comboLock) {
					this.myState.comboCount = 0;
				}
			}
			if (this.opponentState.comboCount > 0
					&& System.currentTimeMillis() - GameScreen.lastComboTime > comboWindow) {
				this.opponentState.comboCount = 0;
			}
			if (this.frenzyMode
					&& System.currentTimeMillis() - this.frenzyStartTime >= 5000L) {
				this.frenzyMode = false;
				Renderer.logDebug("baozou over " + LogUtil.currentSeconds());
			}
			if (this.bonusMode
					&& System.currentTimeMillis() - this.bonusStartTime >= 5000L) {
				this.bonusMode = false;
			}
			// Drops comboStage one step per comboWindow without a match, restarting the interval
			// each time.
			if (System.currentTimeMillis() - this.comboStartTime > comboWindow
					&& comboStage > 0) {
				this.comboStartTime = System.currentTimeMillis();
				this.comboStage -= 1;
			}
			this.myState.updateEffects();
			this.opponentState.updateEffects();
			if (GameState.roomId == 0) {
				final int n = (int) ((System.currentTimeMillis() - this.gameStartTime) / 1000L);
				this.secondsLeft = this.timeLimit - n;
				if (this.secondsLeft < 0) {
					this.secondsLeft = 0;
				}
				// nextRingSecond starts at 5, so the ring plays once each at 5, 4, 3, 2 and 1
				// seconds left.
				if (this.secondsLeft == this.nextRingSecond) {
					--this.nextRingSecond;
					DebugLog.play("ring");
				}
				// When time runs out the client asks the server to settle (d=34); state moves to
				// over only if the send is accepted, so a failed send is tried again on the next
				// tick.
				if (this.secondsLeft <= 0) {
					final JSONObject json3 = new JSONObject();
					try {
						json3.put("c", 10000);
						json3.put("d", 34);
						if (TcpClient.instance.sendRequest(json3)) {
							this.state = this.STATE_OVER;
							WaitPopup.show("等待服务器结算");
						}
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				} else if (this.secondsLeft < 30 && !this.lateTipShown
						&& this.popupsLeft > 0
						&& !GameScreen.pendingPopups.contains(this.popup)
						&& System.currentTimeMillis() % 4L == 1L) {
					this.lateTipShown = true;
					// A lead of more than 100 points suggests a taunt face; otherwise the clock
					// modulo 3 picks a tip for tool 5, 6 or 7, stored in scoreCode.
					if (this.myState.getValue() > this.opponentState.getValue() + 100) {
						this.popup.age = 0;
						this.popup.scoreCode = 999;
						final StringBuffer temp = new StringBuffer("你领先(");
						final ItemInfo opponentInfo = this.opponentState
								.getCurrentItem();
						if (opponentInfo != null) {
							temp.append(opponentInfo.name);
						}
						temp.append("),发个表情嘲笑他吧");
						this.popup.label = "您比对家分数高,发个表情嘲笑他";
						--this.popupsLeft;
						GameScreen.pendingPopups.add(this.popup);
					} else {
						int n4 = (int) (System.currentTimeMillis() % 3L);
						String s = " ";
						if (n4 == 0) {
							n4 = 5;
							final StringBuffer buffer = new StringBuffer("快减缓(");
							final ItemInfo opponentInfo2 = this.opponentState
									.getCurrentItem();
							if (opponentInfo2 != null) {
								buffer.append(opponentInfo2.name);
							}
							s = buffer.append(")得分速度!").toString();
						} else if (n4 == 1) {
							n4 = 6;
							s = "进入暴走状态，让分数飞起来！";
						} else if (n4 == 2) {
							s = "同色图标全消除，省心省力！";
							n4 = 7;
						}
						this.popup.age = 0;
						this.popup.scoreCode = n4;
						this.popup.label = s;
						--this.popupsLeft;
						GameScreen.pendingPopups.add(this.popup);
					}
				}
			}
		} else if (this.state == this.STATE_OVER) {
			boolean idle = true;
			for (int i = 41; i >= 0; --i) {
				final Monster cell4 = this.cells[i];
				final Monster cell5 = this.cells[i + 7];
				if (cell4.isIdle() && cell5.isFinished()) {
					Monster.swap(cell4, cell5);
					idle = false;
				}
			}
			if (idle) {
				for (int i = 0; i < 7; ++i) {
					final Monster cell6 = this.cells[i];
					if (cell6.isFinished()) {
						cell6.randomize();
					}
				}
			}
		}
	}

	/**
	 * Swipes are measured from the press point. A mostly horizontal drag (|dy| under 60) beyond
	 * swipeThreshold swaps with the left or right neighbour, and a mostly vertical drag (|dx|
	 * under 60) swaps with the cell above or below. Dragging from (100, 300) to (125, 310) swaps
	 * with the right neighbour.
	 */
	@Override
	public final void onPointerMove(final int x, final int y) {
		if (this.selectedCell == null || this.state != STATE_PLAYING
				|| this.myState.paused) {
			return;
		}
		final int dx = x - TouchInput.pressX;
		final int dy = y - TouchInput.pressY;
		if (dy > -60 && dy < 60) {
			if (dx < -this.swipeThreshold) {
				if (this.selectedCell.index > 0) {
					final Monster target = this.cells[this.selectedCell.index - 1];
					// The same-row test stops a swap from wrapping to the end of the row above or
					// the start of the row below.
					if (target.isIdle()
							&& target.getRow() == this.selectedCell.getRow()) {
						new AnimationEffect(this, this.selectedCell, target);
					}
				}
			} else if (dx > this.swipeThreshold
					&& this.selectedCell.index + 1 < this.cells.length) {
				final Monster target = this.cells[this.selectedCell.index + 1];
				if (target.isIdle()
						&& target.getRow() == this.selectedCell.getRow()) {
					new AnimationEffect(this, this.selectedCell, target);
				}
			}
		} else if (dx > -60 && dx < 60) {
			if (dy < -this.swipeThreshold) {
				if (this.selectedCell.index >= this.cols) {
					final Monster target = this.cells[this.selectedCell.index
							- this.cols];
					if (target.isIdle()) {
						new AnimationEffect(this, this.selectedCell, target);
					}
				}
			} else if (dy > this.swipeThreshold
					&& this.selectedCell.index + this.cols < this.cells.length) {
				final Monster target = this.cells[this.selectedCell.index
						+ this.cols];
				if (target.isIdle()) {
					new AnimationEffect(this, this.selectedCell, target);
				}
			}
		}
	}

	/**
	 * Releases the cached images, so the next update composes the background again.
	 */
	@Override
	public final void onExit() {
		GameScreen.resetPanel(this.myState);
		GameScreen.resetPanel(this.opponentState);
		this.boardImage = null;
		pendingPopups.clear();
		this.frenzyImage = null;
		this.pointImages = null;
		this.popup = null;
		Renderer.logDebug("gamescreen release");
	}

	/**
	 * Back asks for confirmation; its ACTION_QUIT button leads to a normal quit through onEvent.
	 */
	@Override
	public final void onBack() {
		final DialogScreen temp = new DialogScreen();
		temp.setContent(null, "强行退出需要扣除金币", 34);
		temp.setButtons(this.ACTION_QUIT, 1001, this);
		StackManager.push(temp);
	}

	public final void quitGame() {
		this.sendQuit(false);
	}

	/**
	 * Clears both panels and asks the server for another table (d=14). The waiting popup is shown
	 * whether or not the send is accepted.
	 */
	public final void changeTable() {
		DebugLog.play("button");
		GameScreen.resetPanel(this.myState);
		GameScreen.resetPanel(this.opponentState);
		this.waitingReply = false;
		WaitPopup.showWaiting();
		final JSONObject js = new JSONObject();
		try {
			js.put("c", 10000);
			js.put("d", 14);
			TcpClient.instance.sendRequest(js);
		} catch (JSONException jsonException) {
			jsonException.printStackTrace();
		}
	}

	/**
	 * Ready is sent once, and charged is set only when the send is accepted. The screen state then
	 * becomes STATE_READY whenever the player is charged.
	 */
	public final void readyUp() {
		if (!this.myState.charged) {
			final JSONObject obj = new JSONObject();
			try {
				obj.put("c", 10000);
				obj.put("d", 6);
				if (TcpClient.instance.sendRequest(obj)) {
					DebugLog.play("button");
					// resetPanel clears charged, so it must come before charged is set.
					GameScreen.resetPanel(this.myState);
					this.myState.charged = true;
					this.waitingReply = false;
				}
			} catch (JSONException jsonException) {
				jsonException.printStackTrace();
			}
		}
		if (this.myState.charged) {
			this.state = this.STATE_READY;
		}
	}

	/**
	 * Plays the cut sound after a 400 ms pause when run on a thread; an interrupt ends the pause
	 * early and the sound still plays.
	 */
	@Override
	public final void run() {
		try {
			Thread.sleep(400L);
		} catch (InterruptedException localInterruptedException) {
		}
		DebugLog.play("cut");
	}
}
