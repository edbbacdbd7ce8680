/*
 * Purchase dialog whose view is held in state2. States 0 and 1 list four tools and open a cost bar
 * that buys with in-game gold over TCP. States 2 and 3 list four packs, and state 4 is a scrolling
 * amount picker; all three of these hand the purchase to PayHelper. onTouchDown switches tabs and
 * views and marks buttons pressed. onTouchUp clears the pressed marks and then acts for the
 * current state, and render draws whichever state is set. The same four slot widgets serve every
 * state, and in states 0 and 1 their tag chooses the tool each row shows.
 */
package app.engine.dialog;

import app.engine2.ImageWidget;
import app.engine2.ScrollPanel;
import app.engine2.Window;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.engine.Assets;
import app.engine.EffectText;
import app.engine.GameState;
import app.game.ui.widget.SpriteToggle;
import com.ralrilia.core.TcpClient;
import com.ralrilia.net.pop.PayHelper;
import org.json.JSONException;
import org.json.JSONObject;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

public final class ChallengeBuyScreen extends Window {
	// 各个子界面状态
	private final int STATE_MAIN = 0;
	private final int STATE_PICK = 1;
	private final int STATE_TYPES = 2;
	private final int STATE_CONFIRM = 3;
	private final int STATE_PAY = 4;
	/**
	 * The current view, 0 to 4 as in the constants above; render and both touch handlers branch on
	 * it.
	 */
	private int state2;

	// tab按钮
	private SpriteToggle toolTab;
	private SpriteToggle giftTab;
	private SpriteToggle goldTab;

	// 槽位确认状态
	private boolean confirming;
	private int selectedSlot;
	private int unitCost;
	/**
	 * The quantity in the cost bar. It starts at 5 and moves in steps of 5, and the left arrow
	 * stops it at 5.
	 */
	private int count;

	// 加减按钮
	private ImageWidget leftArrow;
	private ImageWidget rightArrow;
	private Bitmap2 backIcon;

	// UI控件与资源
	private ScrollPanel picker;
	private ImageWidget toolButton;
	private ImageWidget closeButton;
	/**
	 * Package-visible so SlotItem can draw from it: slot 0 is the row background and the
	 * toolButton image, and slots 1 and 2 are row icons.
	 */
	Bitmap2[] images;
	private Bitmap2 panelBg;
	private ImageWidget[] slots;
	private Bitmap2 titleImage;
	private SpriteToggle confirmButton;
	private SpriteToggle cancelButton;
	/**
	 * These are parallel arrays indexed by picker row. counts[i] is the amount passed to
	 * payByAmount, and prices[i] is the number drawn on the left of the row. The picker gets one
	 * row per counts entry, so prices must be at least as long.
	 */
	int[] counts;
	int[] prices;

	public ChallengeBuyScreen() {
		this.closesOnBack = true;
		this.images = new Bitmap2[4];
		// Slot 0 must be filled here, before the picker rows are built, because each SlotItem
		// takes its size from images[0] in its constructor.
		Assets.loadBitmaps("buy/", this.images);
		this.toolButton = new ImageWidget(images[0]);
		this.closeButton = new ImageWidget(Assets.dialogClose); // 关闭子界面
		this.counts = new int[] { 1, 2, 5, 10, 15, 20 };
		this.prices = new int[] { 100, 200, 550, 1100, 1600, 2200 };
		this.picker = new ScrollPanel();
		this.picker.entryGap = 5;
		this.picker.setPosition(53, 230);
		for (int i = 0; i < this.counts.length; i++) {
			// Index i ties the row to counts[i] and prices[i].
			this.picker.addEntry(new SlotItem(this, i));
		}
		toolTab = new SpriteToggle(AppUtil.loadImage("buy/b_tool.png"));
		giftTab = new SpriteToggle(AppUtil.loadImage("buy/b_libao.png"));
		goldTab = new SpriteToggle(AppUtil.loadImage("buy/b_gold.png"));
		this.backIcon = AppUtil.loadImage("buy/back.png");
		this.leftArrow = new ImageWidget(AppUtil.loadImage("buy/left.png"));
		this.rightArrow = new ImageWidget(AppUtil.loadImage("buy/right.png"));
		this.titleImage = AppUtil.loadImage("buy/title.png");
		this.slots = new ImageWidget[4];
		for (int i = 0; i < this.slots.length; i++) {
			// All four slots share one background and differ only by tag and position.
			this.slots[i] = new ImageWidget(Assets.slotBgs[1]);
		}
		this.confirmButton = new SpriteToggle(Assets.dialogOk);
		this.cancelButton = new SpriteToggle(Assets.dialogCancel);
		this.toolTab.active = true;
		this.panelBg = AppUtil.loadImage("buy/cbg.png");
		StackManager.push(this);
		// Runs after slots is filled, because it writes their tags; it opens the screen in state
		// 0.
		this.resetSlots();
	}

	/**
	 * Back to the main state with tags 5, 6, 7 and 3 and no cost bar open. Tags index
	 * Assets.toolImages and GameState.toolLevels, so they must stay within both.
	 */
	private void resetSlots() {
		this.state2 = 0;
		this.confirming = false;
		this.slots[0].tag = 5;
		this.slots[1].tag = 6;
		this.slots[2].tag = 7;
		this.slots[3].tag = 3;
	}

	/**
	 * Draws the quantity and the total for the slot chosen in onTouchUp. For example, unitCost 30
	 * at count 5 gives 150, drawn unscaled at x 352, while count 40 gives 1200, drawn scaled at x
	 * 356.
	 */
	private void drawCostBar() {
		Canvas2.drawImage(this.backIcon, 999, 999);
		Canvas2.drawImage(Assets.toolImages[this.slots[this.selectedSlot].tag].get(), 68, 335);
		Canvas2.drawImage(Assets.roomGold, 388, 326, 0.8F);
		if (this.count > 99) {
			// In this branch count is above 99, so the offset is always -10 and x is 220.
			Renderer.drawScaledNumber(this.count, (this.count <= 9 ? 0 : -10) + 230, 357, 2, 0.8F);
		} else {
			// A count of 5 is drawn at x 230; from 10 to 99 it moves left to 220.
			Renderer.drawNumber(this.count, (this.count <= 9 ? 0 : -10) + 230, 354, 2);
		}
		int totalCost = this.unitCost * this.count;
		if (totalCost > 999) {
			Renderer.drawScaledNumber(totalCost, 356, 357, 2, 0.8F);
		} else {
			// x moves right as digits drop: three digits at 352, two at 365, one at 374.
			Renderer.drawNumber(totalCost, 99 < totalCost ? 352 : (9 < totalCost ? 365 : 374), 354, 2);
		}
		this.leftArrow.drawAt(150, 340);
		this.rightArrow.drawAt(285, this.leftArrow.getY());
		this.confirmButton.drawAt(55, 410);
		this.cancelButton.drawAt(250, 410);
	}

	/**
	 * Draws the state 3 pack list. Each row i shows its frame, tools 0 to 3 each with quantity
	 * (i+1)*5, gold (i+1)*500 and a price of (i+1)*5; row 2, for example, shows 15 of each tool,
	 * 1500 gold and price 15.
	 */
	private void drawChallengeList() {
		Canvas2.drawImage(this.panelBg, 48, 174);
		Canvas2.setTextSize(28);
		Canvas2.setColor(16777215);
		Renderer.drawDoubleText("1V1", 54, 172);
		Canvas2.setTextSize(18);
		Canvas2.drawText("/\u6311\u6218\u8d5b", 106, 199);
		Canvas2.setColor(16715776);
		Canvas2.setTextSize(16);

		for (int i = 0; i < this.slots.length; ++i) {
			// Rows are the slot height plus 5 px apart, starting at y 230.
			this.slots[i].drawAt(58, (this.slots[0].getHeight() + 5) * i + 230);
			Canvas2.drawImage(Assets.baobFrames[i].get(), 66, (this.slots[0].getHeight() + 5) * i + 230);
			int n;
			for (n = 0; n < 4; ++n) {
				Canvas2.drawImage(Assets.toolImages[n].get(), this.slots[i].getX() + 112 + 64 * n,
						this.slots[i].getY() + 20, 0.6F);
				Canvas2.drawText("X" + (i + 1) * 5, this.slots[i].getX() + 128 + 64 * n, this.slots[i].getY() + 14);
			}
			Canvas2.drawImage(Assets.roomGold, this.slots[i].getX() + 110, this.slots[i].getY() + 65, 0.8F);
			Canvas2.drawText("x" + (i + 1) * 500, this.slots[i].getX() + 130, this.slots[i].getY() + 56);
			n = (i + 1) * 5;
			// n runs from 5 to 20, so only the first row (n = 5) is shifted 14 px right, to x 339.
			Renderer.drawNumber(n, (n < 9 ? 14 : 0) + 325, this.slots[i].getY() + 50, 1);
			Canvas2.drawText("\u5143", 380, this.slots[i].getY() + 62);
		}
	}

	@Override
	public final void render() {
		// The frame, title, close button and tabs are drawn in every state.
		Canvas2.drawImage(Assets.dialogBg, 999, 999);
		Canvas2.drawImage(titleImage, 999, 150);
		closeButton.drawAt(390, 150);
		// The gift tab is centred on surfaceWidth. The tool tab sits 155 px to its left and the
		// gold tab at x 320, all on the same row.
		giftTab.drawAt((Renderer.surfaceWidth - giftTab.getWidth()) / 2, 630);
		toolTab.drawAt(giftTab.getX() - 155, giftTab.getY());
		goldTab.drawAt(320, giftTab.getY());
		Canvas2.restore();

		// State 0 redraws the panel and header inside the loop, once per row. Row content steps 96
		// px in y from originY, separate from the slot spacing used for drawAt.
		if (this.state2 == 0) {
			for (int i = 0; i < this.slots.length; ++i) {
				this.slots[i].drawAt(58, (this.slots[0].getHeight() + 5) * i + 230);
				this.originX = 50;
				this.originY = 230;
				Canvas2.drawImage(this.panelBg, 48, 174);
				Canvas2.setTextSize(28);
				Canvas2.setColor(16777215);
				Renderer.drawDoubleText("\u6311\u6218\u8d5b", 52, 174);
				Canvas2.setTextSize(18);
				Canvas2.drawText("/1V1", 122, 200);
				Canvas2.drawImage(Assets.toolImages[this.slots[i].tag].get(), this.originX + 12,
						this.originY + 10 + i * 96);
				Canvas2.restore();
				Canvas2.drawImage(Assets.roomGold, 320, this.originY + 24 + i * 96, 0.8F);
				// This is the same formula onTouchUp stores in unitCost, so the row price equals
				// the unit price in the cost bar.
				Renderer.drawNumber(EffectText.getPrice(this.slots[i].tag, EffectText.getToolLevel(this.slots[i].tag)),
						340, this.originY + 7 + i * 96, 2);
				Canvas2.setTextSize(26);
				Canvas2.setColor(1140907);
				Canvas2.drawText(EffectText.getName(this.slots[i].tag), 130, this.originY + 10 + i * 96);
				Canvas2.setTextSize(24);
				Canvas2.setColor(16746147);
				// In state 0 only the tag 3 row shows a level.
				if (this.slots[i].tag == 3) {
					Canvas2.drawImage(Assets.roomLv, 242, this.originY + i * 96 + 18);
					Renderer.drawNumber(GameState.toolLevels[this.slots[i].tag], this.originX + 220, this.originY + 8 + i * 96, 1);
				}
				Canvas2.drawText(EffectText.getDescription(this.slots[i].tag, GameState.toolLevels[this.slots[i].tag]),
						130, this.originY + i * 96 + 48);
			}
			if (this.confirming) {
				this.drawCostBar();
			}
		} else if (this.state2 == 1) {
			// State 1 shows tags 0 to 3, set in onTouchDown. Every row gets a level, and level and
			// description are read by row index i, which equals the tag in this view.
			for (int i = 0; i < this.slots.length; ++i) {
				this.slots[i].drawAt(58, (this.slots[0].getHeight() + 5) * i + 230);
				this.originX = 50;
				this.originY = 230;
				Canvas2.drawImage(this.panelBg, 48, 174);
				Canvas2.setTextSize(28);
				Canvas2.setColor(16777215);
				Renderer.drawDoubleText("1V1", 54, 172);
				Canvas2.setTextSize(18);
				Canvas2.drawText("/\u6311\u6218\u8d5b", 106, 199);
				Canvas2.drawImage(Assets.toolImages[this.slots[i].tag].get(), this.originX + 12,
						this.originY + 10 + i * 96);
				Canvas2.restore();
				Canvas2.drawImage(Assets.roomGold, 320, this.originY + 24 + i * 96, 0.8F);
				Renderer.drawNumber(EffectText.getPrice(this.slots[i].tag, EffectText.getToolLevel(this.slots[i].tag)),
						340, this.originY + 7 + i * 96, 2);
				Canvas2.setTextSize(26);
				Canvas2.setColor(1140907);
				Canvas2.drawText(EffectText.getName(this.slots[i].tag), 130, this.originY + 10 + i * 96);
				Canvas2.setTextSize(24);
				Canvas2.setColor(16746147);
				Canvas2.drawImage(Assets.roomLv, 242, this.originY + i * 96 + 18);
				Renderer.drawNumber(GameState.toolLevels[i], this.originX + 220, this.originY + 8 + i * 96, 1);
				Canvas2.drawText(EffectText.getDescription(i, GameState.toolLevels[i]), 130, this.originY + i * 96 + 48);
			}
			if (this.confirming) {
				this.drawCostBar();
			}
		} else if (this.state2 == 2) { // 礼包界面
			Canvas2.drawImage(this.panelBg, 48, 174);
			Canvas2.setTextSize(28);
			Canvas2.setColor(16777215);
			Renderer.drawDoubleText("\u6311\u6218\u8d5b", 52, 174);
			Canvas2.setTextSize(18);
			Canvas2.drawText("/1V1", 122, 200);
			Canvas2.setColor(16715776);
			Canvas2.setTextSize(16);

			int x;
			for (int i = 0; i < this.slots.length; ++i) {
				this.slots[i].drawAt(58, (this.slots[0].getHeight() + 5) * i + 230);
				Canvas2.drawImage(Assets.baoFrames[i].get(), 66, (this.slots[0].getHeight() + 5) * i + 240);
				for (x = 0; x < 4; ++x) {
					// Column 3 uses toolImages[3] and the others use x + 5, so the columns show 5,
					// 6, 7 and 3, the tags resetSlots gives state 0.
					if (x == 3) {
						Canvas2.drawImage(Assets.toolImages[x].get(), this.slots[i].getX() + 112 + 64 * x,
								this.slots[i].getY() + 20, 0.6F);
					} else {
						Canvas2.drawImage(Assets.toolImages[x + 5].get(), this.slots[i].getX() + 112 + 64 * x,
								this.slots[i].getY() + 20, 0.6F);
					}
					Canvas2.drawText("X" + (i + 1) * 5, this.slots[i].getX() + 128 + 64 * x, this.slots[i].getY() + 14);
				}
				Canvas2.drawImage(Assets.roomGold, this.slots[i].getX() + 110, this.slots[i].getY() + 65, 0.8F);
				Canvas2.drawText("x" + (i + 1) * 500, this.slots[i].getX() + 130, this.slots[i].getY() + 56);
				x = (i + 1) * 5;
				Renderer.drawNumber(x, (x < 9 ? 14 : 0) + 325, this.slots[i].getY() + 50, 1);
				Canvas2.drawText("\u5143", 380, this.slots[i].getY() + 62);
			}
		} else if (this.state2 == 3) {
			this.drawChallengeList();
		} else if (this.state2 == 4) {
			// 支付界面
			this.picker.setSize(400, 374);
			this.picker.draw();
		}
	}

	@Override
	public final void onDrag(int y) {
		// Drags always go to the picker, whatever the state.
		this.picker.onDrag(y);
	}

	@Override
	public final void onTouchDown(int x, int y) {
		if (Renderer.hitsButton(this.toolTab, x, y)) {
			this.toolTab.active = true;
			this.giftTab.active = false;
			this.goldTab.active = false;
			this.resetSlots();
		} else if (Renderer.hitsButton(this.giftTab, x, y)) {
			this.toolTab.active = false;
			this.giftTab.active = true;
			this.goldTab.active = false;
			this.state2 = 2;
		} else if (Renderer.hitsButton(this.goldTab, x, y)) {
			this.enterPicker();
		}

		if (this.state2 == 0) {
			if (this.confirming) {
				if (Renderer.hitsButton(this.confirmButton, x, y)) {
					this.confirmButton.active = true;
				} else if (Renderer.hitsButton(this.cancelButton, x, y)) {
					this.cancelButton.active = true;
				}
			} else if (Renderer.isPointInRect(48, 174, 128, 52, x, y)) {
				this.state2 = 1;
				this.slots[0].tag = 0;
				this.slots[1].tag = 1;
				this.slots[2].tag = 2;
				this.slots[3].tag = 3;
			}
		} else if (this.state2 == 1) {
			if (this.confirming) {
				if (Renderer.hitsButton(this.confirmButton, x, y)) {
					this.confirmButton.active = true;
				} else if (Renderer.hitsButton(this.cancelButton, x, y)) {
					this.cancelButton.active = true;
				}
			} else if (Renderer.isPointInRect(48, 174, 128, 52, x, y)) {
				this.resetSlots();
			}
		} else if (this.state2 == 2) {
			if (Renderer.isPointInRect(48, 174, 128, 52, x, y)) {
				this.state2 = 3;
			}
		} else if (this.state2 == 3) {
			if (Renderer.isPointInRect(48, 174, 128, 52, x, y)) {
				this.state2 = 2;
			}
		} else if (this.state2 == 4) {
			this.picker.onTouchDown(x, y);
		}
	}

	@Override
	public final void onTouchUp(int x, int y) {
		// Both pressed marks are cleared on every release, whichever branch runs.
		this.confirmButton.active = false;
		this.cancelButton.active = false;
		// This fixed 50 by 50 area closes the screen in every state and is checked before any
		// state handling.
		if (Renderer.isPointInRect(406, 160, 50, 50, x, y)) {
			StackManager.pop();
		} else if (this.state2 != 0 && this.state2 != 1) {
			if (this.state2 == 2) {
				for (int i = 0; i < this.slots.length; ++i) {
					if (Renderer.hitsButton(this.slots[i], x, y)) {
						// Row i asks for (i+1)*5 with type 7, so the third row asks for 15.
						PayHelper.payByTypeAndAmount((i + 1) * 5, 7);
						return;
					}
				}
			} else if (this.state2 == 3) {
				for (int i = 0; i < this.slots.length; ++i) {
					if (Renderer.hitsButton(this.slots[i], x, y)) {
						// Same amounts as the gift view, but with type 2.
						PayHelper.payByTypeAndAmount((i + 1) * 5, 2);
						return;
					}
				}
			} else if (this.state2 == 4) {
				// The picker handles the release only if it marked itself dragging. Its selected
				// row, or -1 for none, maps through counts to the amount: row 2, for example, pays
				// 5.
				if (this.picker.dragging) {
					this.picker.onTouchUp(x, y);
					int selected = this.picker.getSelectedIndex();
					if (selected != -1) {
						PayHelper.payByAmount(this.counts[selected]);
					}
				}
			}
		} else {
			// With no cost bar open, a tapped slot opens one at count 5 and caches its unit price.
			// The price is not read again while the bar stays open.
			if (!this.confirming) {
				for (int i = 0; i < this.slots.length; ++i) {
					if (Renderer.hitsButton(this.slots[i], x, y)) {
						this.confirming = true;
						this.selectedSlot = i;
						this.count = 5;
						this.unitCost = EffectText.getPrice(this.slots[i].tag,
								EffectText.getToolLevel(this.slots[i].tag));
						return;
					}
				}
			} else if (Renderer.hitsButton(this.confirmButton, x, y)) {
				// The total is unitCost times count; unit 30 at count 10, for example, sends cost
				// 300.
				int cost = this.unitCost * this.count;
				// If the gold held is below the total, no packet is sent and payDefault runs
				// instead. confirming stays true in both branches, so the bar stays open.
				if (GameState.getInstance().gold < cost) {
					PayHelper.payDefault();
				} else {
					JSONObject packet = new JSONObject();
					try {
						packet.put("c", 10000);
						packet.put("d", 24);
						// The type is the tag of the chosen slot, so it depends on whether state 0
						// or state 1 was showing.
						packet.put("type", this.slots[this.selectedSlot].tag);
						packet.put("num", this.count);
						packet.put("cost", cost);
						Renderer.logDebug(packet.toString());
						TcpClient.sendJson(packet);
						return;
					} catch (JSONException e) {
						// A JSONException ends the handler without sending anything.
						return;
					}
				}
			} else if (Renderer.hitsButton(this.cancelButton, x, y)) {
				this.confirming = false;
			} else if (Renderer.hitsButton(this.leftArrow, x, y)) {
				// The left arrow steps down by 5 and clamps at 5, so 5 - 5 = 0 becomes 5 again.
				this.count -= 5;
				if (this.count < 5) {
					this.count = 5;
				}
			} else if (Renderer.hitsButton(this.rightArrow, x, y)) {
				this.count += 5;
				return;
			}
		}
	}

	/**
	 * Selects the gold tab and state 4; onTouchDown calls it for the gold tab. confirming is left
	 * as it is, since it is read only in states 0 and 1.
	 */
	public final void enterPicker() {
		this.toolTab.active = false;
		this.giftTab.active = false;
		this.goldTab.active = true;
		this.state2 = 4;
	}
}
