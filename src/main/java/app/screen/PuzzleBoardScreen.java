/*
 * Runs a 7x7 match-three board, with cells stored row-major as index = row * 7 + col. Pointer
 * handlers select, swap or detonate cells, and tick drops cells into holes, refills the top row,
 * scans for runs of three or more, scores them and runs the countdown. draw paints the board, the
 * HUD and the queued BoardAction effects. Input, bomb helpers and tick talk through the
 * needsMatchScan and boardDirty flags and the combo fields, and scoreLock guards the streak count.
 * The singleton comes from getInstance, and update must build cells and panels before any other
 * method runs.
 */
package app.screen;

import app.platform.SoundPlayer;
import app.engine.Assets;
import app.engine.BattlePanel;
import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.ImageHolder;
import app.engine.Monster;
import app.engine2.ImageWidget;
import app.engine2.Screen;
import app.engine2.Widget;
import app.engine2.WidgetListener;
import app.engine.dialog.DialogScreen;
import app.engine.dialog.WaitPopup;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.input.TouchInput;
import app.game.ui.widget.SpriteToggle;
import com.ralrilia.core.ClientState;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.GameView;
import com.ralrilia.core.LogUtil;
import com.ralrilia.core.TcpClient;
import com.ralrilia.net.pop.Main;
import com.ralrilia.net.pop.PayHelper;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

import java.util.Calendar;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main match-3 gameplay screen: input dispatch, combo/bomb mechanics
 * and level progression.
 */
public final class PuzzleBoardScreen extends Screen implements WidgetListener {
    // ---- Tunable Constants ----
    int tier3Points = 20;
    /**
     * Points per run length used by scoreCombo: a run of four adds tier4Points and sets the first
     * cell's nextKind to the fire kind, and a run of five adds tier5Points and sets it to the
     * stone kind.
     */
    int tier4Points = 40;
    int tier5Points = 80;
    int tier6Points = 160;
    int tier7Points = 320;
    /**
     * Multiplied by (comboCount - 1) for each run after the first in a streak, so the third run in
     * a row adds 10 * 2 = 20 on top of its tier points.
     */
    int comboBonus = 10;
    /**
     * Flat award for an area bomb (explodeArea) or a row-and-column bomb tap, however many cells
     * it actually clears.
     */
    int bombPoints = 60;
    /**
     * explodeColorBomb pays this once per cell of the chosen kind, so eight matching cells give 8
     * * 10 = 80.
     */
    int perCellPoints = 10;
    public int scoreCap = 1500;

    // ---- Tool items at bottom ----
    public static Vector<Integer> props = new Vector<>();

    // Board dimensions (7x7 grid)
    int boardCols;
    /**
     * Both set to 7 by update, but the index arithmetic in findMatchGroup, findHint, explodeArea
     * and tick uses the literal 7 and 48 instead of reading these.
     */
    int boardRows;
    /**
     * Board cells in row-major order: index 0 is the top-left, 6 the top-right and 48 the
     * bottom-right. Each Monster is created once with its index in update and then stays in its
     * slot.
     */
    Monster[] cells;
    /**
     * Cell chosen by the first tap. A second tap on an orthogonal neighbour swaps the two, and
     * onPointerMove swipes from it.
     */
    Monster selectedCell;

    // ---- State Machine ----
    int STATE_INIT = 1;
    /**
     * State codes compared against state. INIT fills the board from the top, ANIM makes tick
     * return at once, PLAY runs the full simulation, and DIALOG keeps cells falling while a dialog
     * is up.
     */
    int STATE_ANIM = 2;
    int STATE_PLAY = 3;
    int STATE_DIALOG = 4;
    int STATE_EXTRA = 5;
    int STATE_WIN = 6;
    int state;

    // ---- HUD / UI Elements ----
    private ImageHolder headBackground;
    private SpriteToggle soundButton;
    private ImageWidget backButton;
    private ImageWidget addTimeButton;
    private SpriteToggle pauseButton;
    private ImageWidget[] toolButtons;
    private Bitmap2 decorImage;
    private Bitmap2 bonusImage;
    private Bitmap2[] pointImages;
    private Bitmap2 boardBackground;

    // ---- Dialog IDs ----
    private int dialogTimeout = 60;     // seconds for timeout dialog
    /**
     * Button tags given to DialogScreen.setButtons; onEvent maps each tag back to its action. Tag
     * 0 stands for no second button.
     */
    private int actionBuyRetry = 1;
    private int actionLeave = 2;
    private int actionRestart = 3;
    private int actionPlayAgain = 4;
    private int actionExit = 5;
    /**
     * Holds only the retry dialog. While it is non-null, tick rewrites its title with the seconds
     * left and swaps it for the time-up dialog when the count reaches zero.
     */
    DialogScreen dialog;

    // HUD panels
    BattlePanel score;
    BattlePanel comboCounter;

    // Level tracking
    public int timeLimit;
    /**
     * Score that wins the level, computed by resetGame from the level number.
     */
    public int levelGoal;
    /**
     * Milliseconds without a scored run before the streak resets and comboLevel decays by one
     * step; resetGame sets 2000.
     */
    private int idleTimeout;
    /**
     * Rises by one per scored run, up to 11. Reaching 8 starts bonus mode and reaching 11 places a
     * colour bomb, which drops it back to 1; tick lowers it by one every idleTimeout ms.
     */
    private int comboLevel;
    /**
     * Time of the last comboLevel change; tick decays comboLevel once this is older than
     * idleTimeout.
     */
    private long comboTimeStamp;
    private long bonusStartTime;
    /**
     * While true, each scored run also blasts the 3x3 block around its first cell. tick clears it
     * 5000 ms after bonusStartTime, and time-out or a win clears it at once.
     */
    private boolean bonusActive;
    private long comboEffectStartTime;
    private boolean comboEffectOn;
    /**
     * Set by tick on a win and cleared on time-out; onEvent advances the level only when it is
     * true.
     */
    private boolean levelCleared;

    // Pause state
    long gameStartTime;
    /**
     * True between pointer down and pointer up; draw shows the selection cursor only while it
     * holds.
     */
    private boolean touching;
    int elapsedSeconds;

    // Synchronization locks for match scanning and combo counting
    byte[] lock = new byte[0];
    byte[] scoreLock = new byte[0];

    // Flags
    boolean boardDirty;
    /**
     * Asks tick to rescan the board once it settles. Scores, bombs and the initial fill set it,
     * and tick clears it just before scanning.
     */
    boolean needsMatchScan;

    /**
     * resetGame sets it to 30. It becomes 10 after the 30-second BoardAction(9) and 0 after the
     * 10-second one, so each warning fires once per game.
     */
    private int warnStage;  // countdown warnings: 30s, 10s

    // Swipe threshold in pixels
    int swipeThreshold = 20;

    /**
     * Time the pause went active. draw freezes the countdown at it, and unpausing adds now minus
     * this to gameStartTime.
     */
    private long pauseStartTime;

    /**
     * LogUtil.currentSeconds() when time ran out; the retry dialog counts dialogTimeout down from
     * it.
     */
    private int timeoutStart;

    // Singleton
    private PuzzleBoardScreen() {
        // Stores itself as the shared instance and registers with the game loop; getInstance only
        // calls this while instance is still null.
        instance = this;
        screenId = Screen.STATE_PUZZLE_BOARD;
        GameLoop.instance.addScreen(this);
    }

    public static PuzzleBoardScreen instance;
    /**
     * Time of the last scored run. tick offers a hint after 5000 ms without one and resets the
     * streak after idleTimeout.
     */
    public static long lastSwapTime;
    /**
     * tick clears comboCounter.comboCount once idleTimeout ms have passed since this time.
     */
    public static long lastCheckTime;
    /**
     * BoardAction effects run by draw every frame under the vector's monitor; resetGame clears the
     * list.
     */
    public static Vector<BoardAction> effects = new Vector<>();

    /**
     * Bounds-checked lookup for findHint's neighbour probes: indices that Renderer.isInRange
     * rejects for 0..48 give null instead of an array error. A probe that wraps into another row
     * still returns a cell, so callers also compare rows and columns.
     */
    private Monster getCell(final int index) {
        if (Renderer.isInRange(index, 0, 48)) {
            return this.cells[index];
        }
        return null;
    }

    /**
     * Clears every cell of one kind, chosen as the current ms modulo Monster.kindCount; if
     * kindCount were 6, a clock of 1234567 would pick kind 1. Pays perCellPoints per cleared cell,
     * stores the kind in the bomb's timer and starts the bomb itself. If the bomb's own kind
     * matches, it is counted in clearCount too.
     */
    private void explodeColorBomb(final Monster bomb) {
        Renderer.logDebug("colorbomb");
        final int randomKind = (int) (System.currentTimeMillis() % Monster.kindCount);
        int clearCount = 0;
        for (int n = 0; n < this.cells.length; ++n) {
            if (this.cells[n].kind == randomKind) {
                this.cells[n].startAttack();
                Monster.initStatic();
                this.cells[n].hitMode = true;
                ++clearCount;
            }
        }
        bomb.startAttack();
        Monster.initStatic();
        bomb.timer = randomKind;
        this.score.addValue(clearCount * this.perCellPoints);
        SoundPlayer.play("homobombm2");
        bomb.nextKind = 0;
        this.needsMatchScan = true;
        SoundPlayer.play("cut");
    }

    /**
     * Scores one matched run of count cells, with m as the cell that started the group. Counts
     * other than 3, 4 and 5 get no tier points but still raise the streak and comboLevel.
     */
    void scoreCombo(final Monster m, final int count) {
        lastSwapTime = System.currentTimeMillis();
        SoundPlayer.play("cut");
        if (count == 3) {
            this.score.addValue(this.tier3Points);
        } else if (count == 4) {
            m.nextKind = Monster.kindFire;
            this.score.addValue(this.tier4Points);
        } else if (count == 5) {
            m.nextKind = Monster.kindStone;
            this.score.addValue(this.tier5Points);
        }
        // scoreLock is shared with the comboCount reset in tick.
        synchronized (this.scoreLock) {
            // The first run of a streak only sets comboCount to 1. From the second on, the sound
            // combo((comboCount - 2) % 12 + 1) plays and comboBonus * (comboCount - 1) is added:
            // comboCount 3 plays combo2 and adds 20, and comboCount 14 wraps back to combo1.
            BattlePanel score = this.score;
            ++score.comboCount;
            if (this.score.comboCount - 1 > 0) {
                SoundPlayer.play(new StringBuilder().append("combo").append((this.score.comboCount - 2) % 12 + 1).toString());
                new BoardAction(this, 3).comboNumber = this.score.comboCount - 1;
                final int getcount = this.score.comboCount - 1;
                final int comboScore = this.comboBonus * getcount;
                Renderer.logDebug(new StringBuilder("getCountNum:").append(getcount).append("  ").append(comboScore).toString());
                this.score.addValue(comboScore);
            }
            // comboLevel climbs only while below 11 and each step restamps comboTimeStamp.
            // Reaching 8 starts bonus mode; reaching 11 places a colour bomb, which sets
            // comboLevel back to 1.
            if (this.comboLevel != 11) {
                this.comboLevel++;
                this.comboTimeStamp = System.currentTimeMillis();
                if (this.comboLevel == 8) {
                    Renderer.logDebug("baozou " + LogUtil.currentSeconds());
                    this.bonusActive = true;
                    this.bonusStartTime = System.currentTimeMillis();
                } else if (this.comboLevel == 11) {
                    this.placeRandomColorBomb();
                }
            }
        }
        this.needsMatchScan = true;
        // Checked after the lock is released, so the run that pushes comboLevel to 8 already gets
        // the 3x3 blast.
        if (this.bonusActive) {
            this.explodeArea(m);
        }
    }

    /**
     * Returns a BattlePanel to its idle state: ready, active2, charged and paused off, then
     * reset(), then changed set false last.
     */
    private static void resetCounter(final BattlePanel c) {
        c.ready = false;
        c.active2 = false;
        c.charged = false;
        c.paused = false;
        c.reset();
        c.changed = false;
    }

    /**
     * True when target is in the same row (horizontal) or column (vertical) as source and holds an
     * idle cell of the same kind. The row test keeps horizontal walks from wrapping: from index 14
     * (row 2), the left step 13 is in row 1 and is refused. Out-of-range targets must be blocked
     * by the caller or by this test, since cells is indexed directly.
     */
    private boolean isAdjacentMatch(final Monster source, final int target, final boolean isHorizontal) {
        if (isHorizontal ? (source.index / 7 == target / 7) : (source.index % 7 == target % 7)) {
            final Monster candidate = this.cells[target];
            if (candidate.isIdle() && candidate.kind == source.kind) {
                return true;
            }
        }
        return false;
    }

    /**
     * Spends the tool in bottom slot slot. Every type except 3 creates a type-5 BoardAction and is
     * removed from props, which moves later tools one slot left. The method synchronises on the
     * screen instance.
     */
    private synchronized void useToolAt(final int slot) {
        final int propType = props.elementAt(slot);
        // Type 3 tools are not consumed here
        if (propType != 3) {
            new BoardAction(this, 5);
            PuzzleBoardScreen.props.remove(slot);
        }
    }

    /**
     * Clears the 3x3 block centred on bomb and pays bombPoints once. For a bomb at index 7 (row 1,
     * col 0), the left column is skipped and cells 0, 7, 14, 1, 8 and 15 are started. isInRange
     * drops the rows above the top and below the bottom.
     */
    private void explodeArea(final Monster bomb) {
        bomb.hitMode = true;
        final int center = bomb.index;
        final int[] left = {center - 7 - 1, center - 1, center + 7 - 1};
        final int[] middle = {center - 7, center, center + 7};
        final int[] right = {center - 7 + 1, center + 1, center + 7 + 1};
        // In column 0, center - 1 would be the last cell of the row above, so the left column is
        // used only when the column is above 0.
        if (bomb.getCol() > 0) {
            for (int i = 0; i < left.length; ++i) {
                if (Renderer.isInRange(left[i], 0, 48)) {
                    this.cells[left[i]].startAttack();
                    this.cells[left[i]].hitMode = true;
                }
            }
        }
        for (int j = 0; j < middle.length; ++j) {
            if (Renderer.isInRange(middle[j], 0, 48)) {
                this.cells[middle[j]].startAttack();
                this.cells[middle[j]].hitMode = true;
            }
        }
        // In column 6, center + 1 would be the first cell of the next row, so the right column is
        // used only up to column 5.
        if (bomb.getCol() <= 5) {
            for (int k = 0; k < right.length; ++k) {
                if (Renderer.isInRange(right[k], 0, 48)) {
                    this.cells[right[k]].startAttack();
                    this.cells[right[k]].hitMode = true;
                }
            }
        }
        this.score.addValue(this.bombPoints);
        SoundPlayer.play("nightbombm");
        bomb.nextKind = 0;
        this.needsMatchScan = true;
    }

    /**
     * Returns monster plus the idle same-kind cells in unbroken lines from it, or null if that
     * totals under three. Left and right finds share h, and up and down share v; each axis counts
     * only with two or more cells. A [A] A gives h = 2 and a group of 3, and an L with two cells
     * left and two below gives 5. monster is always first and its own idle state is not checked.
     */
    final Vector<Monster> findMatchGroup(final Monster monster) {
        final Vector<Monster> h = new Vector<>();
        // Walks left while isAdjacentMatch holds; the row test stops the walk at the first column
        // of the row.
        for (int k = monster.index; k > 0 && this.isAdjacentMatch(monster, k - 1, true); --k) {
            h.add(this.cells[k - 1]);
        }
        for (int l = monster.index; l < this.cells.length && this.isAdjacentMatch(monster, l + 1, true); ++l) {
            h.add(this.cells[l + 1]);
        }
        final Vector<Monster> v = new Vector<>();
        // Walks up in steps of 7; up >= 7 keeps up - 7 non-negative, and down + 7 < length guards
        // the downward walk the same way.
        for (int up = monster.index; up >= 7 && this.isAdjacentMatch(monster, up - 7, false); up -= 7) {
            v.add(this.cells[up - 7]);
        }
        for (int down = monster.index; down + 7 < this.cells.length && this.isAdjacentMatch(monster, down + 7, false); down += 7) {
            v.add(this.cells[down + 7]);
        }
        final Vector<Monster> combo = new Vector<>();
        combo.add(monster);
        if (h.size() >= 2) {
            combo.addAll(h);
        }
        if (v.size() >= 2) {
            combo.addAll(v);
        }
        return (combo.size() < 3) ? null : combo;
    }

    /**
     * Creates the singleton lazily. The constructor stores itself in instance, so the result of
     * new is not kept. The method synchronises on the class.
     */
    public static synchronized PuzzleBoardScreen getInstance() {
        if (PuzzleBoardScreen.instance == null) {
            new PuzzleBoardScreen();
        }
        return PuzzleBoardScreen.instance;
    }

    /**
     * Starts the level over: picks a frame set, returns to STATE_INIT so tick refills the board,
     * clears scores, effects and combo state, and sets a 60-second limit and a goal from the
     * level. It needs cells, score and comboCounter from update.
     */
    private void resetGame() {
        Renderer.logDebug("resetgame");
        // Math.random() * 100 % 4 lies in 0..3.99, and truncation gives frame set 0, 1, 2 or 3.
        Monster.loadFrames((int) (Math.random() * 100.0 % 4.0));

        this.state = this.STATE_INIT;
        this.resetBlocks();
        this.score.reset();
        this.comboCounter.reset();
        PuzzleBoardScreen.effects.clear();
        this.comboLevel = 0;
        this.idleTimeout = 2000;

        this.timeLimit = 60;
        // Level goal scales with level number
        if (GameConfig.getLevel() <= 10) {
            // Levels 1 to 10: 1000 plus 100 per level after the first, so level 10 needs 1900.
            this.levelGoal = (GameConfig.getLevel() - 1) * 100 + 1000;
        } else if (GameConfig.getLevel() <= 30) {
            // Levels 11 to 30: 2200 plus 200 per level after 11, so level 30 needs 6000.
            this.levelGoal = (GameConfig.getLevel() - 1 - 10) * 200 + 2200;
        } else {
            // Level 31 on: 6500 plus 500 per level after 31, so level 33 needs 7500.
            this.levelGoal = (GameConfig.getLevel() - 1 - 30) * 500 + 6500;
        }
        this.selectedCell = null;
        this.touching = false;
        // Rearms both countdown warnings for the new game.
        this.warnStage = 30;
        this.bonusActive = false;
        this.pointImages = new Bitmap2[2];
        Assets.loadBitmaps("game/point", this.pointImages);
    }

    /**
     * Clears both panels and the bottom tools and shows the waiting popup. onEvent calls it for
     * tag 1001 and actionRestart; board, state and timers are left as they are.
     */
    private void resetSession() {
        resetCounter(this.score);
        resetCounter(this.comboCounter);
        WaitPopup.showWaiting();
        PuzzleBoardScreen.props.clear();
    }

    // Highlights a possible move; with none found, fires the bombs on the board or starts a GameThread
    private boolean findHint() {
        // found is never changed, so every early return reports a hint, and the path with no move
        // returns false.
        boolean found = true;
        final Monster[] cells = this.cells;
        // Clears old highlights so only the new hint shows.
        for (int length = cells.length, n = 0; n < length; ++n) {
            cells[n].highlighted = false;
        }
        for (int i = 0; i < this.cells.length; ++i) {
            final Monster monster = this.cells[i];
            final int rowIdx = monster.index / 7;
            final int colIdx = monster.index % 7;
            // X at i and i + 3 in one row (col <= 3 keeps all four in the row). X ? X X highlights
            // i and i + 1; X X ? X highlights i + 2 and i + 3. Swapping the highlighted pair
            // completes a run of three.
            if (colIdx <= 3 && this.cells[i + 3].kind == monster.kind) {
                if (this.cells[i + 2].kind == monster.kind) {
                    monster.highlighted = true;
                    this.cells[i + 1].highlighted = true;
                    return found;
                }
                if (this.cells[i + 1].kind == monster.kind) {
                    this.cells[i + 2].highlighted = true;
                    this.cells[i + 3].highlighted = true;
                    return found;
                }
            }
            // The same test down a column in steps of 7 (row <= 3). X at i, i + 7 and i + 21
            // highlights i + 14 and i + 21; X at i, i + 14 and i + 21 highlights i and i + 7.
            if (rowIdx <= 3 && this.cells[i + 21].kind == monster.kind) {
                if (this.cells[i + 7].kind == monster.kind) {
                    this.cells[i + 14].highlighted = true;
                    this.cells[i + 21].highlighted = true;
                    return found;
                }
                if (this.cells[i + 14].kind == monster.kind) {
                    monster.highlighted = true;
                    this.cells[i + 7].highlighted = true;
                    return found;
                }
            }
            // colIdx <= 5 keeps i + 1 in the row. For a horizontal pair at i and i + 1, this looks
            // for a third X diagonally beside the empty end at i + 2 or i - 1, and highlights that
            // X with the end cell it would swap into.
            if (colIdx <= 5) {
                if (this.cells[i + 1].kind == monster.kind) {
                    final Monster upTwoRight = this.getCell(i - 7 + 2);
                    if (upTwoRight != null) {
                        final int nRow = upTwoRight.getRow();
                        final int nCol = upTwoRight.index % 7;
                        if (nRow + 1 == rowIdx && nCol - 2 == colIdx && upTwoRight.kind == monster.kind) {
                            upTwoRight.highlighted = true;
                            this.cells[i + 2].highlighted = true;
                            return found;
                        }
                    }
                    final Monster downTwoRight = this.getCell(i + 7 + 2);
                    if (downTwoRight != null) {
                        final int nRow = downTwoRight.index / 7;
                        final int nCol = downTwoRight.index % 7;
                        if (nRow - 1 == rowIdx && nCol - 2 == colIdx && downTwoRight.kind == monster.kind) {
                            downTwoRight.highlighted = true;
                            this.cells[i + 2].highlighted = true;
                            return found;
                        }
                    }
                    // The row and column comparisons reject probes that wrapped: for i = 14 (row
                    // 2, col 0), the up-left probe 6 is in row 0, not row 1, so it fails.
                    final Monster upLeft = this.getCell(i - 1 - 7);
                    if (upLeft != null) {
                        final int nRow = upLeft.getRow();
                        final int nCol = upLeft.getCol();
                        if (nRow + 1 == rowIdx && nCol + 1 == colIdx && upLeft.kind == monster.kind) {
                            upLeft.highlighted = true;
                            this.cells[i - 1].highlighted = true;
                            return found;
                        }
                    }
                    final Monster downLeft = this.getCell(i - 1 + 7);
                    if (downLeft != null) {
                        final int nRow = downLeft.getRow();
                        final int nCol = downLeft.getCol();
                        if (nRow - 1 == rowIdx && nCol + 1 == colIdx && downLeft.kind == monster.kind) {
                            downLeft.highlighted = true;
                            this.cells[i - 1].highlighted = true;
                            return found;
                        }
                    }
                }
                // X ? X in one row (col <= 4): an X right above or below the gap at i + 1 can swap
                // in, so that X and the gap are highlighted.
                if (colIdx <= 4 && this.cells[i + 2].kind == monster.kind) {
                    final Monster upMid = this.getCell(i - 7 + 1);
                    if (upMid != null) {
                        final int nRow = upMid.index / 7;
                        final int nCol = upMid.index % 7;
                        if (nRow + 1 == rowIdx && nCol - 1 == colIdx && upMid.kind == monster.kind) {
                            upMid.highlighted = true;
                            this.cells[i + 1].highlighted = true;
                            return found;
                        }
                    }
                    final Monster downMid = this.getCell(i + 7 + 1);
                    if (downMid != null) {
                        final int nRow = downMid.index / 7;
                        final int nCol = downMid.index % 7;
                        if (nRow - 1 == rowIdx && nCol - 1 == colIdx && downMid.kind == monster.kind) {
                            downMid.highlighted = true;
                            this.cells[i + 1].highlighted = true;
                            return found;
                        }
                    }
                }
            }
            // rowIdx <= 5 keeps i + 7 on the board. For a vertical pair at i and i + 7, this looks
            // for an X diagonally beside the empty end above (i - 7) or below (i + 14).
            if (rowIdx <= 5) {
                if (this.cells[i + 7].kind == monster.kind) {
                    final Monster leftAbove = this.getCell(i - 1 - 7);
                    if (leftAbove != null) {
                        final int nRow = leftAbove.index / 7;
                        final int nCol = leftAbove.index % 7;
                        if (nRow + 1 == rowIdx && nCol + 1 == colIdx && leftAbove.kind == monster.kind) {
                            leftAbove.highlighted = true;
                            this.cells[i - 7].highlighted = true;
                            return found;
                        }
                    }
                    final Monster rightAbove = this.getCell(i + 1 - 7);
                    if (rightAbove != null) {
                        final int nRow = rightAbove.index / 7;
                        final int nCol = rightAbove.index % 7;
                        if (nRow + 1 == rowIdx && nCol - 1 == colIdx && rightAbove.kind == monster.kind) {
                            rightAbove.highlighted = true;
                            this.cells[i - 7].highlighted = true;
                            return found;
                        }
                    }
                    final Monster leftTwoBelow = this.getCell(i - 1 + 14);
                    if (leftTwoBelow != null) {
                        final int nRow = leftTwoBelow.index / 7;
                        final int nCol = leftTwoBelow.index % 7;
                        if (nRow - 2 == rowIdx && nCol + 1 == colIdx && leftTwoBelow.kind == monster.kind) {
                            leftTwoBelow.highlighted = true;
                            this.cells[i + 14].highlighted = true;
                            return found;
                        }
                    }
                    final Monster rightTwoBelow = this.getCell(i + 1 + 14);
                    if (rightTwoBelow != null) {
                        final int nRow = rightTwoBelow.index / 7;
                        final int nCol = rightTwoBelow.index % 7;
                        if (nRow - 2 == rowIdx && nCol - 1 == colIdx && rightTwoBelow.kind == monster.kind) {
                            rightTwoBelow.highlighted = true;
                            this.cells[i + 14].highlighted = true;
                            return found;
                        }
                    }
                }
                // X, gap, X down a column (row <= 4): an X on either side of the gap at i + 7 can
                // slide in.
                if (rowIdx <= 4 && this.cells[i + 14].kind == monster.kind) {
                    final Monster leftMid = this.getCell(i - 1 + 7);
                    if (leftMid != null) {
                        final int nRow = leftMid.index / 7;
                        final int nCol = leftMid.index % 7;
                        if (nRow - 1 == rowIdx && nCol + 1 == colIdx && leftMid.kind == monster.kind) {
                            leftMid.highlighted = true;
                            this.cells[i + 7].highlighted = true;
                            return found;
                        }
                    }
                    final Monster rightMid = this.getCell(i + 1 + 7);
                    if (rightMid != null) {
                        final int nRow = rightMid.index / 7;
                        final int nCol = rightMid.index % 7;
                        if (nRow - 1 == rowIdx && nCol - 1 == colIdx && rightMid.kind == monster.kind) {
                            rightMid.highlighted = true;
                            this.cells[i + 7].highlighted = true;
                            return found;
                        }
                    }
                }
            }
        }
        // Reached only when no move exists. Every ice and fire cell is detonated in this one pass,
        // so several bombs all fire; stone cells are not checked here.
        boolean bombFired = false;
        for (final Monster cell : this.cells) {
            if (cell.isIce()) {
                this.explodeColorBomb(cell);
                bombFired = true;
            } else if (cell.isFire()) {
                this.explodeArea(cell);
                bombFired = true;
            }
        }
        // Setting boardDirty makes tick hold back the match scan until every cell is idle again.
        if (!bombFired) {
            this.boardDirty = true;
            new GameThread(this).start();
        }
        return false;
    }

    /**
     * Marks the board dirty so tick refills the cells after finish().
     */
    final void resetBlocks() {
        this.boardDirty = true;
        Renderer.logDebug("resetBlocks");
        // Calls finish() and then updatePosition() on every cell. tick treats finished cells as
        // holes that cells above fall into and that the top row refills.
        for (int i = 0; i < this.cells.length; ++i) {
            this.cells[i].finish();
            this.cells[i].updatePosition();
        }
    }

    /**
     * Tries random indices until one holds an idle cell, so at least one idle cell must exist.
     * Math.random() * 100 % 49 truncates to 0..48. Sets comboLevel back to 1, so the climb toward
     * bonus mode starts again.
     */
    private void placeRandomColorBomb() {
        int idx;
        do {
            idx = (int) (Math.random() * 100.0 % 49.0);
        } while (!this.cells[idx].isIdle());
        this.cells[idx].startColorBomb();
        this.comboLevel = 1;
    }

    /**
     * Shows the retry dialog and keeps it in dialog, so tick counts its title down from
     * dialogTimeout. The second button is actionLeave only when ClientState.status is 2 and the
     * uid is positive; otherwise tag 0 is passed.
     */
    private void showRetryDialog() {
        this.state = this.STATE_DIALOG;
        this.dialog = new DialogScreen();
        this.dialog.closesOnBack = false;
        this.dialog.setTitleAndContent("请等待10秒", "闯关失败，购买单机特权，今日可享无限立即重试机会");
        // When connected and logged in, a second button is offered
        if (ClientState.status == 2 && GameState.getInstance().uid > 0) {
            this.dialog.setButtons(this.actionBuyRetry, this.actionLeave, this);
        } else {
            this.dialog.setButtons(this.actionBuyRetry, 0, this);
        }
        StackManager.append(this.dialog);
    }

    /**
     * The dialog is local and not stored in dialog, so tick does not count it down. Its buttons
     * map to actionPlayAgain (resetGame) and actionExit (onBack).
     */
    private void showTimeUpDialog() {
        final DialogScreen dialog = new DialogScreen();
        dialog.closesOnBack = false;
        dialog.setTitleAndContent(null, "时间到，再来一次？");
        dialog.setButtons(this.actionPlayAgain, this.actionExit, this);
        StackManager.append(dialog);
    }


    // ================================================================
    // Screen lifecycle
    // ================================================================

    @Override
    public final void update() {
        // Builds the per-session objects: both panels, the 49 cells, four tool buttons and the HUD
        // images, and then calls resetGame. input, tick and draw all use these, so update has to
        // run first, and again after onExit clears them.
        this.score = new BattlePanel();
        this.comboCounter = new BattlePanel();
        this.score.setCurrentItem(GameState.getInstance());
        this.boardCols = 7;
        this.boardRows = 7;
        this.cells = new Monster[this.boardCols * this.boardRows];
        for (int i = 0; i < this.cells.length; ++i) {
            this.cells[i] = new Monster(i);
        }
        this.toolButtons = new ImageWidget[4];
        for (int j = 0; j < this.toolButtons.length; ++j) {
            this.toolButtons[j] = new ImageWidget(Assets.toolBgImage);
        }
        // A level of 0 or below becomes 1 before resetGame computes levelGoal from it.
        if (GameConfig.getLevel() <= 0) {
            GameConfig.setLevel(1);
        }
        this.timeLimit = 60;
        this.headBackground = new ImageHolder("game/head_bg.png");
        this.soundButton = new SpriteToggle(AppUtil.loadImage("sound.png"));
        this.soundButton.active = GameConfig.musicEnabled;
        this.backButton = new ImageWidget(Assets.backButton);
        this.pauseButton = new SpriteToggle(AppUtil.loadImage("game/pause.png"));
        this.addTimeButton = new ImageWidget(AppUtil.loadImage("tools/addtime.png"));
        this.decorImage = AppUtil.loadImage("game/33.png");
        this.resetGame();
        // The composed background is built only once. onExit does not clear boardBackground, so
        // later update calls reuse it.
        if (this.boardBackground == null) {
            this.boardBackground = new Bitmap2(Renderer.screenWidth, Renderer.screenHeight);
            Canvas2.drawOnto(this.boardBackground, Assets.background.get(), 0, 0);
            final Bitmap2 cellBg = AppUtil.loadImage("game/cell_bg.png");
            Canvas2.drawOnto(this.boardBackground, cellBg, 0, 195);
            final Bitmap2 decorTop = AppUtil.loadImage("game/n_5.png");
            Canvas2.drawOnto(this.boardBackground, decorTop, 0, 0);
            final Bitmap2 decorImg = AppUtil.loadImage("game/33.png");
            Canvas2.drawImage(decorImg, 236, 172);
            final Bitmap2 decorBot = AppUtil.loadImage("game/n_4.png");
            Canvas2.drawOnto(this.boardBackground, decorBot, 999, 22);
            Canvas2.drawOnto(this.boardBackground, Assets.bar2Image.get(), 999, Renderer.screenHeight - Assets.bar2Image.get().bitmap.getHeight());
        }
        this.bonusImage = AppUtil.loadImage("game/baozou.png");
    }

    // ================================================================
    // Input handling
    // ================================================================

    @Override
    public final void onPointerDown(final int sx, final int sy) {
        // Buttons are tested in the order sound, back, pause, add-time. Tools and cells are
        // reached only if none of the first three was hit, and only in STATE_PLAY. An add-time hit
        // still reaches the tool check, but its pause blocks the cell check.
        this.touching = true;
        if (Renderer.hitsButton(this.soundButton, sx, sy)) {
            GameConfig.musicEnabled = !GameConfig.musicEnabled;
            if (GameConfig.musicEnabled) {
                Main.instance.playMusic();
            } else {
                Main.instance.pauseMusic();
            }
            this.soundButton.active = GameConfig.musicEnabled;
        } else if (Renderer.hitsButton(this.backButton, sx, sy)) {
            this.onBack();
        } else if (Renderer.hitsButton(this.pauseButton, sx, sy)) {
            // Pausing records pauseStartTime, and resuming moves gameStartTime later by the paused
            // span; a 7-second pause moves it 7000 ms.
            this.pauseButton.active = !this.pauseButton.active;
            if (this.pauseButton.active) {
                this.pauseStartTime = System.currentTimeMillis();
            } else {
                // gameStartTime moves on by the time spent paused, so the elapsed-time formula skips
                // it.
                this.gameStartTime += (int) (System.currentTimeMillis() - this.pauseStartTime);
            }
        } else {
            if (Renderer.hitsButton(this.addTimeButton, sx, sy)) {
                this.pauseButton.active = true;
                // pauseButton.active was just set, so only the pause-start branch runs. The game is
                // paused before the payment starts.
                if (this.pauseButton.active) {
                    this.pauseStartTime = System.currentTimeMillis();
                } else {
                    this.gameStartTime += (int) (System.currentTimeMillis() - this.pauseStartTime);
                }
                // Starts an SMS payment with these item arguments while the game stays paused.
                PayHelper.startSmsPayment("tools18", 1, 5);
            }
            if (this.state == this.STATE_PLAY) {
                // Check tool button hits
                for (int i = 0; i < this.toolButtons.length; ++i) {
                    // Only slots that hold a tool respond: i < props.size() skips empty buttons,
                    // and the loop stops at the first hit.
                    if (Renderer.hitsButton(this.toolButtons[i], sx, sy) && i < PuzzleBoardScreen.props.size()) {
                        this.useToolAt(i);
                        break;
                    }
                }
                // Check board cell hits
                if (!this.pauseButton.active && !this.score.paused) {
                    for (int idx = 0; idx < this.cells.length; ++idx) {
                        final Monster cell = this.cells[idx];
                        // Only idle cells respond to a tap. A non-idle cell that comes before the
                        // tapped one in index order clears the selection.
                        if (cell.isIdle()) {
                            if (Renderer.hitsButton(cell, sx, sy)) {
                                if (cell.isIce()) {
                                    // Color bomb: clear all same colour
                                    this.explodeColorBomb(cell);
                                    return;
                                }
                                if (cell.isFire()) {
                                    // Area bomb
                                    this.explodeArea(cell);
                                    return;
                                }
                                if (cell.isStone()) {
                                    // Row + column bomb
                                    Renderer.logDebug("tenBomb");
                                    // Clears every idle cell in the stone's row and column, the
                                    // stone included. A stone at row 2, col 3 starts cells 14 to
                                    // 20 and 3, 10, 24, 31, 38 and 45, plus 17 again if it is
                                    // still idle.
                                    final int col = cell.getCol();
                                    final int row = cell.getRow();
                                    for (int j = 0; j < this.boardRows; ++j) {
                                        if (this.cells[row * 7 + j].isIdle()) {
                                            this.cells[row * 7 + j].startAttack();
                                            this.cells[row * 7 + j].hitMode = true;
                                        }
                                    }
                                    for (int k = 0; k < this.boardCols; ++k) {
                                        if (this.cells[k * 7 + col].isIdle()) {
                                            this.cells[k * 7 + col].startAttack();
                                            this.cells[k * 7 + col].hitMode = true;
                                        }
                                    }
                                    this.score.addValue(this.bombPoints);
                                    SoundPlayer.play("homobombm2");
                                    cell.nextKind = 0;
                                    this.needsMatchScan = true;
                                    return;
                                }
                                if (this.selectedCell != null) {
                                    // Check if tap is adjacent to selected
                                    final int rowDiff = cell.getRow() - this.selectedCell.getRow();
                                    final int colDiff = cell.getCol() - this.selectedCell.getCol();
                                    // Adjacent means exactly one step along one axis; a diagonal
                                    // or more distant tap moves the selection instead of swapping.
                                    final boolean horizontal = rowDiff == 0 && (colDiff == 1 || colDiff == -1);
                                    final boolean vertical = colDiff == 0 && (rowDiff == 1 || rowDiff == -1);
                                    if (horizontal || vertical) {
                                        // Swap the selected and tapped cells
                                        new BoardAction(this, this.selectedCell, cell);
                                    } else {
                                        // Re-select at new position
                                        this.selectedCell = cell;
                                    }
                                } else {
                                    // First tap: select this monster
                                    this.selectedCell = cell;
                                }
                                return;
                            }
                        } else {
                            Renderer.logDebug(new StringBuilder("非 active").append(cell.index).toString());
                            this.selectedCell = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles dialog buttons by tag. After each branch the top dialog is popped, except for
     * actionBuyRetry, which leaves the retry dialog up. Tags with no branch still pop.
     */
    @Override
    public final void onEvent(final Widget source) {
        boolean pop = true;
        // Tag 1000 is the win dialog button set in tick. The level advances only if it was
        // cleared.
        if (source.tag == 1001) {
            this.resetSession();
        } else if (source.tag == 1000) {
            if (this.levelCleared) {
                GameConfig.setLevel(GameConfig.getLevel() + 1);
                LoginScreen.saveSettings();
            }
            this.resetGame();
        } else if (source.tag == this.actionRestart) {
            this.resetSession();
        } else if (source.tag == this.actionBuyRetry) {
            pop = false;
            // pop stays false so the retry dialog stays on screen while the payment runs.
            PayHelper.startSmsPayment("tools17", 5, 4);
        } else if (source.tag == this.actionLeave) {
            this.onBack();
        } else if (source.tag == this.actionPlayAgain) {
            this.resetGame();
        } else if (source.tag == this.actionExit) {
            this.onBack();
        }
        if (pop) {
            StackManager.pop();
        }
    }

    // ================================================================
    // Rendering
    // ================================================================

    @Override
    public final void draw() {
        // Board and HUD are drawn only in the INIT, ANIM, PLAY and DIALOG states, but the effect
        // list below runs in every state.
        if (this.state == this.STATE_PLAY || this.state == this.STATE_ANIM || this.state == this.STATE_INIT || this.state == this.STATE_DIALOG) {
            Canvas2.drawImage(this.boardBackground, 0, 0);
            Canvas2.drawImage(this.decorImage, 236, 172);
            // Draw combo ring indicator
            if (this.comboLevel >= 2) {
                final int w = 235;
                // The combo bar shows (comboLevel - 1) tenths of bar1Image's width: level 2 shows
                // one tenth and level 11 the full bar.
                final int fillWidth = (this.comboLevel - 1) * Assets.bar1Image.get().bitmap.getWidth() / 10;
                Canvas2.clipRect(w, 162, fillWidth, 100);
                Canvas2.drawImage(Assets.bar1Image.get(), 235, 172);
            }
            Canvas2.restore();
            if (this.bonusActive) {
                // The bonus banner alternates between plain and mirrored on even and odd ticks.
                if (Renderer.tickCount % 2 == 0) {
                    Canvas2.drawImage(this.bonusImage, 0, 198);
                } else {
                    Canvas2.drawFlipped(this.bonusImage, Renderer.screenWidth, 198);
                }
                // 57.2957... is 180/π, so tickCount % 360 is taken as radians and turned into
                // degrees.
                Canvas2.drawRotated(Assets.ball2, 420, 144, (float) (Renderer.tickCount % 360 * 57.29577951308232));
            } else {
                Canvas2.drawImage(Assets.ball2, 420, 144);
            }
            // Idle cells are drawn first, then non-idle cells that are not highlighted on top of
            // them.
            for (int j = 0; j < this.cells.length; ++j) {
                if (this.cells[j].isIdle()) {
                    Monster.drawUnit(this.cells[j]);
                }
            }
            Canvas2.restore();
            Canvas2.setTextSize(30);
            for (int k = 0; k < this.cells.length; ++k) {
                if (!this.cells[k].isIdle() && !this.cells[k].highlighted) {
                    Monster.drawUnit(this.cells[k]);
                }
            }
            // Draw selection cursor
            if (this.touching && this.selectedCell != null) {
                // The cursor is centred 32 px into the selected cell from its top-left position
                // and alternates between two frames by tick.
                final int cx = this.selectedCell.getX() + 32;
                final int cy = this.selectedCell.getY() + 32;
                Canvas2.drawCentered(Assets.cellSelectFrames[Renderer.tickCount % 2], cx, cy);
            }
            Canvas2.setColor(16777215);
            Renderer.drawOutlinedText("第" + GameConfig.getLevel() + "关", 80, 113, 16777215);
            // Calculate remaining time
            int remaining = this.timeLimit - this.elapsedSeconds;
            if (this.state == this.STATE_ANIM || this.state == this.STATE_INIT) {
                remaining = this.timeLimit;
            }
            if (this.pauseButton.active) {
                // While paused, the countdown is frozen at the moment the pause began, using the
                // same formula that tick uses for elapsedSeconds.
                final int pausedSec = (int) ((this.pauseStartTime - this.gameStartTime) / 1000L);
                remaining = this.timeLimit - pausedSec;
            }
            if (remaining < 0) {
                remaining = 0;
            }
            Canvas2.setTextSize(30);
            final String timeStr = new StringBuilder(String.valueOf(remaining)).toString();
            final int textW = Canvas2.measureText(timeStr);
            // Centres the number in a 96 px slot starting at x 193, so a string 40 px wide is
            // drawn at (96 - 40) / 2 + 193 = 221.
            Renderer.drawOutlinedText(timeStr, (96 - textW) / 2 + 193, 38, 16777215);
            this.backButton.drawAt(Renderer.surfaceWidth - this.backButton.getWidth(), Renderer.surfaceHeight - this.backButton.getHeight());
            this.addTimeButton.drawAt((Renderer.screenWidth - this.addTimeButton.getWidth()) / 2, Renderer.surfaceHeight - this.addTimeButton.getHeight() - 10);
            this.soundButton.drawAt(398, 16);
            this.pauseButton.drawAt(3, Renderer.surfaceHeight - this.pauseButton.getHeight() + 5);
            this.score.drawStats();
            if (this.pauseButton.active) {
                Canvas2.restore();
                Canvas2.drawImage(Assets.pauseOverlay.get(), 999, 999);
                Canvas2.setColor(16777215);
                Canvas2.setTextSize(26);
                Canvas2.drawText("游戏暂停中", 999, 999);
            }
        }
        // The effect loop holds the vector's monitor, which blocks other code that locks it. An
        // exception is logged and ends the loop for this frame instead of escaping draw.
        synchronized (PuzzleBoardScreen.effects) {
            try {
                for (int l = 0; l < PuzzleBoardScreen.effects.size(); ++l) {
                    final BoardAction t = PuzzleBoardScreen.effects.get(l);
                    if (t != null) {
                        t.update();
                    }
                }
            } catch (Throwable e) {
                LogUtil.logException(e);
            }
        }
    }

    // ================================================================
    // Input events
    // ================================================================

    @Override
    public final void onPointerUp(final int sx, final int sy) {
        // Clearing touching hides the selection cursor in draw.
        this.touching = false;
        if (!this.pauseButton.active && this.state == this.STATE_PLAY) {
            Renderer.isPointInRect(0, 0, 60, 60, sx, sy);
        }
    }

    // ================================================================
    // Timed update (board simulation)
    // ================================================================

    @Override
    public final void tick() {
        // Runs each timer step according to state. In STATE_INIT, cells fall into finished cells
        // below them and the top row refills. Once every cell is idle, a scan is requested and a
        // type-2 BoardAction begins.
        if (this.state == this.STATE_INIT) {
            // Initial fall to fill board
            for (int i = 41; i >= 0; --i) {
                final Monster above = this.cells[i];
                final Monster below = this.cells[i + 7];
                if (above.isIdle() && below.isFinished()) {
                    Monster.swap(above, below);
                }
            }
            // Only row 0 is refilled, so new cells always enter from the top.
            for (int j = 0; j < 7; ++j) {
                if (this.cells[j].isFinished()) {
                    this.cells[j].randomize();
                }
            }
            boolean allIdle = true;
            final Monster[] cells = this.cells;
            for (int length = cells.length, n = 0; n < length; ++n) {
                if (!cells[n].isIdle()) {
                    allIdle = false;
                    break;
                }
            }
            // boardDirty off and needsMatchScan on, so the first PLAY tick scans the fresh board.
            if (allIdle) {
                this.needsMatchScan = true;
                this.boardDirty = false;
                this.state = this.STATE_ANIM;
                new BoardAction(this, 2);
            }
            return;
        }
        // In STATE_ANIM tick does nothing, so the board is frozen.
        if (this.state == this.STATE_ANIM) {
            return;
        }
        if (this.state == this.STATE_PLAY) {
            // While paused nothing falls and no timer below advances, because elapsedSeconds is
            // also left unchanged.
            if (this.pauseButton.active) {
                return;
            }
            if (this.boardDirty) {
                for (int k = 0; k < 7; ++k) {
                    if (this.cells[k].isFinished()) {
                        this.cells[k].randomize();
                    }
                }
                boolean filled = true;
                final Monster[] board = this.cells;
                for (int length2 = board.length, n2 = 0; n2 < length2; ++n2) {
                    if (!board[n2].isIdle()) {
                        filled = false;
                        break;
                    }
                }
                if (filled) {
                    this.needsMatchScan = true;
                    this.boardDirty = false;
                }
            }
            for (int l = 41; l >= 0; --l) {
                final Monster above2 = this.cells[l];
                final Monster below2 = this.cells[l + 7];
                if (above2.isIdle() && below2.isFinished()) {
                    Monster.swap(above2, below2);
                }
            }
            for (int top = 0; top < 7; ++top) {
                final Monster m = this.cells[top];
                if (m.isFinished()) {
                    m.randomize();
                }
            }
            int boardSettled = 1;
            final Monster[] board = this.cells;
            for (int length3 = board.length, n3 = 0; n3 < length3; ++n3) {
                if (!board[n3].isIdle()) {
                    boardSettled = 0;
                    break;
                }
            }
            // Hints are cleared as soon as any cell is moving.
            if (boardSettled == 0) {
                for (int idx = 0; idx < this.cells.length; ++idx) {
                    if (this.cells[idx].highlighted) {
                        this.cells[idx].highlighted = false;
                    }
                }
            }
            // needsMatchScan is cleared before the scan, and scoreCombo sets it again, so a scan that
            // scores causes another scan once the board settles. That is how cascades are found.
            if (!this.boardDirty && this.needsMatchScan && boardSettled != 0) {
                this.needsMatchScan = false;
                synchronized (this.lock) {
                    // Cells are tested in index order and only idle ones start a group.
                    // group.firstElement() is the scanning cell, so that cell gets a fire or stone
                    // upgrade for a run of four or five.
                    for (int idx = 0; idx < this.cells.length; ++idx) {
                        final Monster cell = this.cells[idx];
                        if (cell.isIdle()) {
                            final Vector<Monster> group = this.findMatchGroup(cell);
                            if (group != null) {
                                for (final Monster item : group) {
                                    item.startAttack();
                                }
                                this.scoreCombo(group.firstElement(), group.size());
                            }
                        }
                    }
                }
                Renderer.logDebug("扫描完毕");
            }
            // tofind is ms since the last scored run. After 5000 ms on a settled board with no
            // hint showing, findHint runs.
            final long tofind = System.currentTimeMillis() - lastSwapTime;
            if (tofind > 5000L && boardSettled != 0) {
                boolean hasHint = false;
                for (int idx = 0; idx < this.cells.length; ++idx) {
                    if (this.cells[idx].highlighted) {
                        hasHint = true;
                        break;
                    }
                }
                if (!hasHint) {
                    Renderer.logDebug("doHint:" + this.findHint());
                }
            }
            // After idleTimeout (2000 ms by default) without a score, the streak in
            // score.comboCount resets under scoreLock.
            if (tofind > this.idleTimeout) {
                synchronized (this.scoreLock) {
                    this.score.comboCount = 0;
                }
            }
            if (this.comboCounter.comboCount > 0 && System.currentTimeMillis() - lastCheckTime > this.idleTimeout) {
                this.comboCounter.comboCount = 0;
            }
            if (this.bonusActive && System.currentTimeMillis() - this.bonusStartTime >= 5000L) {
                this.bonusActive = false;
                Renderer.logDebug("baozou over " + LogUtil.currentSeconds());
            }
            if (this.comboEffectOn && System.currentTimeMillis() - this.comboEffectStartTime >= 5000L) {
                this.comboEffectOn = false;
            }
            // comboLevel drops by one per idleTimeout and restamps each time, so with no scores
            // level 8 falls to 0 in about 8 * 2000 = 16000 ms.
            if (System.currentTimeMillis() - this.comboTimeStamp > this.idleTimeout && this.comboLevel > 0) {
                this.comboTimeStamp = System.currentTimeMillis();
                --this.comboLevel;
            }
            if (this.pauseButton.active) {
                return;
            }
            this.elapsedSeconds = (int) ((System.currentTimeMillis() - this.gameStartTime) / 1000L);
            int remaining = this.timeLimit - this.elapsedSeconds;
            if (this.state == this.STATE_ANIM || this.state == this.STATE_INIT) {
                remaining = this.timeLimit;
            }
            // warnStage steps 30, then 10, then 0, so each warning fires once at its second.
            if (remaining == 30 && this.warnStage == 30) {
                this.warnStage = 10;
                new BoardAction(this, 9);
            }
            if (remaining == 10 && this.warnStage == 10) {
                this.warnStage = 0;
                new BoardAction(this, 9);
            }
            // The test is strictly greater, so a 60-second game ends on the first tick at 61
            // elapsed seconds, after the display has shown 0.
            if (this.elapsedSeconds > this.timeLimit) {
                final Calendar cal = Calendar.getInstance();
                // When the day of the year differs from GameConfig.day the timed retry dialog is
                // shown, otherwise the plain time-up dialog.
                if (cal.get(Calendar.DAY_OF_YEAR) != GameConfig.day) {
                    this.showRetryDialog();
                } else {
                    this.showTimeUpDialog();
                }
                // state moves to DIALOG so this branch does not repeat. timeoutStart starts the
                // retry countdown, and levelCleared is false on time-out.
                this.state = this.STATE_DIALOG;
                this.timeoutStart = LogUtil.currentSeconds();
                this.levelCleared = false;
                this.bonusActive = false;
                return;
            }
            // Below levelGoal play goes on. Otherwise the win is handled once, because state moves
            // to DIALOG.
            if (this.score.getValue() < this.levelGoal) {
                return;
            }
            this.levelCleared = true;
            final DialogScreen winDialog = new DialogScreen();
            winDialog.setContent(null, "恭喜您过关,挑战下一关", 34);
            StackManager.push(winDialog);
            // Tag 1000 sends the button to onEvent's branch that advances the level when
            // levelCleared is true.
            winDialog.setButtons(1000, 0, this);
            this.state = this.STATE_DIALOG;
            this.bonusActive = false;
            // Logged-in players (status 2, uid > 0) send the cleared level to the server as a JSON
            // message with fields c, d and level. A JSONException is dropped.
            if (ClientState.status == 2 && GameState.getInstance().uid > 0) {
                final JSONObject payload = new JSONObject();
                try {
                    payload.put("c", 10000);
                    payload.put("d", 28);
                    payload.put("level", GameConfig.getLevel());
                    TcpClient.sendJson(payload);
                } catch (JSONException ex) {}
            }
        } else if (this.state == this.STATE_DIALOG) {
            // While a dialog shows, cells keep falling, and the top row is refilled only on a tick
            // in which no swap happened.
            int fallComplete = 1;
            for (int i = 41; i >= 0; --i) {
                final Monster above = this.cells[i];
                final Monster below = this.cells[i + 7];
                if (above.isIdle() && below.isFinished()) {
                    Monster.swap(above, below);
                    fallComplete = 0;
                }
            }
            if (fallComplete != 0) {
                for (int j = 0; j < 7; ++j) {
                    final Monster m = this.cells[j];
                    if (m.isFinished()) {
                        m.randomize();
                    }
                }
            }
            if (this.dialog != null) {
                // Seconds left = dialogTimeout - seconds since timeoutStart, so 25 s after
                // time-out the title reads 35. At 0 the retry dialog is replaced by the time-up
                // dialog.
                final int remaining2 = this.dialogTimeout - (LogUtil.currentSeconds() - this.timeoutStart);
                if (remaining2 <= 0) {
                    StackManager.remove(this.dialog);
                    this.showTimeUpDialog();
                    this.dialog = null;
                    return;
                }
                this.dialog.title = "请等待" + remaining2 + "秒";
            }
        }
    }

    @Override
    public final void onPointerMove(final int sx, final int sy) {
        // Swipes from the selected cell, measured from TouchInput.pressX and pressY. A drag with
        // vertical drift under 60 px that passes swipeThreshold swaps with the left or right
        // neighbour. Otherwise a drag with horizontal drift under 60 px swaps with the cell above
        // or below. A drag of (+25, +10) swaps with index + 1.
        if (this.selectedCell != null && this.state == this.STATE_PLAY) {
            if (!this.score.paused) {
                final int sdx = sx - TouchInput.pressX;
                final int sdy = sy - TouchInput.pressY;
                if (sdy > -60 && sdy < 60) {
                    if (sdx < -this.swipeThreshold) {
                        if (this.selectedCell.index > 0) {
                            final Monster c = this.cells[this.selectedCell.index - 1];
                            // The row comparison stops a left swipe in column 0 from wrapping to
                            // the previous row's last cell, and a right swipe likewise.
                            if (c.isIdle() && c.getRow() == this.selectedCell.getRow()) {
                                new BoardAction(this, this.selectedCell, c);
                            }
                        }
                    } else if (sdx > this.swipeThreshold && this.selectedCell.index + 1 < this.cells.length) {
                        final Monster c = this.cells[this.selectedCell.index + 1];
                        if (c.isIdle() && c.getRow() == this.selectedCell.getRow()) {
                            new BoardAction(this, this.selectedCell, c);
                        }
                    }
                } else if (sdx > -60 && sdx < 60) {
                    if (sdy < -this.swipeThreshold) {
                        // index >= 7 keeps the cell above on the board; the downward case checks
                        // index + 7 < length.
                        if (this.selectedCell.index >= 7) {
                            final Monster c = this.cells[this.selectedCell.index - 7];
                            if (c.isIdle()) {
                                new BoardAction(this, this.selectedCell, c);
                            }
                        }
                    } else if (sdy > this.swipeThreshold && this.selectedCell.index + 7 < this.cells.length) {
                        final Monster c = this.cells[this.selectedCell.index + 7];
                        if (c.isIdle()) {
                            new BoardAction(this, this.selectedCell, c);
                        }
                    }
                }
            }
        }
    }

    // ================================================================
    // Screen teardown
    // ================================================================

    @Override
    public final void onExit() {
        // Releases per-session objects. boardBackground, decorImage, pointImages and the static
        // props and effects are kept, and update must run again before input, tick or draw use the
        // screen.
        this.bonusActive = false;
        this.score = null;
        this.comboCounter = null;
        final int boardRows = 7;
        this.boardCols = boardRows;
        this.boardRows = boardRows;
        this.cells = null;
        this.toolButtons = null;
        this.headBackground = null;
        this.soundButton = null;
        this.backButton = null;
        this.pauseButton = null;
        this.addTimeButton = null;
        this.bonusImage = null;
    }

    // ================================================================
    // Navigation and level control
    // ================================================================

    @Override
    public final void onBack() {
        // Logged-in players (status 2, uid > 0) get the dialog stack cleared and go back to the
        // previous screen; otherwise the view's back handling runs.
        if (ClientState.status == 2 && GameState.getInstance().uid > 0) {
            StackManager.clear();
            GameLoop.instance.returnToPrevious();
        } else {
            GameView.instance.onBackPressed();
        }
    }

    /**
     * Clears the waiting popup flag and the dialog stack, and forgets the retry dialog so tick
     * stops counting it down, then restarts the level.
     */
    public final void restartLevel() {
        WaitPopup.showing = false;
        StackManager.clear();
        this.dialog = null;
        this.resetGame();
    }

    /**
     * Extends timeLimit and leaves gameStartTime alone, so elapsedSeconds keeps counting from the
     * same start; 55 s into a 60 s game leaves 25 s. state becomes PLAY even if a time-out dialog
     * was up.
     */
    public final void addExtraTime() {
        // Adds 20 seconds and resumes play, ending the pause the add-time button started.
        this.timeLimit += 20;
        this.state = this.STATE_PLAY;
        if (this.pauseButton.active) {
            this.pauseButton.active = false;
            this.gameStartTime += (int) (System.currentTimeMillis() - this.pauseStartTime);
        }
        StackManager.clear();
    }

    /**
     * If a retry dialog is pending with under 2 seconds left, the level restarts and the top
     * dialog is popped. With 2 or more seconds left, another retry dialog is shown on top. With no
     * retry dialog it just restarts.
     */
    public final void resumeOrRestart() {
        if (this.dialog != null) {
            final int remaining = this.dialogTimeout - (LogUtil.currentSeconds() - this.timeoutStart);
            if (remaining < 2) {
                this.resetGame();
                StackManager.pop();
            } else {
                this.showRetryDialog();
            }
        } else {
            this.resetGame();
        }
        this.pauseButton.active = false;
        // pauseButton.active was just cleared, so only the else branch runs, adding the time since
        // pauseStartTime.
        if (this.pauseButton.active) {
            this.pauseStartTime = System.currentTimeMillis();
        } else {
            this.gameStartTime += (int) (System.currentTimeMillis() - this.pauseStartTime);
        }
    }
}
