/*
 * A paged help viewer with five page bitmaps loaded from dialog/help and fixed tap areas for
 * close, previous and next. onTouchUp keeps pageIndex within 0 to 4, and render also reduces it
 * modulo the page count.
 */
package app.engine.dialog;

import app.engine2.Window;
import app.engine3.Renderer;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

public final class HelpDialog extends Window {

    private int pageIndex;
    private Bitmap2[] helpPages;

    public HelpDialog() {
        closesOnBack = true;
        helpPages = new Bitmap2[5];
        app.engine.Assets.loadBitmaps("dialog/help", helpPages);
        pageIndex = 0;
        app.engine3.StackManager.push(this);
    }

    @Override
    public final void render() {
        Canvas2.drawImage(helpPages[pageIndex % helpPages.length], 999, 999);
    }

    @Override
    public final void onTouchUp(int x, int y) {
        // Each hit area is 76 by 80. Close sits at the top right, and previous and next share the
        // row at y = 540.
        if(Renderer.isPointInRect(385, 160, 76, 80, x, y)) {
            app.engine3.StackManager.pop();
        }
        else if(Renderer.isPointInRect(65, 540, 76, 80, x, y)) {
            if(pageIndex > 0) {
                --pageIndex;
            }
        }
        else if(Renderer.isPointInRect(330, 540, 76, 80, x, y)) {
            if(pageIndex < helpPages.length - 1) {
                ++pageIndex;
            }
        }
    }
}
