/*
 * A single-line text field that is painted on the game canvas instead of being an Android view. It
 * holds its text, position, colour and a focus flag. draw paints it only while state is 0. Type 0
 * shows the text; any other type shows one asterisk per character. The text is set from outside,
 * for example when InputPanel copies the EditText contents in.
 */
package app.audio;

import app.engine2.Widget;
import app.platform.graphics.Canvas2;

import com.ralrilia.core.LogUtil;

public final class InputField extends Widget  {

  /**
   * 0 means enabled and drawn. setEnabled(false) sets it to 4, which draw skips.
   */
  int state;

  public boolean focused;

  private String text;

  int type;

  int color;

  public InputField(int type) {
    this.type = type;
    this.focused = false;
    this.text = "";
    this.color = 16777215;
  }
  
  public static void init() {

	}
  
  public final   int getState() {
    return this.state;
  }

  public final void setColor(int color) {
    this.color = color;
  }

  public final void setBounds(int left, int top, int width) {
    this.left = left;
    this.top = top;
    this.width2 = width;
    // The height is fixed at 28, whatever the font.
    this.height2 = 28;
  }

  public final void setText(String text) {
    this.text = text;
  }

  @Override
  public final void setEnabled(boolean enabled) {
    if(enabled) {
    	this.state = 0;
    } else {
      this.state = 4;
    }

  }

  @Override
  public final void draw() {
		if (this.state == 0) {
			Canvas2.setColor(this.color);
			int pos;

			// type 1 masks the text with asterisks
			if (this.type == 0) {
				Canvas2.drawText(this.text, this.left, this.top);
			} else {
				for (pos = 0; pos < this.text.length(); ++pos) {
					Canvas2.drawText("*", this.left + Canvas2.measureText("*") * pos, this.top);
				}
			}

			// blinking caret after the text
			if (this.focused && LogUtil.currentSeconds() % 2 == 1) {
				// The caret goes 3 pixels past the end of the text. For example, left 83 with text
				// 100 wide puts it at x 186.
				pos = this.left + Canvas2.measureText(this.text) + 3;

				// Masked fields measure the asterisks instead, so the caret follows what is
				// actually drawn.
				if (this.type == 1) {
					pos = this.left + Canvas2.measureText("*") * this.text.length()
							+ 3;
				}

				// The caret line runs from 2 below top to top plus the font height plus 2.
				Canvas2.drawLine(pos, this.top + 2, pos, this.top + Canvas2.fontHeight + 2);
			}

		}
	}

	public final String getText() {
		return this.text;
	}
}
