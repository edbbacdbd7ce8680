/*
 * A settings panel with music and sound toggles plus help, about and buy buttons, pushed onto
 * StackManager by its constructor. render shows each toggle's state from GameConfig: when on, it
 * draws a highlight image with the ball on the left; when off, it draws the ball at x = 321.
 * onTouchUp checks the hit areas in a fixed order and acts only on the first match. The buy button
 * is drawn only outside the puzzle board screen, and tapping it sends a request only when
 * ClientState.status is 2 and the player's uid is positive.
 */
package app.engine.dialog;

import app.engine.Assets;
import app.engine.GameLoop;
import app.engine2.ImageWidget;
import app.engine2.Screen;
import app.engine2.Window;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.ClientState;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.TcpClient;
import com.ralrilia.net.pop.Main;

import org.json.JSONObject;

public final class SettingsScreen extends Window {

    private Bitmap2[] images;
    private ImageWidget closeButton;

    private ImageWidget helpButton;
    private ImageWidget aboutButton;
    private ImageWidget buyButton;

    public SettingsScreen() {
        closesOnBack = true;
        images = new Bitmap2[10];
        // Ten images, set0 to set9; indices 6, 7 and 9 become the help, about and buy buttons.
        for (int i = 0; i < images.length; ++i) {
            images[i] = AppUtil.loadImage("set/set" + i + ".png");
        }
        closeButton = new ImageWidget(Assets.dialogClose);
        StackManager.push(this);

        helpButton = new ImageWidget(images[6]);
        aboutButton = new ImageWidget(images[7]);
        buyButton = new ImageWidget(images[9]);
    }

    @Override
    public final void render() {
        Canvas2.drawImage(Assets.dialogBg, 999, 999);
        Canvas2.drawImage(images[8], 999, 140);
        closeButton.drawAt(390, 150);
        Canvas2.drawImage(images[5], 999, 226);
        Canvas2.drawImage(images[2], 54, 237);
        Canvas2.drawImage(images[0], 130, 256);
        Canvas2.drawImage(images[5], 999, 322);
        Canvas2.drawImage(images[3], 54, 333);
        Canvas2.drawImage(images[1], 130, 352);

        // The help button is centred against Renderer.screenWidth. The about button reuses its x,
        // so the two stay in one column.
        helpButton.drawAt((Renderer.screenWidth - helpButton.getWidth()) / 2, 420);
        aboutButton.drawAt(helpButton.getX(), 510);
        if(GameLoop.instance.getCurrentScreen() != Screen.STATE_PUZZLE_BOARD) {
            buyButton.drawAt(350, 516);
        }

        if(GameConfig.musicEnabled) {
            Canvas2.drawImage(images[4], 264, 250);
            Canvas2.drawImage(Assets.ball, 256, 248);
        }
        else {
            Canvas2.drawImage(Assets.ball, 321, 248);
        }

        if(GameConfig.soundEnabled) {
            Canvas2.drawImage(images[4], 264, 348);
            Canvas2.drawImage(Assets.ball, 255, 346);
        }
        else {
            Canvas2.drawImage(Assets.ball, 321, 346);
        }
    }

    @Override
    public final void onTouchUp(int x, int y) {
        if(Renderer.hitsButton(helpButton, x, y)) {
            new HelpDialog();
        }
        else if(Renderer.isPointInRect(255, 244, 90, 60, x, y)) {
            GameConfig.musicEnabled = !GameConfig.musicEnabled;
            if(GameConfig.musicEnabled) {
                // Music playback follows the flag at once, whereas the sound branch below only
                // flips the flag.
                Main.instance.playMusic();
            }
            else {
                Main.instance.pauseMusic();
            }
        }
        else if(Renderer.isPointInRect(255, 340, 90, 60, x, y)) {
            GameConfig.soundEnabled = !GameConfig.soundEnabled;
        }
        else if(Renderer.hitsButton(closeButton, x, y)) {
            app.engine3.StackManager.pop();
        }
        else if(Renderer.hitsButton(aboutButton, x, y)) {
            new AboutScreen();
        }
        else if(Renderer.hitsButton(buyButton, x, y) && ClientState.status == 2 && app.engine.GameState.getInstance().uid > 0) {
            try {
                JSONObject request = new JSONObject();
                request.put("c", 1001);
                request.put("t", 1);
                // The wait popup appears only when sendRequest returns true; any exception is
                // printed and otherwise ignored.
                if(TcpClient.instance.sendRequest(request)) {
                    WaitPopup.show("请稍等");
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
