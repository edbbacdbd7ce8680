/*
 * A modal grid of six face cells, pushed onto the StackManager stack as soon as it is constructed.
 * render places each cell by its index: column i % 3 and row i / 3 give a grid with a 120-pixel
 * column step and a 160-pixel row step, starting at (70, 226). onTouchUp hit-tests the same
 * formula, so the two must change together. A tap on the close button or on any cell pops the
 * screen; a cell tap then either starts a payment or sends a face request to the server and shows
 * the face locally.
 */
package app.engine.dialog;

import app.audio.DebugLog;
import app.engine.Assets;
import app.engine.GameState;
import app.engine2.ImageWidget;
import app.engine2.Window;
import app.engine3.Renderer;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import app.screen.GameScreen;
import com.ralrilia.core.TcpClient;
import com.ralrilia.net.pop.PayHelper;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacePickScreen extends Window {

    private ImageWidget closeButton;

    private Bitmap2 titleImage;
    private String[] faceNames;
    private Bitmap2[] faceIcons;
    private Bitmap2 frameImage;
    private Bitmap2 tagImage;

    public FacePickScreen() {
        closesOnBack = true;
        closeButton = new ImageWidget(Assets.dialogClose);
        titleImage = AppUtil.loadImage("face/title.png");
        frameImage = AppUtil.loadImage("reward/2.png");
        tagImage = AppUtil.loadImage("reward/1.png");
        // Six names, each paired by index with a bitmap in faceIcons; index 5 gets its own branch
        // in onTouchUp.
        faceNames = new String[] {"得意", "骑马舞", "伤心", "生气", "抓狂", "大礼包"};
        faceIcons = new Bitmap2[6];
        // loadBitmaps fills the array from the face/ prefix, and render reads the bitmap height of
        // every entry.
        app.engine.Assets.loadBitmaps("face/", faceIcons);
        app.engine3.StackManager.push(this);
    }

    @Override
    public final void render() {
        Canvas2.drawImage(app.engine.Assets.dialogBg, 999, 999);
        Canvas2.drawImage(titleImage, 999, 150);

        Canvas2.setColor(0xffffff);
        Canvas2.setTextSize(24);

        for(int i = 0; i < faceNames.length; i++) {
            // Example: i = 4 gives column 1 and row 1, so x = 190 and y = 386.
            int x = 70 + (i % 3) * 120;
            int y = 226 + (i / 3) * 160;

            Canvas2.drawImage(frameImage, x, y);
            int textX = x;
            String name = faceNames[i];
            int shortNameOffset = 10;
            // two-character names are shifted right to look centred
            int offset = name.length() == 2 ? shortNameOffset : 0;
            Canvas2.drawText(faceNames[i], textX + 12 + offset, y + 3);
            Canvas2.drawImage(tagImage, x, (y + frameImage.bitmap.getHeight() + 4));
            // The icon's bottom edge lands at y + 134, whatever the icon's height.
            Canvas2.drawImage(faceIcons[i], x, (y - faceIcons[i].bitmap.getHeight() + 134));
        }

        closeButton.drawAt(390, 150);
    }

    @Override
    public final void onTouchUp(int x, int y) {
        if(Renderer.hitsButton(closeButton, x, y)) {
            app.engine3.StackManager.pop();
        }
        else {
            int i = 0;
            for(; i < faceNames.length; ++i) {
                // Same cell origin as render, with a 90 by 136 hit rectangle. The loop does not
                // stop after a hit, but the cells do not overlap (90 < 120 and 136 < 160), so at
                // most one matches.
                if(Renderer.isPointInRect(70 + (i % 3) * 120, 226 + (i / 3) * 160, 90, 136, x, y)) {
                    // The screen is popped before any branch below runs, so the grid closes
                    // whichever outcome follows.
                    app.engine3.StackManager.pop();
                    // Cell 5 always goes to payment. The other cells also go to payment unless
                    // toolCounts[4] is above zero.
                    if(i == 5) {
                        PayHelper.payTools16();
                    }
                    else if(GameState.toolCounts[4] <= 0) {
                        PayHelper.payTools16();
                    }
                    else {
                        try {
                            // Sends c = 10000, d = 22 and face = the cell index, then shows the
                            // face on GameScreen straight away without waiting for a reply.
                            JSONObject request = new JSONObject();
                            request.put("c", 10000);
                            request.put("d", 22);
                            request.put("type", 999);
                            request.put("face", i);
                            DebugLog.play("attack");
                            TcpClient.sendJson(request);
                            GameScreen.getInstance().showFace(i, false);
                        }
                        catch(JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
