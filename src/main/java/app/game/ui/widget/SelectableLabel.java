/*
 * Checkbox-style label: draws the loginChecks[0] box, overlays loginChecks[1] shifted by (-16,-10)
 * when selected, then draws white text at size 22 to the right.
 */
package app.game.ui.widget;

import app.engine.Assets;
import app.engine2.Widget;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

public final class SelectableLabel extends Widget {
	String		text;
	private boolean		selected;


	public SelectableLabel(String text) {
		this.text = text;
	}

	public final boolean isSelected() {
		return selected;
	}

	@Override
	public final void draw() {
		Bitmap2 img = Assets.loginChecks[0].get();
		// The width is measured before setTextSize(22), so it uses whatever text size was current
		// before this draw.
		this.width2 = img.bitmap.getWidth() + Canvas2.measureText(text)+2;
		height2 = img.bitmap.getHeight();

		Canvas2.drawImage(img, left, top);
		if (selected) {
			Canvas2.drawImage(Assets.loginChecks[1].get(),left - 16, top - 10);
		}
		Canvas2.setColor(0xffffff);
		Canvas2.setTextSize(22);
		Canvas2.drawText(text, left + img.bitmap.getWidth() + 2, top+6);

	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

}
