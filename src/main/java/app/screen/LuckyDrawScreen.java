/*
 * Runs a lucky-draw screen with twelve prize slots. A tap deducts coins locally and sends a draw
 * request, while a separate thread (run) animates random slots until the server's answer arrives
 * through handleResponse. The two threads share drawing, selectedCell, resultList and message.
 * startDraw resets them before starting the spin, handleResponse fills in the result or clears
 * drawing on failure, and run applies the reward, plays any extra results from a list, and finally
 * clears drawing so another draw can start. update builds the slots and images, and draw renders
 * them.
 */
package app.screen;

import app.engine.Assets;
import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.dialog.DialogScreen;
import app.engine.dialog.MessageToast;
import app.engine.dialog.WaitPopup;
import app.engine2.ImageWidget;
import app.engine2.Screen;
import app.engine2.Widget;
import app.engine2.WidgetListener;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.LogUtil;
import com.ralrilia.core.TcpClient;
import com.ralrilia.net.pop.PayHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LuckyDrawScreen extends Screen implements WidgetListener, Runnable
{
    private Bitmap2 background;
    /**
     * Thirteen images loaded from bet/. Indices 0–8 are slot images chosen by item type; 9–12 are
     * button art.
     */
    Bitmap2[] sprites;
    private ImageWidget closeButton;
    /**
     * The server's result index picks a slot here, and the slot's itemType decides the reward, so
     * several indices share one prize type.
     */
    private PrizeSlot[] cells;
    /**
     * Written by handleResponse and read by the spin thread, which keeps spinning while it is
     * null.
     */
    private volatile PrizeSlot selectedCell;
    /**
     * Non-null only for a multi-result answer (t == -2). Entry 0 becomes selectedCell and run
     * plays the rest.
     */
    private JSONArray resultList;
    /**
     * Set by startDraw and cleared on failure, timeout or completion. The spin thread exits early
     * when it sees it false.
     */
    private volatile boolean drawing;
    /**
     * Reward text drawn over the board; null hides it.
     */
    private String message;

    public LuckyDrawScreen()
    {
        // The waiting popup covers registering this screen and switching to it.
        WaitPopup.showWaiting();
        screenId = ACTION_20;
        GameLoop.instance.addScreen(this);
        GameLoop.instance.switchScreen(screenId);
        WaitPopup.hide();
    }

    /**
     * Ignored while a draw is in progress. The cost is taken from the local coin count before the
     * request is sent: type 1 costs 50, type 2 costs 450, and type 0 (the free-draw button)
     * costs nothing.
     */
    private void startDraw(int type)
    {
        if (!drawing)
        {
            drawing = true;
            if (type == 1)
                GameState.getInstance().gold -= 50;
            else if (type == 2)
                GameState.getInstance().gold -= 450;
            selectedCell = null;
            message = null;
            // The previous result must be cleared because the spin loop waits only while
            // selectedCell is null. A stale slot would end the next spin right after its 12 steps.
            resultList = null;
            // The spin thread starts before the request is sent, so the animation begins at once
            // and the answer may arrive at any point during it.
            new Thread(this).start();
            JSONObject object = new JSONObject();
            try
            {
                object.put("c", 10000);
                object.put("d", 32);
                object.put("t", type);
                TcpClient.instance.sendRequest(object);
            }
            catch (JSONException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private static void applyReward(LuckyDrawScreen screen, int itemType)
    {
        Renderer.logDebug("itemType:" + itemType);
        // Types 0–4 add coins from the table; for example, type 3 adds 100. Types 5–8 only produce
        // a message.
        if (Renderer.isInRange(itemType, 0, 4))
        {
            GameState state = GameState.getInstance();
            int coins = state.gold;
            state.gold = new int[] { 10, 30, 50, 100, 1000 }[itemType] + coins;
        }
        screen.message = "您获得" + rewardText(itemType);
    }

    private static String rewardText(int itemType)
    {
        String s = null;
        switch (itemType)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                // Coin prizes use the same 10/30/50/100/1000 table as applyReward, followed by the
                // coin word. Types above 8 return null.
                s = new StringBuilder(String.valueOf((new int[] { 10, 30, 50, 100, 1000 })[itemType])).append("金币").toString();
                break;
            case 5:
                s = "挑战赛5元礼包";
                break;
            case 6:
                s = "暴走道具";
                break;
            case 7:
                s = "时间道具";
                break;
            case 8:
                s = "炸弹道具";
                break;
            default:
                break;
        }
        return s;
    }

    @Override
    public final void update()
    {
        background = AppUtil.loadImage("bet/bg.png");
        closeButton = new ImageWidget(Assets.dialogClose);
        sprites = new Bitmap2[13];
        Assets.loadBitmaps("bet/", sprites);
        cells = new PrizeSlot[12];
        // The twelve slots form the outer ring of a 4×4 grid (x 118–364, y 169–376). They are
        // listed row by row rather than around the ring, and each gets an item type.
        cells[0] = new PrizeSlot(this, 5, 118, 169);
        cells[1] = new PrizeSlot(this, 1, 200, 169);
        cells[2] = new PrizeSlot(this, 3, 282, 169);
        cells[3] = new PrizeSlot(this, 6, 364, 169);
        cells[4] = new PrizeSlot(this, 2, 118, 238);
        cells[5] = new PrizeSlot(this, 4, 364, 238);
        cells[6] = new PrizeSlot(this, 0, 118, 307);
        cells[7] = new PrizeSlot(this, 0, 364, 307);
        cells[8] = new PrizeSlot(this, 8, 118, 376);
        cells[9] = new PrizeSlot(this, 1, 200, 376);
        cells[10] = new PrizeSlot(this, 0, 282, 376);
        cells[11] = new PrizeSlot(this, 7, 364, 376);
    }

    @Override
    public final void onPointerDown(int x, int y)
    {
        // The close button is checked first. While freeDraw is set there is a single free-draw button.
        // Otherwise there are two paid buttons, and too few coins opens payment instead of
        // drawing.
        if (Renderer.hitsButton(closeButton, x, y))
            onBack();
        else if (GameState.freeDraw)
        {
            if (Renderer.isPointInRect(290, 510, 110, 110, x, y))
                startDraw(0);
        }
        else if (Renderer.isPointInRect(220, 518, 76, 76, x, y))
        {
            if (GameState.getInstance().gold < 50)
                PayHelper.payDefault();
            else
                startDraw(1);
        }
        else if (Renderer.isPointInRect(330, 518, 76, 76, x, y))
            if (GameState.getInstance().gold < 450)
                PayHelper.payDefault();
            else
                startDraw(2);
    }

    @Override
    public final void onEvent(Widget widget)
    {
        // The reward dialog built in run gets this screen as its listener, so its button pops the
        // dialog off the stack.
        StackManager.pop();
    }

    public final void handleResponse(JSONObject object) throws JSONException
    {
        // t == -1 is a failure, -2 carries a list of slot indices, and any other value is the
        // winning slot index itself.
        int optInt = object.optInt("t");
        if (optInt == -1)
        {
            // Clearing drawing makes the spin thread return at its next check without giving a
            // reward.
            drawing = false;
            MessageToast.show(object.optString("msg", "抽奖失败"));
        }
        else if (optInt == -2)
        {
            resultList = object.getJSONArray("list");
            // The first list entry drives the normal end of the spin; run plays the rest from
            // index 1.
            selectedCell = cells[resultList.getInt(0)];
        }
        else
        {
            selectedCell = cells[optInt];
            Renderer.logDebug("抽中第" + optInt + "个,类型" + selectedCell.itemType);
        }
    }

    @Override
    public final void draw()
    {
        Canvas2.drawImage(background, 0, 0);
        Canvas2.drawImage(Assets.roomGold, 0, 16);
        Renderer.drawNumber(GameState.getInstance().gold, 45, 24, 2);
        // Idle slots are drawn first and animated ones after, so enlarged sprites lie over their
        // neighbours.
        PrizeSlot[] cellArray = cells;
        for (PrizeSlot slot : cellArray)
            if (slot.state == 0)
                slot.draw();
        cellArray = cells;
        for (PrizeSlot slot : cellArray)
            if (slot.state != 0)
                slot.draw();
        if (message != null)
        {
            String message = this.message;
            Canvas2.setColor(16777215);
            Canvas2.setTextSize(34);
            Renderer.drawShadowText(message, (Renderer.screenWidth - Canvas2.measureText(message)) / 2, 446, 2236962, 16777215);
        }
        // The free-draw layout shows one large button; otherwise two paid buttons are drawn at 0.8
        // scale.
        if (GameState.freeDraw)
        {
            Canvas2.drawImage(sprites[9], 300, 520);
            Canvas2.drawImage(sprites[10], 300, 620);
        }
        else
        {
            Canvas2.drawImage(sprites[9], 260, 556, 0.8F);
            Canvas2.drawImage(sprites[9], 370, 556, 0.8F);
            Canvas2.drawImage(sprites[12], 220, 616);
            Canvas2.drawImage(sprites[11], 330, 600);
        }
        // Places the button's right and bottom edges at Renderer.surfaceWidth and Renderer.screenHeight.
        closeButton.drawAt(Renderer.surfaceWidth - closeButton.getWidth(), Renderer.screenHeight - closeButton.getHeight());
    }

    @Override
    public final void tick()
    {
    }

    @Override
    public final void onExit()
    {
        GameLoop.instance.removeScreen(screenId);
    }

    @Override
    public final void onBack()
    {
        JSONObject object = new JSONObject();
        try
        {
            object.put("c", 1021);
            TcpClient client = TcpClient.instance;
            TcpClient.sendJson(object);
        }
        catch (JSONException ex)
        {
            ex.printStackTrace();
        }
        GameLoop.instance.switchScreen(previousScreen);
    }

    @Override
    public final void run()
    {
        // Extra results from resultList start at 1, since entry 0 already became selectedCell.
        int index = 1;
        // Start time for the 10-second timeout below.
        int currentSeconds = LogUtil.currentSeconds();
        // Spin random slots for at least 12 steps and until the server result has arrived
        for (int i = 0; i < 12 || selectedCell == null; i++)
        {
            try
            {
                // Each spin step lasts 200 ms, so the minimum of 12 steps takes about 2.4 seconds.
                Thread.sleep(200);
            }
            catch (InterruptedException ex)
            {
            }
            if (!drawing)
                return;
            
            int pick;
            do
            {
                // Picks a random slot that is not already pulsing (state 1).
                pick = (int) (Math.random() * 100) % cells.length;
            }
            while (cells[pick].state == 1);
            cells[pick].activate();
            // After more than 10 seconds without a result, the spin gives up with a toast and
            // allows the next draw.
            if (LogUtil.currentSeconds() - currentSeconds > 10)
            {
                MessageToast.show("超时,请检查网络");
                drawing = false;
                return;
            }
        }
        try
        {
            Thread.sleep(200);
        }
        catch (InterruptedException ex)
        {
        }
        // The winner pulses once more. After 400 ms it is held enlarged (state 2) while its reward
        // is applied.
        selectedCell.activate();
        try
        {
            Thread.sleep(400);
        }
        catch (InterruptedException ex)
        {
        }
        PrizeSlot slot = selectedCell;
        slot.state = 2;
        slot.frame = 0;
        applyReward(slot.owner, slot.itemType);
        if (slot.owner.resultList != null)
        {
            StringBuffer buffer = new StringBuffer(rewardText(slot.itemType)).append(" ");
            // Every 1400 ms the next listed slot replaces the previous highlight: all slots go
            // back to idle, the new one enters state 2, its reward is added, and its name is
            // appended. With a list of [3, 7, 0], slots 7 and 0 are played after slot 3.
            while (index < slot.owner.resultList.length())
                try
                {
                    try
                    {
                        Thread.sleep(1400);
                    }
                    catch (InterruptedException ex)
                    {
                    }
                    int pick = slot.owner.resultList.getInt(index);
                    for (PrizeSlot cell : slot.owner.cells)
                    {
                        cell.state = 0;
                        cell.frame = 0;
                    }
                    slot.owner.cells[pick].state = 2;
                    slot.owner.cells[pick].frame = 0;
                    applyReward(slot.owner, slot.owner.cells[pick].itemType);
                    buffer.append(rewardText(slot.owner.cells[pick].itemType)).append(" ");
                }
                catch (JSONException ex)
                {
                    ex.printStackTrace();
                }
                finally
                {
                    // index advances even when reading an entry fails, so the loop always ends.
                    index++;
                }
            // The collected reward names are shown in a dialog one second after the last
            // highlight.
            DialogScreen dialog = new DialogScreen();
            dialog.setContent("奖项清单", buffer.toString(), 34);
            dialog.setButtons(1000, 0, slot.owner);
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
            }
            StackManager.push(dialog);
        }
        // Clearing freeDraw makes the free draw one-time; clearing drawing allows the next draw.
        GameState.freeDraw = false;
        drawing = false;
    }
}
