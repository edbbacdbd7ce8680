/*
 * Wraps text to a maximum width with Renderer.wrapText and draws a range of lines starting at
 * firstLine, each line advanced by the text size plus padding.
 */
package app.engine2;

import app.engine3.Renderer;
import app.platform.graphics.Canvas2;

/**
 * 多行文本
 */
public final class TextBlock extends Widget {
	private String	lines[];
	public int		padding	= 3, color = Canvas2.defaultTextColor,fontSize;
	private int		visibleLines, firstLine;

	public TextBlock(String text, int maxWidth) {
		this(text, maxWidth, 20);
	}

	/**
	 * Null or empty text skips all setup, leaving lines unset and the size zero. The text size is
	 * set before wrapping and before reading Canvas2.fontHeight for the height.
	 */
	public TextBlock(String text, int maxWidth, int fontSize) {
		if (text != null && text.length() != 0) {
			this.fontSize = fontSize;
			backgroundColor=UNSET;
			Canvas2.setTextSize(this.fontSize);
			Renderer.logDebug("width:" + maxWidth + " fontsize:" + fontSize);
			lines = Renderer.wrapText(text, maxWidth, this.fontSize);
			Renderer.logDebug("strings:" + lines.length);
			height2 = lines.length * Canvas2.fontHeight;
			visibleLines = lines.length;
			width2 = maxWidth;
			
		}
	}

	/**
	 * Fixes the height at 500 and limits the visible lines to 500/(size+padding), e.g. size 20
	 * with padding 3 gives 21.
	 */
	public TextBlock(String text, int maxWidth, int fontSize, byte t) {
		this(text, maxWidth, fontSize);
		height2 = 500;
		Canvas2.setTextSize(fontSize);
		visibleLines = height2 / (Canvas2.getTextSize() + padding);
	}

	public final int getLineCount() {
		return lines.length;
	}

	@Override
	public final void draw() {
		// padding becomes 5 here, so getHeight grows after the first draw, e.g. 4 lines at size 20
		// give 92 before and 100 after. Window bodies use alignment 4, which puts their x at 999
		// like the window title.
		padding = 5;
		Canvas2.setTextSize(fontSize);
		drawBackground();
		Canvas2.setColor(color);
		if (alignment == 4) {
			left = 999;
		}
		Renderer.drawTextLines(lines, left, top, firstLine, firstLine + visibleLines, Canvas2.getTextSize() + padding);
	}

	@Override
	public final int getHeight() {
		return lines.length * (fontSize + padding);
	}
}
