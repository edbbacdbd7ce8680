/*
 * A picker row for ChallengeBuyScreen, sized to the owner's images[0]. It draws the price and
 * count stored at its index, so the index must be within both the prices and the counts arrays.
 */
package app.engine.dialog;

import app.engine2.Widget;
import app.engine3.Renderer;
import app.engine.GameState;
import app.platform.graphics.Canvas2;

final class SlotItem extends Widget {
	final ChallengeBuyScreen owner;
	int index;

	public SlotItem(final ChallengeBuyScreen owner, int index) {
		this.owner = owner;
		this.index = index;
		super.width2 = owner.images[0].bitmap.getWidth();
		super.height2 = owner.images[0].bitmap.getHeight();
	}

	@Override
	public final void draw() {
		Canvas2.drawImage(this.owner.images[0], super.left, super.top);
		if (this.index > 5) {
			Canvas2.drawImage(this.owner.images[2], super.left + 20, super.top + 2);
		} else {
			Canvas2.drawImage(this.owner.images[1], super.left + 20, super.top + 2);
		}
		Renderer.drawNumber(this.owner.prices[this.index],
				super.left + (this.owner.prices[this.index] > 10000 ? 4 : 10), super.top + 48, 2);
		if(!GameState.dailyGoldTaken){
			Renderer.drawOutlinedText("x2", super.left + 96, super.top + 56, 16777215);
		}
		// Counts of 100 or more start at 170. The counts here are at most 20, so they are drawn at
		// 190.
		Renderer.drawNumber(this.owner.counts[this.index], super.left + (this.owner.counts[this.index] >= 100 ? 170 : 190),
				super.top + 25, 1);
	}
}
