/*
 * Shows a win or lose result and counts down to leaving it. update loads the images, builds the
 * buttons and, when outcome is 1, queues a level-up effect. draw renders either the weekly score
 * panel while weeklyIntro holds, or the level, experience and bonus panel with its buttons, and
 * then advances every queued Effect. tick measures the same 20 seconds from startTime, rings as
 * the remaining seconds reach ringTick, and calls onBack on timeout. Pointer releases either
 * dismiss the weekly panel or, once it is gone, switch to the match or score screen, change table,
 * or open the upgrade dialog.
 */
package app.screen;

import app.audio.DebugLog;
import app.engine.Assets;
import app.engine.GameLoop;
import app.engine.GameState;
import app.game.ui.widget.SpriteToggle;
import app.engine2.ImageWidget;
import app.engine2.Screen;
import app.engine.dialog.UpgradeScreen;
import app.engine3.Renderer;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.LogUtil;
import java.util.Vector;

public final class GameOverScreen extends Screen {
	/**
	 * Total that draw counts shownBonus up to, one step per frame; nothing is drawn for it unless
	 * it is above 0.
	 */
	public int bonus;
	public boolean levelUp;
	/**
	 * Score currently shown in the weekly panel; draw raises it towards targetScore by a tenth of
	 * scoreGain per frame.
	 */
	public int displayScore;
	public int targetScore;
	public int scoreGain;
	
	/**
	 * Remaining-seconds value at which tick rings next; lowering it after each ring keeps a second
	 * from ringing twice.
	 */
	int ringTick;
	boolean countingDown;
	/**
	 * Result given to the constructor: 1 selects the win image and the firework effect, and any
	 * other value selects the lose image.
	 */
	private int outcome;
	
	/**
	 * Fixed from GameState.roomId when the screen is built, so a later room change does not switch
	 * panels; a tap on the OK area clears it for good.
	 */
	private boolean weeklyIntro;
	private Bitmap2 scoreBgImage;
	private Bitmap2 changeImage;
	private Bitmap2 fireworkImage;
	private Bitmap2 againImage;
	private Bitmap2 winImage;
	private Bitmap2 loseImage;
	private Bitmap2 expImage;
	private Bitmap2 buyImage;
	Bitmap2 hintIcon;

	/**
	 * Horizontal stretch of the level digits: update sets it to 5 and draw eases it down to 1.
	 */
	private float digitWidthScale;
	/**
	 * Vertical stretch of the level digits: update sets it to 0.1 and draw eases it up to 1.
	 */
	private float digitScale;
	private ImageWidget exitButton;
	private SpriteToggle againButton;
	private SpriteToggle changeButton;
	private ImageWidget upgradeButton;
	
	/**
	 * Bonus value drawn this frame; update resets it to 0, so the count restarts each time the
	 * screen is loaded.
	 */
	private int shownBonus;

	/**
	 * Effect objects still running; each Effect constructor appends itself here and draw removes
	 * it when it expires.
	 */
	Vector effects = new Vector();
	/**
	 * Reference second for the 20-second countdown, read by both draw and tick.
	 */
	int startTime;

	public GameOverScreen(int result) {
		screenId = Screen.STATE_GAME_OVER;
		outcome = result;

		weeklyIntro = GameState.roomId == 0;
		GameLoop.instance.addScreen(this);
	}

	/**
	 * Creates every image and widget that draw and the pointer handlers use, so it has to run
	 * before them. The score background is loaded only in weekly mode, the only branch of draw
	 * that uses it.
	 */
	@Override
	public final void update() {
		changeImage = AppUtil.loadImage("over/change.png");
		againImage = AppUtil.loadImage("over/again.png");
		expImage = AppUtil.loadImage("over/exp.png");

		buyImage = AppUtil.loadImage("buy/2.png");
		
		winImage = AppUtil.loadImage("over/win.png");
		loseImage = AppUtil.loadImage("over/lose.png");
		
		upgradeButton = new ImageWidget(Assets.roomToolUpdate);
		againButton = new SpriteToggle(againImage);
		changeButton = new SpriteToggle(changeImage);
		exitButton = new ImageWidget(Assets.backButton);

		if (weeklyIntro) {
			scoreBgImage = AppUtil.loadImage("over/scorebg.png");
		}
		fireworkImage = AppUtil.loadImage("over/yanhuo.png");
		digitWidthScale = 5;
		digitScale = 0.1f;

		shownBonus = 0;

		if (outcome == 1) {
			new Effect(this, Effect.EFFECT_LEVEL_UP, 240, 350);// 烟花
		}
	}

	@Override
	public final void draw() {

		Canvas2.drawImage(Assets.background.get(), 0, 0);
		if (this.outcome == 1) {
			Canvas2.drawImage(this.winImage, 999, 73);
		} else {
			Canvas2.drawImage(this.loseImage, 999, 73);
		}
		// seconds left of the 20-second countdown
		int waitSecs = 20 - (LogUtil.currentSeconds() - startTime);
		if (waitSecs < 0) {
			waitSecs = 0;
		}
		// A two-digit value starts 10 pixels further left, so 15 is drawn from x 213 and 9 from x
		// 223.
		Renderer.drawNumber(waitSecs, 223 - (waitSecs > 9 ? 10 : 0), 20, 2);
		if (this.weeklyIntro) {
			Canvas2.drawImage(this.scoreBgImage, 999, 420);
			Canvas2.setTextSize(30);
			Renderer.drawOutlinedText("" + this.displayScore, 180, 450, 0xff00ff);

			// count the shown score up towards the target
			if (this.displayScore < this.targetScore) {
				// With a gain of 10 or less the tenth-per-frame step would be at most 1, so the
				// target is shown at once. Otherwise a gain of 250 adds 25 per frame, and the last
				// step is capped at targetScore.
				if (this.scoreGain <= 10) {
					this.displayScore = this.targetScore;
				} else {
					this.displayScore += this.scoreGain / 10;
					if (this.displayScore > this.targetScore) {
						this.displayScore = this.targetScore;
					}
				}
			}
			Renderer.drawShadowText("" + this.scoreGain, 220, 490, 0, 0xff00ff);
			if (hintIcon != null) {
				Canvas2.drawImage(hintIcon, 348, 390);
			}
			// Centres the hint text by subtracting its measured width from the screen width and
			// halving the result.
			Renderer.drawOutlinedText("提示：使用道具更能创造高分", (Renderer.screenWidth - Canvas2
					.measureText("提示：使用道具更能创造高分")) / 2, 580,
					0xffffff);

			// The OK image is only drawn here; taps on it are tested against the fixed rectangle
			// in onPointerUp.
			Canvas2.drawBitmapRegion(Assets.dialogOk, (Renderer.screenWidth - Assets.dialogOk.bitmap.getWidth())/2,
					640, 300, Assets.dialogOk.bitmap.getHeight()/2,0, 0);
			Canvas2.restore();
		} else {
			if (this.levelUp) {
				Canvas2.setTextSize(24);
				Canvas2.setColor(0x3F22EF);
				Renderer.drawDoubleText("您的等级提升至", 130, 430);
				Canvas2.drawImage(Assets.labelPanel, 300, 435);

				// Each decimal digit of the level picks its sprite from Assets.num1 by value.
				// Digits are spaced by that sprite's width times the current horizontal stretch,
				// starting at x 342, so they close up as the stretch eases to 1.
				int c = GameState.getInstance().level;
				String num = Integer.toString(c);
				Bitmap2[] ur = Assets.num1;
				for (int j = 0; j < num.length(); j++) {
					int n2 = Integer.parseInt("" + num.charAt(j));
					int n3 = (int) ((ur[n2].bitmap.getWidth() + 0) * digitWidthScale);
					Canvas2.drawImageStretched(ur[n2], n3 * j + 342, 444, digitWidthScale, digitScale);
				}
				// ease the digit scales towards 1
				digitWidthScale = (digitWidthScale * 3 + 2) / 5;
				// Starting from 5, the width stretch goes 3.4, 2.44, 1.86 and nears 1 from above.
				// Starting from 0.1, the height stretch goes 0.4, 0.6, 0.73 and nears 1 from
				// below.
				if (digitWidthScale < 1) {
					digitWidthScale = 1;
				}
				digitScale = (digitScale * 2 + 1) / 3;
				if (digitScale > 1) {
					digitScale = 1;
				}
			}

			Canvas2.drawImage(this.expImage, 150, 464);
			// The separator goes just after the exp figure, at the value drawNumber returns
			// offset by the start x.
			int n4 = Renderer.drawNumber(GameState.getInstance().exp, 210, 470, 2) + 210;
			// nextExp starts 20 pixels after the end of the exp figure, leaving room for the
			// separator glyph drawn between them.
			Canvas2.drawImage(Assets.num2[10], n4 + 2, 470);
			Renderer.drawNumber(GameState.getInstance().nextExp, n4 + 20, 470, 2);

			// shownBonus rises by one per drawn frame until it equals bonus, so a bonus of 30
			// finishes counting after 30 frames.
			if (this.bonus > 0) {
				Canvas2.drawImage(this.buyImage, 180, 530, 0.5f);

				Renderer.drawNumber(shownBonus, 210, 516, 2);

				if (shownBonus < this.bonus) {
					shownBonus++;
				}
			}

			exitButton.drawAt(Renderer.surfaceWidth - exitButton.getWidth(), Renderer.surfaceHeight - exitButton.getHeight());
			// In room 0 the upgrade button is moved past the right edge of the screen rather than
			// drawn.
			if(GameState.roomId == 0) {
				upgradeButton.setPosition(Renderer.screenWidth + 100, 0);
			}else {
				upgradeButton.drawAt(0, Renderer.surfaceHeight - upgradeButton.getHeight());
			}
			againButton.drawAt((Renderer.screenWidth - againButton.getWidth()) / 2, 630);
			// The change button reuses the again button's x, so it sits directly below it.
			changeButton.drawAt(againButton.getX(), 700);
		}
		
		// The loop indexes the list directly because handling an effect can append new effects,
		// which the same pass reaches since size is re-read, and can remove the current one, where
		// i-- keeps the next entry from being skipped. Any throwable is logged instead of leaving
		// draw.
		try {
			for (int i = 0; i < effects.size(); i++) {
				Effect et = (Effect) effects.get(i);
				if (et != null) {
					Canvas2.restore();
					switch (et.kind) {
					// The level-up effect draws nothing itself. At ages 0, 1, 3, 5 (twice), 6 and
					// 7 it spawns seven explosions offset from its own position, then removes
					// itself at age 11. From (240, 350), the age-0 explosion lands at (115, 330).
					case Effect.EFFECT_LEVEL_UP: {
						// spawn explosions around the origin on given frames
						int tx = et.posX;
						int ty = et.posY;
						switch (et.age) {
						case 0:
							new Effect(et.owner, Effect.EFFECT_EXPLODE, tx-=125, ty-=20);
							break;
						case 1:
							new Effect(et.owner, Effect.EFFECT_EXPLODE, tx+=125, ty-=55);
							break;
						case 3:
							new Effect(et.owner, Effect.EFFECT_EXPLODE, tx-=86, ty+=110);
							break;
						case 5:
							new Effect(et.owner, Effect.EFFECT_EXPLODE, tx - 36, ty - 90);
							new Effect(et.owner, Effect.EFFECT_EXPLODE, tx+=100, ty+=69);
							break;
						case 6:
							new Effect(et.owner, Effect.EFFECT_EXPLODE, tx-=54, ty+=65);
							break;
						case 7:
							new Effect(et.owner, Effect.EFFECT_EXPLODE, tx-=200, ty-=120);
							break;
						}
						if (et.age >= 11) {
							et.owner.effects.remove(et);
							i--;
						}
						break;
					}

					case Effect.EFFECT_EXPLODE:
						// Each explosion draws the firework sheet with an offset of age times 206
						// for ages 0 to 3, four frames in all, and is removed after the age-3
						// frame.
						Canvas2.drawBitmapFrame(et.owner.fireworkImage, et.posX, et.posY,et.age*206);
						if (et.age >= 3) {
							et.owner.effects.remove(et);
							i--;
						}
						break;

					}
					// The age advances for every effect handled in this pass, including one just
					// removed from the list.
					et.age++;
				}
			}
		} catch (Throwable th) {
			LogUtil.logException(th);
		}
	}

	@Override
	public final void tick() {

		// This matches draw's arithmetic: with startTime 100 and the clock at 105, 15 seconds
		// remain, and the value goes negative only after more than 20 seconds.
		int waitSecs = 20 - (LogUtil.currentSeconds() - startTime);

		// Times out only once, because countingDown is cleared before onBack. Each time the
		// seconds left equal ringTick, a ring is logged and ringTick drops by one.
		if (countingDown) {
			if (waitSecs < 0) {
				countingDown = false;
				Renderer.logDebug("overscreen timeout over");
				onBack();
			} else if (waitSecs == ringTick) {
				ringTick -= 1;
				DebugLog.play("ring");
			}
		}
	}

	/**
	 * Only marks the again or change toggle as pressed; the actions happen on release.
	 */
	@Override
	public final void onPointerDown(int x, int y) {
		if(Renderer.hitsButton(againButton, x, y)) {
			againButton.active = true;
		}else if(Renderer.hitsButton(changeButton, x, y)) {
			changeButton.active = true;
		}
	}
	
	/**
	 * While the weekly panel shows, only the rectangle given by 150, 650, 180 and 60 responds.
	 * Otherwise both toggles are released first, and then the first button hit in the order exit,
	 * again, change, upgrade decides the action.
	 */
	@Override
	public final void onPointerUp(int x, int y) {
		if (weeklyIntro) {
			if(Renderer.isPointInRect(150,650,180,60,x,y)) {
				weeklyIntro = false;
			}
		}else {
			againButton.active = false;
			changeButton.active = false;
			
			if(Renderer.hitsButton(exitButton, x, y)) {
				// Exit switches to the match screen and then leaves the game through GameScreen.
				GameLoop.instance.switchScreen(Screen.STATE_MATCH);
				GameScreen.getInstance().quitGame();
			}else if(Renderer.hitsButton(againButton, x, y)) {
				GameLoop.instance.switchScreen(Screen.STATE_SCORE);
				ScoreScreen.getInstance().startTimer();
			}else if(Renderer.hitsButton(changeButton, x, y)) {
				GameLoop.instance.switchScreen(Screen.STATE_SCORE);
				GameScreen.instance.changeTable();
			}else if(Renderer.hitsButton(upgradeButton, x, y)) {
				new UpgradeScreen();
			}
		}
	}

	/**
	 * Used by the timeout in tick as well as by the back key. It goes to the score screen and
	 * restarts that screen's countdown.
	 */
	@Override
	public final void onBack() {
		GameLoop.instance.switchScreen(Screen.STATE_SCORE);
		ScoreScreen.getInstance().startTimer();
	}

	/**
	 * Unregisters this screen's id from GameLoop.
	 */
	@Override
	public final void onExit() {
	GameLoop.instance.removeScreen(this.screenId);
	}

}
