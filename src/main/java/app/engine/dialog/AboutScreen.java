/*
 * Shows a dialog made of two images loaded from the "about/" folder and text read from an asset
 * file, wrapped to fit the second image. The screen pushes itself onto the window stack as soon as
 * it is built. render draws the background, both images, the text and a close image. Releasing a
 * touch on the close image pops the screen and drops both image references.
 */
package app.engine.dialog;

import app.engine2.ImageWidget;
import app.engine2.TextBlock;
import app.engine2.Window;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.engine.Assets;
import com.ralrilia.core.GameConfig;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

public final class AboutScreen extends Window {
  private ImageWidget backButton;
  private Bitmap2[] images = new Bitmap2[2];

  public AboutScreen() {
    // Text wraps to the width of the second loaded image less 10, so Assets.loadBitmaps must fill both
    // slots before this line.
    Assets.loadBitmaps("about/", images);
    backButton = new ImageWidget(Assets.dialogClose);
    body = new TextBlock(AppUtil.readAssetText("about/about.txt"), images[1].bitmap.getWidth() - 10,
        GameConfig.aboutTextSize, (byte) 0);
    StackManager.push(this);
    this.closesOnBack = true;
  }

  @Override
  public final void render() {
    Canvas2.drawImage(Assets.dialogBg, 999, 999);
    Canvas2.drawImage(this.images[0], 999, 216);
    Canvas2.drawImage(this.images[1], 999, 280);
    // The text colour is set again on every frame, just before the text is drawn.
    this.body.color = 16777215;
    this.body.drawAt(64, 290);
    this.backButton.drawAt(390, 150);
  }

  @Override
  public final void onTouchUp(int x, int y) {
    if (Renderer.hitsButton(this.backButton, x, y)) {
      StackManager.pop();
      // The bitmaps are released only after the pop, so the screen holds no images once it leaves
      // the stack.
      this.images[0] = null;
      this.images[1] = null;
    }
    return;
  }
}
