/*
 * A tool upgrade panel for four tools. Each tool is drawn as a row with its current level, next
 * price and effect text. Prices come from priceTable, indexed by tool and by current level minus
 * one, and onTouchUp allows upgrades only below level 3. Tapping the upgrade-all button starts a
 * payment unless every tool is already at level 3. Tapping a row either opens the default payment
 * when gold is short or sends an upgrade request to the server and shows the wait popup. The close
 * button pops the screen.
 */
package app.engine.dialog;

import app.engine.Assets;
import app.engine.EffectText;
import app.engine2.ImageWidget;
import app.engine2.Window;
import app.engine3.Renderer;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.net.pop.PayHelper;
import com.ralrilia.core.TcpClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeScreen extends Window {

    private ImageWidget closeButton;
    private ImageWidget upgradeAllButton;

    private int[][] priceTable;
    private ImageWidget[] upgradeButtons;
    private String[] skillNames;
    private Bitmap2 titleImage;

    public UpgradeScreen() {
        // One row per tool and one column per current level: a level 1 tool pays the first column
        // and a level 2 tool the second, with no entry for level 3.
        priceTable = new int[][] {
                {100, 300},
                {200, 400},
                {300, 500},
                {400, 600}
        };
        closesOnBack = true;
        closeButton = new ImageWidget(Assets.dialogClose);
        upgradeAllButton = new ImageWidget(AppUtil.loadImage("dialog/updateall.png"));

        skillNames = new String[] {"暂停攻击", "冰冻攻击", "石化攻击", "额外经验"};
        titleImage = AppUtil.loadImage("tools/title.png");

        upgradeButtons = new ImageWidget[4];
        for(int i = 0; i < upgradeButtons.length; ++i) {
            upgradeButtons[i] = new ImageWidget(Assets.slotBgs[1]);
        }

        app.engine3.StackManager.push(this);
    }

    @Override
    public final void render() {
        Canvas2.drawImage(Assets.dialogBg, 999, 999);
        Canvas2.drawImage(titleImage, 999, 150);
        closeButton.drawAt(390, 150);
        upgradeAllButton.drawAt((Renderer.screenWidth - upgradeAllButton.getWidth()) / 2, 646);

        for(int i = 0; i < upgradeButtons.length; ++i) {
            // The button row step is the first button's height plus 5, while the icons and text
            // use a fixed 96-pixel step.
            upgradeButtons[i].drawAt(58, (upgradeButtons[0].getHeight() + 5) * i + 230);
            Canvas2.drawImage(Assets.toolImages[i].get(), 62, 240 + i * 96);
            Canvas2.reset();
            Canvas2.drawImage(Assets.roomGold, 320, 254 + i * 96, 0.8f);
            // Draws the price of the next level, or 0 once getToolLevel(i) - 1 runs past the row;
            // for example, level 3 gives index 2, past both prices, so 0 is drawn.
            Renderer.drawNumber(EffectText.getToolLevel(i) - 1 < this.priceTable[i].length ? this.priceTable[i][EffectText.getToolLevel(i) - 1] : 0, 340, 237 + i * 96, 2);
            Canvas2.drawImage(Assets.roomLv, 242, 248 + i * 96);
            Canvas2.setTextSize(26);
            Canvas2.setColor(0x1168ab);
            Canvas2.drawText(skillNames[i], 130, 240 + i * 96);
            Canvas2.setTextSize(24);
            Canvas2.setColor(0xff86a3);
            // The level number comes from GameState.toolLevels, while the price above is looked up
            // through EffectText.getToolLevel.
            Renderer.drawNumber(app.engine.GameState.toolLevels[i], 270, 238 + i * 96, 1);
            Canvas2.drawText(EffectText.getDescription(i, app.engine.GameState.toolLevels[i]), 130, 278 + i * 96);
        }
    }

    @Override
    public final void onTouchDown(int x, int y) {
        int i = 0;
        while(i < this.upgradeButtons.length) {
            Renderer.hitsButton(this.upgradeButtons[i], x, x);
            ++i;
        }
    }

    @Override
    public final void onTouchUp(int x, int y) {
        int i = 0;
        // Close is checked first but handled by the pop after this block; every other path returns
        // before reaching it.
        if(!Renderer.hitsButton(this.closeButton, x, y)) {
            if(Renderer.hitsButton(this.upgradeAllButton, x, y)) {
                boolean allMaxed = true;
                int j = 0;
                // allMaxed stays true only if all four levels are 3 or more.
                while(j < 4) {
                    if(app.engine.GameState.toolLevels[j] < 3) {
                        allMaxed = false;
                    }

                    ++j;
                }

                if(!allMaxed) {
                    PayHelper.payTools7();
                }
                else {
                    MessageToast.show("都已最高级");
                }
            }
            else {
                while(i < this.upgradeButtons.length) {
                    // level 3 is the maximum
                    if(Renderer.hitsButton(this.upgradeButtons[i], x, y) && app.engine.GameState.toolLevels[i] < 3) {
                        // Example: tool 1 at level 2 costs priceTable[1][1] = 400; if the player
                        // has less gold than that, the default payment starts instead of a
                        // request.
                        if(app.engine.GameState.getInstance().gold < this.priceTable[i][app.engine.GameState.toolLevels[i] - 1]) {
                            PayHelper.payDefault();
                        }
                        else {
                            // Sends c = 10000, d = 25, t = the tool index and price = the price
                            // checked above; no level changes here.
                            JSONObject request = new JSONObject();
                            try {
                                request.put("c", 10000);
                                request.put("d", 25);
                                request.put("t", i);
                                request.put("price", this.priceTable[i][app.engine.GameState.toolLevels[i] - 1]);
                                if(TcpClient.instance.sendRequest(request)) {
                                    WaitPopup.show("请稍等");
                                }
                            }
                            catch(JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    ++i;
                }
            }

            return;
        }

        app.engine3.StackManager.pop();
    }
}
