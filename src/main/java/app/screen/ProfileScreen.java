/*
 * Profile editor where the player types a name in the shared InputPanel, picks male or female, and
 * chooses an icon from a horizontal scroll panel. Touch down and move drive the picker. Touch up
 * either ends a drag or handles a tap on OK, on one of the two sex buttons, or otherwise on the
 * text input. OK checks the name, then either returns to the match screen when nothing changed or
 * sends the new profile to the server and shows a waiting popup. Back leaves without saving.
 */
package app.screen;

import app.audio.InputPanel;
import app.engine.Assets;
import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.dialog.MessageToast;
import app.engine.dialog.WaitPopup;
import app.engine2.HorizontalScrollPanel;
import app.engine2.ImageWidget;
import app.engine2.Screen;
import app.engine3.Renderer;
import app.game.ui.widget.SelectableLabel;
import app.game.ui.widget.SpriteToggle;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.TcpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileScreen extends Screen {
    private SpriteToggle okButton;
    SelectableLabel maleButton;
    SelectableLabel femaleButton;
    private HorizontalScrollPanel iconPicker;
    private Bitmap2[] normalSprites;
    private Bitmap2[] loginSprites;

    public ProfileScreen() {
        screenId = START_SCREEN;
        okButton = new SpriteToggle(Assets.nameBoxImage);
        maleButton = new SelectableLabel("");
        femaleButton = new SelectableLabel("");
        // The sex buttons start from the stored value: 0 selects male, and anything else selects
        // female.
        if (GameState.getInstance().sex == 0) {
            maleButton.setSelected(true);
        } else {
            femaleButton.setSelected(true);
        }
        iconPicker = new HorizontalScrollPanel();
        iconPicker.setPosition(50, 280);
        iconPicker.setHighlightImage(AppUtil.loadImage("rege/4.png"));
        iconPicker.setNormalImage(Assets.iconPanelImage);
        for (int i = 0; i < Assets.icons.length; i++) {
            iconPicker.addEntry(new ImageWidget((Assets.icons[i]).get()));
        }
        // The picker gets one entry per icon and opens on the stored icon index.
        iconPicker.setFocusIndex(GameState.getInstance().icon);
        normalSprites = new Bitmap2[6];
        Assets.loadBitmaps("rege/", normalSprites);
        loginSprites = new Bitmap2[3];
        loginSprites[0] = AppUtil.loadImage("login/5.png");
        loginSprites[1] = AppUtil.loadImage("login/4.png");
        loginSprites[2] = AppUtil.loadImage("login/0.png");
        GameLoop.instance.addScreen(this);
        GameLoop.instance.switchScreen(screenId);
        InputPanel.getInstance().reset(5);
    }

    @Override
    public final void update() {
    }

    @Override
    public final void onPointerDown(int x, int y) {
        iconPicker.onTouchDown(x, y);
    }

    @Override
    public final void draw() {
        Canvas2.drawImage(Assets.background.get(), 0, 0);
        Canvas2.drawImage(Assets.roomHeadBg, 999, 40);
        Canvas2.drawImage(loginSprites[0], 20, 44);
        Canvas2.drawImage(normalSprites[0], 120, 60);
        Canvas2.drawImage(normalSprites[3], 999, 156);
        // The preview is drawn only when the picker has a focused entry (index 0 or more).
        if (iconPicker.getFocusIndex() >= 0) {
            Canvas2.drawImage((Assets.icons[iconPicker.getFocusIndex()]).get(), 300, 14);
        }
        maleButton.drawAt(80, 168);
        // The female button reuses the male button's y, so both sit on one row.
        femaleButton.drawAt(260, maleButton.getY());
        Canvas2.drawImage(normalSprites[1], 170, 174);
        Canvas2.drawImage(normalSprites[2], 344, 174);
        Canvas2.drawImage(Assets.boyImage.get(), 130, 170);
        Canvas2.drawImage(Assets.girlImage.get(), 310, 170);
        iconPicker.setDefaultSize();
        iconPicker.draw();
        iconPicker.entryGap = 14;
        Canvas2.restore();
        Canvas2.drawImage(loginSprites[2], 999, 530);
        Canvas2.drawImage(loginSprites[1], 30, 510);
        Canvas2.drawImage(normalSprites[5], 140, 540);
        okButton.drawAt((Renderer.screenWidth - okButton.getWidth()) / 2, 700);
        Canvas2.restore();
        InputPanel.getInstance();
        InputPanel.drawAll();
    }

    @Override
    public final void onPointerUp(int x, int y) {
        // A release that ends a drag is consumed by the picker and never counts as a tap on a
        // button.
        if (iconPicker.dragging) {
            iconPicker.onTouchUp();
        } else if (Renderer.hitsButton(okButton, x, y)) {
            String s = InputPanel.getInstance().getFirstText();
            if (s != null) {
                // The name is trimmed and stripped of newline characters before the checks; for
                // example, "a\nb" becomes "ab".
                String s1 = s.trim();
                StringBuffer buffer = new StringBuffer();
                for (int i2 = 0; i2 < s1.length(); i2++) {
                    char charAt = s1.charAt(i2);
                    if (charAt != '\n') {
                        buffer.append(charAt);
                    }
                }
                s = buffer.toString();
            }
            // The name needs a length of 2 to 8 characters and a drawn width no wider than twelve
            // 'a' characters. A name of 8 wide characters can therefore still be rejected.
            if (s == null || s.length() < 2 || s.length() > 8) {
                MessageToast.show("请输入2-8个字符");
            } else if (Canvas2.measureText(s) > Canvas2.measureText("aaaaaaaaaaaa")) {
                MessageToast.show("请输入字符过长");
            } else {
                int sex;
                if (femaleButton.isSelected()) {
                    sex = 1;
                } else {
                    sex = 0;
                }
                int icon = iconPicker.getFocusIndex();
                // When name, sex and icon all match the stored profile, no request is sent and the
                // screen is removed directly.
                if (s.equals(GameState.getInstance().name) && sex == GameState.getInstance().sex && icon == GameState.getInstance().icon) {
                    GameLoop.instance.removeScreen(screenId);
                    InputPanel.getInstance().hideAll(false);
                    GameLoop.instance.switchScreen(STATE_MATCH);
                } else {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("c", 1019);
                        object.put("name", s);
                        object.put("sex", sex);
                        object.put("icon", icon);
                        // Sex and icon are written to GameState before sending, but the name is
                        // not stored here.
                        GameState.getInstance().sex = (byte) sex;
                        GameState.getInstance().icon = icon;
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    TcpClient client = TcpClient.instance;
                    TcpClient.sendJson(object);
                    WaitPopup.showWaiting();
                }
            }
        } else if (Renderer.hitsButton(maleButton, x, y)) {
            maleButton.setSelected(true);
            femaleButton.setSelected(false);
        } else if (Renderer.hitsButton(femaleButton, x, y)) {
            maleButton.setSelected(false);
            femaleButton.setSelected(true);
        } else {
            // A tap that hits nothing else is passed to the input panel as a selection at that
            // point.
            InputPanel.selectAt(x, y);
        }
    }

    @Override
    public final void tick() {
    }

    @Override
    public final void onPointerMove(int x, int y) {
        // Only x is passed, since the picker scrolls horizontally.
        iconPicker.onDrag(x);
    }

    @Override
    public final void onExit() {
        GameLoop.instance.removeScreen(screenId);
    }

    @Override
    public final void onBack() {
        // Same exit as an unchanged OK: the screen is removed and the input fields hidden before
        // returning to the match screen.
        GameLoop.instance.removeScreen(screenId);
        InputPanel.getInstance().hideAll(false);
        GameLoop.instance.switchScreen(STATE_MATCH);
    }
}
