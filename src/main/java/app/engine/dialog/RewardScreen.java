/*
 * A five-day reward ladder drawn on the same 3-column grid as the face picker, where each cell
 * shows a day label, a threshold from thresholds and, if claimed, a mark. claimedCount is public
 * and decides how many leading cells get the mark. This dialog is added with StackManager.prepend
 * rather than push. The claim button only starts the default payment.
 */
package app.engine.dialog;

import app.engine.Assets;
import app.engine2.ImageWidget;
import app.engine2.Window;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.game.ui.widget.SpriteToggle;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.net.pop.PayHelper;

public final class RewardScreen extends Window {

    private ImageWidget closeButton;

    private Bitmap2[] rewardImages;
    public int claimedCount;
    private int[] thresholds;
    private SpriteToggle claimButton;

    public RewardScreen() {
        closesOnBack = true;
        rewardImages = new Bitmap2[6];
        Assets.loadBitmaps("reward/", rewardImages);
        closeButton = new ImageWidget(Assets.dialogClose);
        // Image 5 becomes the claim button; render draws images 0 to 4 as the title, the tag, the
        // cell frame, the claimed mark and the icon above each threshold.
        claimButton = new SpriteToggle(rewardImages[5]);
        thresholds = new int[] {20, 40, 70, 100, 150};
        StackManager.prepend(this);
    }

    @Override
    public final void render() {
        Canvas2.drawImage(Assets.dialogBg, 999, 999);
        Canvas2.drawImage(rewardImages[0], 999, 150);
        Canvas2.setColor(16777215);
        Canvas2.setTextSize(24);

        for(int i = 0; i < thresholds.length; ++i) {
            int x = 70 + i % 3 * 120;
            int y = 226 + i / 3 * 160;
            Canvas2.drawImage(rewardImages[2], x, y);
            // The label for cell 4 gets a plus sign, so it reads as the fifth day and beyond.
            StringBuffer label = new StringBuffer("第" + (i + 1));
            if(i == 4) {
                label.append("+");
            }

            Canvas2.drawText(label.append("天").toString(), x + 12, y + 3);
            Canvas2.drawImage(rewardImages[1], x, rewardImages[2].bitmap.getHeight() + y + 4);
            Canvas2.drawImage(rewardImages[4], x + 18, y + 60);
            Renderer.drawNumber(thresholds[i], x + 20, y + 100, 2);
            // Example: claimedCount = 2 gives lastClaimed = 1, so cells 0 and 1 get the claimed
            // mark; claimedCount = 0 marks none.
            int lastClaimed = claimedCount - 1;
            if(i <= lastClaimed) {
                Canvas2.drawImage(rewardImages[3], x, y + 70);
            }
        }

        this.closeButton.drawAt(400, 140);
        this.claimButton.drawAt(140, 536);
    }

    @Override
    public final void onTouchDown(int x, int y) {
        if(Renderer.hitsButton(claimButton, x, y)) {
            claimButton.active = true;
        }
    }

    @Override
    public final void onTouchUp(int x, int y) {
        // Cleared on every release, before hit-testing.
        claimButton.active = false;
        if(Renderer.hitsButton(closeButton, x, y)) {
            StackManager.pop();
        } else if(Renderer.hitsButton(claimButton, x, y)) {
            PayHelper.payDefault();
        }
    }
}
