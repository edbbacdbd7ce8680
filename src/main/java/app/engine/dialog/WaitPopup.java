/*
 * A static wait indicator built on LoadingScreen. show creates the single instance on first use
 * and afterwards only updates its title, while showing tracks visibility. hide resets the title
 * and clears showing but keeps the instance, so show must have run at least once before hide is
 * called.
 */
package app.engine.dialog;

import app.engine3.Renderer;
import app.platform.graphics.Canvas2;

public final class WaitPopup extends LoadingScreen {

    public static WaitPopup instance;
    public static boolean showing;

    private WaitPopup(String title) {
        super();
        instance = this;
        this.title = title;
    }

    public static void show(String text) {
        showing = true;
        if(instance == null) {
            new WaitPopup(text);
        }
        else {
            instance.title = text;
        }
    }

    public static void showWaiting() {
        WaitPopup.show("请稍等");
    }

    public static void hide() {
        instance.title = "请稍等";
        showing = false;
    }

    @Override
    public final void render() {
        Canvas2.drawImage(loadImages[4], 999, 360);
        // Shares frameCounter with LoadingScreen and cycles frames 0 to 2, drawn higher up than on
        // the loading screen.
        Canvas2.drawImage(loadImages[(frameCounter++) % 3], 999, 354);
        Canvas2.setTextSize(36);
        // The title is centred horizontally against Renderer.screenWidth.
        Renderer.drawOutlinedText(title, (Renderer.screenWidth - Canvas2.measureText(title)) / 2, 500, 0xffffff);
    }
}
