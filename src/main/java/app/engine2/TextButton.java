/*
 * Text button that resizes itself on every draw. Its height is the border, the font height and 14
 * px; its width is the text width unless fixedWidth is set, and the text is centred in that box. A
 * disabled button draws nothing and keeps its last size.
 */
package app.engine2;

import app.platform.graphics.Canvas2;

/**
 * 显示有文字的按钮
 */
public final class TextButton extends Widget {
	String text;
	int fontSize;
	int fixedWidth;
	int textColor;

	@Override
	public final void draw() {
		if (!isEnabled()) {
			return;
		}
		height2=0;
		if(bordered)
		{
			height2+=borderWidth*2;
		}
		Canvas2.setTextSize(fontSize);
		height2 += Canvas2.fontHeight;
		height2 += 14;
		width2 = Canvas2.measureText(text);
		if (fixedWidth != 0) {
			width2 = fixedWidth;
		}

		drawBackground();
		Canvas2.setColor(textColor);
		Canvas2.drawText(text, left + (width2 - Canvas2.measureText(text)) / 2, top + (height2- Canvas2.fontHeight) / 2);

	}

}
