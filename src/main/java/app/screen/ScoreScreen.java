/*
 * Shows the player's and the current opponent's details side by side, along with tool slots, gift
 * slots, gold and the action buttons. getInstance creates one shared instance on first use.
 * startTimer arms a 20-second countdown: draw displays it, and tick rings over the last seconds
 * and quits the game on timeout. Releases route to payment, the puzzle board with ready-up, table
 * change, ready-up alone, a tool description or a gift dialog, and ready or play stops the
 * countdown. The opponent half is read from GameScreen's opponentState and is drawn only when it
 * has a current item.
 */
package app.screen;

import app.audio.DebugLog;
import app.engine.Assets;
import app.engine.BattlePanel;
import app.engine.EffectText;
import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.ItemInfo;
import app.game.ui.widget.SpriteToggle;
import app.engine2.ImageWidget;
import app.engine2.Screen;
import app.engine.dialog.GiftScreen;
import app.engine.dialog.HelpDialog;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.LogUtil;
import com.ralrilia.net.pop.PayHelper;

public final class ScoreScreen extends Screen {

	/**
	 * Four tool-slot backgrounds; a tap on one sets tipText to that tool's description.
	 */
	private ImageWidget[] modeButtons;
	/**
	 * Four gift-slot backgrounds; slot n opens a GiftScreen for (n + 1) * 5.
	 */
	private ImageWidget[] stageButtons;
	
	/**
	 * Set by startTimer; the seconds left are 20 minus the seconds since this value.
	 */
	private int startTime;
	private ImageWidget addGoldButton;
	private ImageWidget backButton;
	private SpriteToggle readyButton;
	private SpriteToggle changeTableButton;
	private ImageWidget playButton;

	/**
	 * Line drawn under the tool row; it stays null until a tool or gift slot is tapped and is kept
	 * across onExit.
	 */
	private String tipText;
	private boolean countingDown;
	/**
	 * Remaining-seconds value at which tick rings next. startTimer sets it to 3, so rings come at
	 * 3, 2, 1 and 0 seconds left, provided tick runs during each of those seconds.
	 */
	private int countdown;

	private static ScoreScreen instance;
	/**
	 * Private: only getInstance creates the instance, and the constructor both records it and
	 * registers it with GameLoop.
	 */
	private ScoreScreen() {
		ScoreScreen.instance = this;
		screenId = Screen.STATE_SCORE;
		GameLoop.instance.addScreen(this);
	}

	public static ScoreScreen getInstance() {
		if (ScoreScreen.instance == null) {
			new ScoreScreen();
		}
		return ScoreScreen.instance;
	}

	/**
	 * Rebuilds every widget that onExit nulls, so it has to run before draw or any pointer
	 * handler. The help dialog opens at most once, because the config flag is cleared right after
	 * it is created.
	 */
	@Override
	public final void update() {
		addGoldButton = new ImageWidget(Assets.addGoldButton);
		backButton = new ImageWidget(Assets.backButton);

		readyButton = new SpriteToggle(Assets.readyButton);
		changeTableButton = new SpriteToggle(Assets.changeButton);
		
		this.modeButtons = new ImageWidget[4];
		this.stageButtons = new ImageWidget[4];
		for (int n2 = 0; n2 < this.modeButtons.length; ++n2) {
			modeButtons[n2] = new ImageWidget(Assets.toolBgImage);
			stageButtons[n2] = new ImageWidget(Assets.toolBgImage);
		}
		this.playButton = new ImageWidget(Assets.game2Image);//开始

		if (GameConfig.showHelpOnStart) {
			new HelpDialog();
			GameConfig.showHelpOnStart = false;
		}
	}

	@Override
	public final void draw() {
		Canvas2.drawImage(Assets.background.get(), 0, 0);
		
		Canvas2.drawImage(Assets.vsFrames[0], 20, 20);
		Canvas2.drawImage(Assets.vsFrames[0], 282, 20);
		Canvas2.drawImage(Assets.vsFrames[1], 999, 144);

		Canvas2.drawImage(Assets.cornerImage, 16, 20);
		Canvas2.drawImage(Assets.cornerImage, 298, 20);

		Canvas2.drawImage(Assets.icons[GameState.getInstance().icon].get(), 36, 30);

		Canvas2.drawImage(Assets.labelPanel, 137, 150);

		if (this.countingDown) {
			// Uses the same countdown and two-digit shift as GameOverScreen, but it is drawn only
			// while the countdown is armed.
			int n = LogUtil.currentSeconds();
			int waitSecs = 20 - (n - this.startTime);
			if (waitSecs < 0) {
				waitSecs = 0;
			}
			Renderer.drawNumber(waitSecs, 223 - (waitSecs > 9 ? 10 : 0), 240, 2);
		}

		Canvas2.setTextSize(24);
		Canvas2.setColor(0xff3958);
		int width_ = Canvas2.measureText(GameState.getInstance().name);
		// Centres the name in a 160-pixel column from x 30: a name 100 pixels wide starts at x 60.
		Canvas2.drawText(GameState.getInstance().name, 30 + (160 - width_) / 2, 181);

		Renderer.drawNumber(GameState.getInstance().level, 160, 138, 1);

		// A rank of -1 shows "无"; other ranks are shown one-based.
		if (GameState.getInstance().rank == -1) {
			// Ranks are shown one higher than stored, so rank 0 is drawn as 1.
			Canvas2.drawText("无", 95, 222);
		} else {
			Renderer.drawNumber(GameState.getInstance().rank + 1, 95, 220, 2);
		}
		Canvas2.restore();
		Canvas2.save();
		
		// The player's record line appears only in rooms 0 and 1; any other room id draws none.
		if (GameState.roomId == 0) {
			Canvas2.drawText("本周最高：", 52, 262);
			
			// Centres the weekly best in a 130-pixel column starting at x 44.
			Canvas2.drawText(""+GameState.getInstance().score, 44+(130-Canvas2.measureText(""+GameState.getInstance().score))/2, 296);
		}else if (GameState.roomId == 1) {
			Canvas2.drawText("胜："+GameState.getInstance().wins, 52, 262);
			
			Canvas2.drawText("负："+GameState.getInstance().losses, 52, 291);
		}
		
		Canvas2.drawImage(Assets.bagFrames[0], 999, 356);
		Canvas2.drawImage(Assets.bagFrames[1], 999, 553);
		for (int w2 = 0; w2 < 4; ++w2) {
			modeButtons[w2].drawAt(w2 * 118 + 18, 390);
			// In weekly mode the first three slots use entries 5 to 7 and the fourth keeps 3.
			// onPointerUp maps taps the same way, so modeIcons and toolCounts need at least 8
			// entries.
			if(w2 == 3 || GameState.roomId != 0) {
				Canvas2.drawImage(Assets.toolImages[w2].get(), w2 * 118 + 28,400);
			}else {
				Canvas2.drawImage(Assets.toolImages[w2+5].get(), w2 * 118 + 28,400);
			}
			Canvas2.drawImage(Assets.labelPanel, w2 * 118 + 70, 450);

			if(w2 == 3 || GameState.roomId != 0) {
				Renderer.drawScaledNumber(GameState.toolCounts[w2],  w2 * 118 + 80, 398, 2, 0.7f);
			}else {
				Renderer.drawScaledNumber(GameState.toolCounts[w2+5],  w2 * 118 + 80, 398, 2, 0.7f);
			}
			// Levels always use the slot index, even in room 0 where the icon and count use slot +
			// 5.
			Renderer.drawScaledNumber(GameState.toolLevels[w2], w2 * 118 + 92, 450, 1, 0.7f);
		}

		for (int w3 = 0; w3 < 4; ++w3) {
			stageButtons[w3].drawAt(w3 * 118 + 18, 538);
			// Room 0 uses the baoFrames set and any other room uses baobFrames, each at its own
			// offset.
			if(GameState.roomId == 0) {
				Canvas2.drawImage(Assets.baoFrames[w3].get(), w3 * 118 + 34,554);
			}else {
				Canvas2.drawImage(Assets.baobFrames[w3].get(), w3 * 118 + 24,540);
			}
		}
		if (this.tipText != null) {
			Canvas2.setTextSize(26);
			Canvas2.drawText(this.tipText, 20, 498);
		}

		readyButton.drawAt(39, 640);
		changeTableButton.drawAt(266, readyButton.getY());
		Canvas2.restore();

		addGoldButton.drawAt(10, Renderer.screenHeight - 10 - addGoldButton.getHeight());
		playButton.drawAt(280, Renderer.surfaceHeight - playButton.getHeight());
		backButton.drawAt(Renderer.surfaceWidth - backButton.getWidth(),
				Renderer.screenHeight - backButton.getHeight());
		// The charged flag selects pop frame 1 for the player and 2 for the opponent, with frame 0
		// for either when the flag is not set.
		Canvas2.drawImage(Assets.popFrames[GameScreen.getInstance().myState.charged ? 1 : 0], 147, 12);
		Renderer.drawScaledNumber(GameState.getInstance().gold, 58, 754, 2, 0.8f);

		// opponent's side
		BattlePanel opponent = GameScreen.getInstance().opponentState;
		ItemInfo item = opponent.getCurrentItem();
		// Without a current item the opponent's half is skipped. Unlike the player's side, any
		// room other than 0 shows wins and losses here.
		if (item != null) {
			Canvas2.drawImage(Assets.icons[item.icon].get(), 446, 30);
			Canvas2.drawImage(Assets.labelPanel, 285, 150);
			Canvas2.setTextSize(24);
			Canvas2.setColor(0xff3958);
			int width2 = Canvas2.measureText(item.name);
			Canvas2.drawText(item.name, 290 + (160 - width2) / 2, 181);

			Renderer.drawNumber(item.level, 311, 138, 1);
			if (item.rank == -1) {
				Canvas2.drawText("无", 355, 222);
			} else {
				Renderer.drawNumber(item.rank + 1, 355, 220, 2);
			}
			Canvas2.restore();
			Canvas2.save();
			 if (GameState.roomId == 0) {
				Canvas2.drawText("本周最高：", 318, 262);
				Canvas2.drawText(""+item.score, 310+(130-Canvas2.measureText(""+item.score))/2, 296);
			}else {
				Canvas2.drawText("胜："+item.wins, 320, 262);
				Canvas2.drawText("负："+item.losses, 320, 291);
			}
			Canvas2.drawImage(Assets.popFrames[opponent.charged ? 2 : 0], 260, 12);
		}
	}

	/**
	 * Restarts the 20-second countdown from the current second and re-arms the rings at 3 seconds
	 * left; GameOverScreen calls it whenever it hands over to this screen.
	 */
	public final void startTimer() {
		this.countingDown = true;
		this.startTime = LogUtil.currentSeconds();
		this.countdown = 3;
	}

	/**
	 * Drops the widgets but keeps the instance, tipText and countdown state.
	 */
	@Override
	public final void onExit() {
		this.addGoldButton = null;
		this.backButton = null;
		this.readyButton = null;
		this.changeTableButton = null;
		this.modeButtons = null;
		this.stageButtons = null;
		this.playButton = null;
	}

	/**
	 * Back acts on press and quits at once, while the two toggles only get their pressed flag
	 * here.
	 */
	@Override
	public final void onPointerDown(int x, int y) {
		if (Renderer.hitsButton(this.changeTableButton, x, y)) {
			this.changeTableButton.active = true;
		}else if (Renderer.hitsButton(this.readyButton, x, y)) {
			this.readyButton.active = true;
		}else if (Renderer.hitsButton(this.backButton, x, y)) {
			GameScreen.getInstance().quitGame();
		}
	}

	/**
	 * Both toggles are released before any hit test, so a press that slides off a button still
	 * un-presses it.
	 */
	@Override
	public final void onPointerUp(int x, int y) {
		this.changeTableButton.active = false;
		this.readyButton.active = false;
		if (Renderer.hitsButton(this.addGoldButton, x, y)) {
			PayHelper.payDefault();
		} else if (Renderer.hitsButton(this.playButton, x, y)) {
			// Play switches to the puzzle board, clears StackManager, resumes or restarts the
			// board, and readies up as the ready button does.
			PuzzleBoardScreen puzzleScreen = PuzzleBoardScreen.getInstance();
			GameLoop.instance.switchScreen(Screen.STATE_PUZZLE_BOARD);
			StackManager.clear();
			puzzleScreen.resumeOrRestart();
			
			GameScreen.getInstance().readyUp();
			// Stops the countdown so tick no longer forces a leave.
			countingDown = false;
		} else if (Renderer.hitsButton(this.changeTableButton, x, y)) {
			GameScreen.getInstance().changeTable();
		} else if (Renderer.hitsButton(this.readyButton, x, y)) {
			GameScreen.getInstance().readyUp();
			countingDown = false;
		} else {
			// z2 records a tool-slot hit, so the gift slots are tested only when no tool slot
			// matched.
			boolean z2 = false;
			for (int n = 0; n < this.modeButtons.length; ++n) {
				if (Renderer.hitsButton(this.modeButtons[n], x, y)) {
					int n2 = 0;

					// in weekly mode the first three slots show items 5..7
					if(GameState.roomId != 0 || n == 3) {
						// In room 0, slot 1 describes tool 6 at its current level, and in other
						// rooms it describes tool 1, the same mapping draw uses for icons.
						n2 = n;
					} else {
						n2 = n+5;
					}

					this.tipText = EffectText.getDescription(n2, EffectText.getToolLevel(n2));
					z2 = true;
				}
			}

			if (!z2) {
				for (int n = 0; n < this.stageButtons.length; ++n) {
					if (Renderer.hitsButton(this.stageButtons[n], x, y)) {
						// Slot n maps to (n + 1) * 5, so the third slot gives 15; the GiftScreen
						// for that value takes the current room as its variant.
						this.tipText = EffectText.getGiftPackText((n + 1) * 5);
						new GiftScreen((n + 1) * 5).variant = GameState.roomId;
					}
				}
			}
		}
	}

	/**
	 * Clears the flag before quitGame, so the timeout fires only once. Until then, each time the
	 * seconds left equal countdown it rings and lowers countdown.
	 */
	@Override
	public final void tick() {

		int waitSecs = 20 - (LogUtil.currentSeconds() - startTime);

		if (countingDown) {
			if (waitSecs < 0) {
				countingDown = false;
				Renderer.logDebug("timeout");
				GameScreen.getInstance().quitGame();
			} else if (waitSecs == countdown) {
				countdown -= 1;
				DebugLog.play("ring");
			}
		}
	}

	/**
	 * The back key leaves the game directly, the same as pressing the back button.
	 */
	@Override
	public final void onBack() {
		GameScreen.getInstance().quitGame();
	}
}
