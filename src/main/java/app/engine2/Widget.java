/*
 * Base for drawable controls. It holds position and size (left, top, width2, height2), colours,
 * border settings and an optional listener, and subclasses implement draw. drawAt sets the
 * position and then draws, which is how the scroll panels place their entries.
 */
package app.engine2;

import app.engine3.Renderer;
import app.platform.graphics.Canvas2;

public abstract class Widget {

	boolean			bordered;
	int				borderColor = 0x00ff00;
	protected int	left, top, width2, height2;
	int				alignment;
	public boolean	active;
	int[]			frames;
	protected boolean	enabled		= true;
	int				backgroundColor, highlightColor;
	int				borderWidth	= 1;
	public int		uid;
	public int tag;
	/**
	 * Setting backgroundColor to UNSET makes drawBackground skip the fill.
	 */
	public static int UNSET=-99999;
	
	private WidgetListener	listener;

	public Widget() {
		backgroundColor = 0xffffff;
		highlightColor = 0xffce4b;
	}
	
	public final void setListener(WidgetListener widgetListener) {
		listener = widgetListener;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public abstract void draw();

	public final void setWidth(int width) {
		width2 = width;
	}

	public final void setPosition(int x, int y) {
		left = x;
		top = y;
	}

	public final void setX(int x) {
		left = x;
	}

	public final void drawAt(int x, int y) {
		setPosition(x, y);
		draw();
	}

	public final void setY(int y) {
		top = y;
	}

	public final void setAlignment(int align) {
		alignment = align;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final int getWidth() {
		return width2;
	}
	public int getHeight() {
		return height2;
	}

	public final int getX() {
		return left;
	}

	public final int getY() {
		return top;
	}

	/**
	 * A disabled widget draws nothing. When frames is set it is drawn as a gradient inset by
	 * borderWidth if bordered; otherwise the widget gets a solid fill. The border is borderWidth
	 * nested rects, rect i at (left+i-1, top+i-1) with width width2-2i+1, e.g. width 100 and
	 * border 2 give 101 and 99.
	 */
	protected final void drawBackground() {
		if (enabled) {
			if (frames != null) {
				if (bordered) {
					Renderer.drawGradient(left, top, width2, frames, borderWidth);
				} else {
					Renderer.drawGradient(left, top, width2, frames, 0);
				}
			} else if (backgroundColor!=UNSET){
				Canvas2.setColor(backgroundColor);
				Canvas2.fillRect(left, top, width2, height2);
			}
			if (bordered) {
				Canvas2.setColor(borderColor);
				for (int i = 0; i < borderWidth; i++) {
					Canvas2.drawRect(left + i - 1, top + i - 1, (width2 - i * 2 - 1) + 2, (height2 - i * 2 - 1) + 2);
				}
			}
		}
	}

	/**
	 * Returns whether a listener was present and called.
	 */
	public final boolean fireListener() {
		boolean fired;
		if (listener != null) {
			listener.onEvent(this);
			fired = true;
		} else {
			fired = false;
		}
		return fired;
	}

}
