/*
 * A gift-pack dialog. The type passed to the constructor sets the title, the amounts drawn and the
 * payment call the confirm button makes. The constructor pushes the dialog onto StackManager and
 * derives levelValue and levelPower through setLevel. The public variant field switches the tool
 * images and the payment arguments. Touch down highlights the confirm button, and touch up clears
 * the highlight before it hit-tests.
 */
package app.engine.dialog;

import app.engine.Assets;
import app.engine2.ImageWidget;
import app.engine2.Window;
import app.engine3.Renderer;
import app.game.ui.widget.SpriteToggle;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.net.pop.PayHelper;

public final class GiftScreen extends Window {

    private int giftType;
    private Bitmap2[] titleImages;
    private SpriteToggle confirmButton;
    private ImageWidget closeButton;
    private int level;
    private int levelValue;
    private int levelPower;
    public int variant;

    public GiftScreen(int type) {
        giftType = type;
        titleImages = new Bitmap2[2];
        app.engine.Assets.loadBitmaps("ready/t", titleImages);
        confirmButton = new SpriteToggle(Assets.dialogOk);
        closeButton = new ImageWidget(Assets.dialogClose);
        app.engine3.StackManager.push(this);
        // For type 2, level keeps its default of 0, so setLevel(0) makes every drawn amount 0.
        // Other types use the type as the level; for example, type 6 draws 6 of each tool and 600
        // gold.
        if(type == 2) {
            title = "今日2元特价礼包";
        }
        else {
            title = new StringBuilder().append(type).append("元礼包").toString();
            level = type;
        }

        this.setLevel(level);
    }

    @Override
    public final void render() {
        Canvas2.drawImage(Assets.dialogBg, 999, 999);
        Canvas2.drawImage(titleImages[1], 999, 314);
        Canvas2.drawImage(titleImages[0], 999, 210);
        Canvas2.setTextSize(38);
        Canvas2.setColor(0xFFFFFF);
        Canvas2.drawText(title, 999, 226);
        Canvas2.setTextSize(28);

        for(int i = 0; i < 4; ++i) {
            // Slot 3, and every slot when variant is non-zero, uses toolImages[i]; otherwise slots
            // 0 to 2 use toolImages[i + 5].
            if(i == 3 || this.variant != 0) {
                // Example: i = 3 wraps to column 0, row 1, so it draws at x = 70, y = 430.
                Canvas2.drawImage(Assets.toolImages[i].get(), 70 + i % 3 * 110, 330 + i / 3 * 100);
            }
            else {
                Canvas2.drawImage(Assets.toolImages[i + 5].get(), 70 + i % 3 * 110, 330 + i / 3 * 100);
            }

            Canvas2.drawText("x", 130 + i % 3 * 110, 346 + i / 3 * 100);
            Renderer.drawScaledNumber(this.levelValue, 148 + i % 3 * 110, 351 + i / 3 * 100, 2, 0.8f);
        }
        Canvas2.drawImage(Assets.roomGold, 198, 440);
        Canvas2.drawText("x", 245, 446);
        Renderer.drawScaledNumber(this.levelPower, 264, 451, 2, 0.8f);
        closeButton.drawAt(390, 140);

        confirmButton.drawAt((Renderer.surfaceWidth - confirmButton.getWidth()) / 2, 526);
    }

    @Override
    public final void onTouchDown(int x, int y) {
        if(Renderer.hitsButton(confirmButton, x, y)) {
            confirmButton.active = true;
        }
    }

    /**
     * levelValue equals the level and levelPower is a hundred times the level; render reads both.
     */
    public final void setLevel(int value) {
        level = value;
        levelValue = level;
        levelPower = level * 100;
    }

    @Override
    public final void onTouchUp(int x, int y) {
        // Cleared on every release, so the button never stays highlighted after a drag off it.
        confirmButton.active = false;
        if(Renderer.hitsButton(closeButton, x, y)) {
            app.engine3.StackManager.pop();
        }
        else if(Renderer.hitsButton(confirmButton, x, y)) {
            // Type 2 uses SMS payment with a product key chosen by variant. Other types call
            // payByTypeAndAmount with the gift type and 7 for variant 0, or 2 otherwise.
            if(giftType == 2) {
                if(this.variant == 0) {
                    PayHelper.startSmsPayment("tools20", giftType, 8);
                }
                else {
                    PayHelper.startSmsPayment("tools19", giftType, 6);
                }
            }
            else if(this.variant == 0) {
                PayHelper.payByTypeAndAmount(giftType, 7);
            }
            else {
                PayHelper.payByTypeAndAmount(giftType, 2);
            }

            // This instance is removed after any of the payment calls above has been made.
            app.engine3.StackManager.remove(this);
        }
    }
}
