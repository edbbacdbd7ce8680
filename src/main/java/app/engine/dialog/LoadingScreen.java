/*
 * A splash window that plays a three-frame animation over fixed images. Back does not close it;
 * onBack starts the game through GameView instead. WaitPopup extends it to reuse loadImages and
 * frameCounter.
 */
package app.engine.dialog;

import app.engine2.Window;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.GameView;

public class LoadingScreen extends Window {

    Bitmap2[] loadImages; // len = 5
    int frameCounter;

    public LoadingScreen() {
        super();
        this.loadImages = new Bitmap2[5];
        for(int i = 0; i < this.loadImages.length; ++i) {
            this.loadImages[i] = AppUtil.loadImage("load/" + i + ".png");
        }

        this.closesOnBack = false;
    }

    @Override
    public void render() {
        Canvas2.drawImage(this.loadImages[4], 999, 510);
        // frameCounter advances once per render, cycling frames 0, 1 and 2, while images 3 and 4
        // stay static.
        Canvas2.drawImage(this.loadImages[(this.frameCounter++) % 3], 999, 504);
        Canvas2.drawImage(this.loadImages[3], 999, 640);
    }

    @Override
    public final void onBack() {
        // The back key starts the game. The visuals are in render().
        GameView.instance.startGame();
    }
}
