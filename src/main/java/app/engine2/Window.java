/*
 * Modal dialog redrawn by render each frame: two translucent panels, an optional title bar, a
 * TextBlock body, a column of item buttons and two corner buttons. When a close countdown reaches
 * zero it fires closeTarget's listener once. onBack removes the window from StackManager when
 * closesOnBack is set.
 */
package app.engine2;

import app.engine3.Renderer;
import app.engine3.StackManager;
import app.platform.graphics.Canvas2;

public class Window {

	public static byte STATE_NORMAL = 1, STATE_ACTIVE = 2, STATE_CLOSED = 3;
	public static int OPTION_SINGLE = 1, OPTION_DOUBLE = 2;
	protected int state;
	public int width, height;
	protected int originX, originY;
	protected int spacing = 16;
	protected final int lineHeight = 14;
	public String title, url;
	public TextBlock body;
	TextButton[] items;
	TextButton leftButton, rightButton;
	public int titleColor = 0xff00ff, textColor = 0xffffff;
	public int extraInfo;
	public boolean closesOnBack = true;
	public byte renderMode = STATE_ACTIVE;
	private Widget closeTarget;
	private byte closeCountdown;
	int				contentWidth, contentHeight;

	/**
	 * The margin is 40 px for scenes up to 480 and 80 above, e.g. an 800-wide scene gives
	 * contentWidth 720.
	 */
	public Window() {
		if (Renderer.sceneWidth <= 480) {
			contentWidth = Renderer.sceneWidth - 40;
		} else {
			contentWidth = Renderer.sceneWidth - 80;
		}
		if (Renderer.sceneHeight <= 480) {
			contentHeight = Renderer.sceneHeight - 40;
		} else {
			contentHeight = Renderer.sceneHeight - 80;
		}
	}

	/**
	 * The width is fixed at 500 and the height is half of contentHeight. The window is centred on
	 * screenWidth horizontally but on sceneHeight vertically, e.g. screenWidth 800 gives originX
	 * 150.
	 */
	public void render() {

		height = contentHeight / 2;
		width = 500;
		originX = (Renderer.screenWidth - width) / 2;
		originY = (Renderer.sceneHeight - height) / 2;
		int maxHeight = height, maxWidth = width;
		int x = originY;
		int rootX = originX;
		// These locals shadow the originY and contentHeight fields; the local originY holds the
		// same value the field was just given.
		int originY = x, y = x + 10, contentHeight = maxHeight;
		Canvas2.setColor(0x022a32);
		Canvas2.fillTranslucentRect(rootX, originY, maxWidth, contentHeight, 0.6f);
		Canvas2.setColor(0xf7ebd1);
		Canvas2.fillTranslucentRect(rootX + 10, y, maxWidth - 20, contentHeight - 20, 0.5f);

		if (title != null) {
			Canvas2.setTextSize(28);
			Canvas2.setColor(textColor);
			Canvas2.fillRect(originX + 10, originY, width - 20, Canvas2.fontHeight + 8);
			Canvas2.setColor(0xf0220f);
			// 999 is passed as the x coordinate for the title text
			Canvas2.drawText(title, 999, originY + 4);
			y = originY + Canvas2.fontHeight + 8;
		} else {
			y = originY + 14 + 10;
		}

		if (body != null) {
			// Centres the body vertically, e.g. height 200, body 60 and fontHeight 20 give an
			// offset of 60.
			body.setPosition(originX, originY + (height - body.height2 - Canvas2.fontHeight) / 2);
			body.draw();
			y = y + body.height2 + spacing;
		}

		// Null slots are skipped. Each button is forced to contentWidth, and y advances by its
		// height plus 4, which is fresh because TextButton sizes itself in draw.
		if (items != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i] == null)
					continue;
				items[i].setPosition(originX + 30, y);
				items[i].fixedWidth = contentWidth;
				items[i].draw();
				y = y + items[i].height2 + 4;
			}
		}
		// The corner buttons are placed using the size from their previous draw, so on the first
		// frame their width and height are still 0.
		if (rightButton != null) {
			rightButton.setPosition(originX + 10, originY + height - rightButton.getHeight());
			rightButton.draw();
		}
		if (leftButton != null) {
			leftButton.setPosition(originX + width - leftButton.getWidth(), originY + height - leftButton.getHeight());
			leftButton.draw();
		}
		// This content height is overwritten at the start of the next render, so only callers
		// between frames see it.
		height = y - originY - 2;
		// The countdown drops by one per frame. At 0 it fires the target once and then parks at -1
		// so it cannot fire again.
		if (closeCountdown > 0)
			--closeCountdown;
		if (closeCountdown == 0 && closeTarget != null) {
			closeTarget.fireListener();
			closeCountdown = -1;
		}
	}

	public void onDrag(int y) {
	}

	public void onTouchDown(int x, int y) {
	}

	/**
	 * The body wraps to contentWidth minus 32, drawn in black with alignment 4.
	 */
	public void setTitleAndContent(String text, String content) {
		title = text;
		state = STATE_NORMAL;
		if (content != null) {
			body = new TextBlock(content, contentWidth - spacing * 2);
			body.color = 0x0;
			body.alignment = 4;
		}
	}

	public void onBack()
	{
		if (closesOnBack)
			StackManager.remove(this);
	}

	public void onTouchUp(int x, int y) {
	}

}
