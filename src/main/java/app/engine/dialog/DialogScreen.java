/*
 * Generic two-button dialog. setContent builds the title and wrapped text, and setButtons gives
 * each button a tag and a listener. render centres the background on the screen and lays out the
 * title, the text and the buttons. A button with tag 0 is not drawn, and setButtons gives it no
 * listener. A touch down marks a button pressed, and a touch up over it fires its listener.
 */
package app.engine.dialog;

import app.engine2.TextBlock;
import app.engine2.WidgetListener;
import app.engine2.Window;
import app.engine3.Renderer;
import app.engine.Assets;
import app.game.ui.widget.SpriteToggle;
import app.platform.graphics.Canvas2;

public final class DialogScreen extends Window {
  public SpriteToggle okButton;
  public SpriteToggle cancelButton;

  public DialogScreen() {
    this.okButton = new SpriteToggle(Assets.dialogOk);
    // Non-zero default tags make both buttons show until setButtons changes them.
    this.okButton.tag = 1000;
    this.cancelButton = new SpriteToggle(Assets.dialogCancel);
    this.cancelButton.tag = 1001;
    this.closesOnBack = true;
  }

  @Override
  public final void render() {
    // The dialog is centred using screenWidth as the width and screenHeight as the height.
    this.originX = (Renderer.screenWidth - Assets.dialogBg.bitmap.getWidth()) / 2;
    this.originY = (Renderer.screenHeight - Assets.dialogBg.bitmap.getHeight()) / 2;
    Canvas2.drawImage(Assets.dialogBg, this.originX, this.originY);
    // width and height are taken from the background bitmap again on every frame.
    this.width = Assets.dialogBg.bitmap.getWidth();
    this.height = Assets.dialogBg.bitmap.getHeight();
    int textY = this.originY + 20;
    // For a 400 px tall background with spacing 20, the block is 320 px. A title takes another 60
    // px and moves the text start from 20 to 80 px below the top.
    int blockHeight = this.height - this.spacing * 2 - 80;
    if (this.title != null) {
      Canvas2.setTextSize(34);
      Canvas2.setColor(16777215);
      Canvas2.drawText(this.title, 999, 200);
      Canvas2.drawLine(this.originX + this.spacing, this.originY + 75, this.originX + this.spacing + (this.width - this.spacing * 2), this.originY + 75);
      textY += 60;
      blockHeight -= 60;
    }

    // The text is centred vertically in the block. body and spacing are set only in
    // setContent, so it must run before the first render.
    this.body.drawAt(this.originX + this.spacing, textY + (blockHeight - this.body.getHeight()) / 2);
    // With extraInfo 999, cancel is on the left and ok on the right; otherwise the order is
    // reversed. A left button shifts 100 px right when the other button is hidden. With
    // screenWidth 480 and an ok width of 120, for example, it goes from x 110 to 210.
    if (this.extraInfo == 999) {
      if (this.cancelButton.tag != 0) {
        SpriteToggle button = this.cancelButton;
        int baseX = Renderer.screenWidth / 2 - this.okButton.getWidth() - 10;
        int offset = this.okButton.tag == 0 ? 100 : 0;
        button.drawAt(baseX + offset, this.originY + this.height - this.cancelButton.getHeight() - 20);
      }

      if (this.okButton.tag != 0) {
        // The right-hand button always starts 10 px right of the screen centre.
        this.okButton.drawAt(Renderer.screenWidth / 2 + 10, this.originY + this.height - this.cancelButton.getHeight() - 20);
      }
    } else {
      if (this.okButton.tag != 0) {
        this.okButton.drawAt(Renderer.screenWidth / 2 - this.cancelButton.getWidth() - 10 + (this.cancelButton.tag != 0 ? 0 : 100), this.originY + this.height - this.okButton.getHeight() - 20);
      }

      if (this.cancelButton.tag != 0) {
        this.cancelButton.drawAt(Renderer.screenWidth / 2 + 10, this.originY + this.height - this.okButton.getHeight() - 20);
      }
    }

  }

  @Override
  public final void onTouchDown(int x, int y) {
    if (Renderer.hitsButton(this.cancelButton, x, y)) {
      this.cancelButton.active = true;
    } else if (Renderer.hitsButton(this.okButton, x, y)) {
      this.okButton.active = true;
    }

  }

  /**
   * The tag is always stored, so a zero tag also hides the button in render, but setListener runs
   * only for non-zero tags.
   */
  public final void setButtons(int okTag, int cancelTag, WidgetListener listener) {
    this.okButton.tag = okTag;
    this.cancelButton.tag = cancelTag;
    if (okTag != 0) {
      this.okButton.setListener(listener);
    }

    if (cancelTag != 0) {
      this.cancelButton.setListener(listener);
    }

  }

  @Override
  public final void setTitleAndContent(String title, String content) {
    // Uses a text size of 30.
    this.setContent(title, content, 30);
  }

  public final void setContent(String title, String content, int textSize) {
    this.title = title;
    this.spacing = 20;
    this.body = new TextBlock(content, Assets.dialogBg.bitmap.getWidth() - this.spacing * 2, textSize);
    // Single-line text gets alignment 4 and longer text gets 1; centerText forces 4 afterwards.
    if (this.body.getLineCount() == 1) {
      this.body.setAlignment(4);
    } else {
      this.body.setAlignment(1);
    }

    this.body.color = 16777215;
  }

  @Override
  public final void onTouchUp(int x, int y) {
    this.cancelButton.active = false;
    this.okButton.active = false;
    // ok is checked first, so only ok fires when a touch hits both.
    if (Renderer.hitsButton(this.okButton, x, y)) {
      this.okButton.fireListener();
    } else if (Renderer.hitsButton(this.cancelButton, x, y)) {
      this.cancelButton.fireListener();
    }

  }

  public final void centerText() {
    this.body.setAlignment(4);
  }
}
