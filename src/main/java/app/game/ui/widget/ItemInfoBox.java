/*
 * Info row: draws icon Assets.icons[spriteIndex] at 0.3 scale, with a yellow title and a white
 * subtitle beside it at size 20. The height is fixed at 54 and the width is left at 0.
 */
package app.game.ui.widget;

import app.engine.Assets;
import app.engine2.Widget;
import app.platform.graphics.Canvas2;

public final class ItemInfoBox extends Widget {
	public int spriteIndex;
	public String title, subtitle;

public ItemInfoBox() {
	height2 = 54;
}
	@Override
	public final void draw() {
		Canvas2
.drawImage(Assets.icons[spriteIndex].get(),left+20,top+20,0.3f);
		Canvas2.setTextSize(20);
		Canvas2.applyFontStyle();
		Canvas2.setColor(0xffff00);
		Canvas2.drawText(title,left+48, top);
		Canvas2.setColor(0xffffff);
		Canvas2.drawText(subtitle,left+50, top+24);	
	}	
	

}
