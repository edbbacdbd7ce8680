/*
 * Shows the title screen and turns taps into navigation. The constructor registers the screen with
 * the game loop. update builds the widgets that draw and the pointer handlers use, so it must run
 * before either of them. A press only lights the start button, and the release decides the action.
 * A popup image that is showing absorbs the release before any button is tested.
 */
package app.screen;

import app.engine.Assets;
import app.engine.GameLoop;
import app.engine.dialog.MessageToast;
import app.engine.dialog.SettingsScreen;
import app.engine2.ImageWidget;
import app.engine2.Screen;
import app.engine3.Renderer;
import app.game.ui.widget.SpriteToggle;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.GameView;

public final class HomeScreen extends Screen
{
  ImageWidget settingsButton;
  Bitmap2 backgroundImage;
  ImageWidget logo;
  SpriteToggle startButton;
  Bitmap2 popupImage;

  public HomeScreen() {
    screenId = STATE_MATCH;
    GameLoop.instance.addScreen(this);
  }

  @Override
  public final void update() {
    // Each call reloads every image and builds new widgets that replace the earlier ones. draw
    // null-checks only backgroundImage, so the other widgets must already exist before the first
    // draw.
    this.backgroundImage = Assets.background.get();
    this.settingsButton = new ImageWidget(Assets.settingsButton);
    this.startButton = new SpriteToggle(Assets.startGameButton);
    this.logo = new ImageWidget(AppUtil.loadImage("main/2.png"));
  }

  @Override
  public final void onPointerDown(int x, int y) {
    if (Renderer.hitsButton(this.startButton, x, y)) {
      this.startButton.active = true;
    }
  }

  @Override
  public final void draw() {
    if (this.backgroundImage != null) {
      Canvas2.drawImage(this.backgroundImage, 0, 0);
    }
    Canvas2.drawImage(Assets.candypopImage.get(), 999, 42);
    // The settings button sits 6 pixels from the left edge and flush with the bottom, and the logo
    // below is flush with the bottom-right corner.
    this.settingsButton.drawAt(6, Renderer.surfaceHeight - this.settingsButton.getHeight());
    this.startButton.drawAt((Renderer.screenWidth - this.startButton.getWidth()) / 2, 600);
    Canvas2.restore();
    this.logo.drawAt(Renderer.surfaceWidth - this.logo.getWidth(), Renderer.surfaceHeight - this.logo.getHeight());
    Canvas2.setTextSize(18);
    Canvas2.setColor(0);
    Canvas2.drawText("版本:" + GameConfig.version + "." + GameConfig.code + ".2", 999,
      Renderer.screenHeight - Canvas2.fontHeight - 10);
    if (this.popupImage != null) {
      Canvas2.drawImage(this.popupImage, 999, 999);
    }
    Canvas2.restore();
    Canvas2.restore();
  }

  @Override
  public final void onPointerUp(int x, int y) {
    // The start button's pressed look is cleared on every release, whether or not it was hit. The
    // branches are exclusive, so a release that closes the popup never also triggers a button.
    this.startButton.active = false;
    if (this.popupImage != null) {
      this.popupImage = null;
      MessageToast.showing = false;
    }
    else if (Renderer.hitsButton(this.settingsButton, x, y)) {
      new SettingsScreen();
    }
    else if (Renderer.hitsButton(this.logo, x, y)) {
      GameConfig.openLink();
    }
    else if (Renderer.hitsButton(this.startButton, x, y)) {
      LoginScreen.getInstance();
      LoginScreen.getInstance().guestLogin();
    }
  }

  @Override
  public final void tick() {
  }

  @Override
  public final void onExit() {
    // Only the background reference is dropped, and the widgets stay until the next update.
    this.backgroundImage = null;
    GameLoop.instance.removeScreen(screenId);
  }

  @Override
  public final void onBack() {
    GameView.instance.onBackPressed();
  }
}
