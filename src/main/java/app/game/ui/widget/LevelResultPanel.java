/*
 * Draws one row on a room bar image chosen by unlocked, with an icon, a boy or girl image chosen
 * by sex, a header, a score line that depends on mode, a marker chosen by medal, an optional
 * roomVs image, and a name from MatchScreen's listNames. The size comes from roomBarFrames[1].
 */
package app.game.ui.widget;

import app.engine.Assets;
import app.engine2.Widget;
import app.engine3.Renderer;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import app.screen.MatchScreen;

public final class LevelResultPanel extends Widget {
	public String header = "null";
	public boolean unlocked, showCrown;
	public int bestScore, lossCount, userId, medal, icon, sex, mode;

	public LevelResultPanel() {
		height2 = Assets.roomBarFrames[1].bitmap.getHeight();
		width2 = Assets.roomBarFrames[1].bitmap.getWidth();
	}

	@Override
	public final void draw() {
		Canvas2.setColor(0x69b1);
		Bitmap2 bitmap = unlocked ? Assets.roomBarFrames[0] : Assets.roomBarFrames[1];
		Canvas2.drawImage(bitmap, left, top);
		Canvas2.drawImage(Assets.icons[icon].get(), left + 94, top + 40, 0.6f);
		if (sex == 0) {
			Canvas2.drawImage(Assets.boyImage.get(),left + 145, top + 4);
		} else {
			Canvas2.drawImage(Assets.girlImage.get(), left + 145, top + 4);
		}
		Canvas2.setTextSize(24);
		Canvas2.drawText(header,left + 194, top + 6);
		Canvas2.setTextSize(22);
		// The text is size 22 for mode 2 or a negative medal, and 18 otherwise. Mode 0 shows the
		// best score, mode 1 shows wins and losses, and mode 2 shows a level number.
		if (mode != 2 && medal >= 0) {
			Canvas2.setTextSize(18);
		}
		Canvas2.setColor(0xff0000);
		Canvas2.applyFontStyle();
		if (mode == 0) {
			Canvas2.drawText("最高分:" + bestScore, left + 132, top + 52 + 4);
		} else if (mode == 1) {
			Canvas2.drawText(String.valueOf(bestScore) + "胜" + lossCount + "负", left + 132, top + 52 + 4);
		} else if (mode == 2) {
			Canvas2.drawText("第" + bestScore + "关",left + 138, top + 52);
		}
		// -1 shows text, 0 to 2 draw roomFrames images, and anything else draws medal+1 as a
		// number, e.g. medal 5 shows 6 at 0.8 scale.
		if (medal == -1) {
			Canvas2.drawText("无",left + 10, top + 10);
		} else if (medal == 0) {
			Canvas2.drawImage(Assets.roomFrames[0],left + 2, top + 8);
		} else if (medal == 1) {
			Canvas2.drawImage(Assets.roomFrames[1],left + 2, top + 8);
		} else if (medal == 2) {
			Canvas2.drawImage(Assets.roomFrames[2],left + 2, top + 8);
		} else {
			Renderer.drawScaledNumber(medal + 1, left + 6, top + 6, 1, 0.8f);
		}

		if (mode == 0 && showCrown) {
			Canvas2.drawImage(Assets.roomVs.get(), left + 78, top + 64);
		}

		// The name is drawn only when listNames[mode] exists and medal is a valid index into it;
		// mode itself must index listNames.
		if (MatchScreen.getInstance().listNames[mode] != null && Renderer.isInRange(medal, 0, MatchScreen.getInstance().listNames[mode].length - 1)) {
			Canvas2.setTextSize(20);
			Canvas2.setColor(0xffa800);
			Canvas2.drawText(MatchScreen.getInstance().listNames[mode][medal],left + 265, top + 54);
		}
	}

}
