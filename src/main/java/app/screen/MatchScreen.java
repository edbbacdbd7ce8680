/*
 * Runs the lobby and its ranking view, and battleMode switches between them. Server replies reach
 * the screen through handleServerMessage, which fills one of three scroll lists, through
 * handleChallengeMessage, which drives the challenge handshake, and through readNameLists.
 * getInstance keeps one shared object, so those calls land on the screen the game loop draws.
 * Pointer handlers send requests over the shared TCP client and open dialogs whose buttons call
 * back into onEvent. A TimeChecker started for an outgoing challenge calls onTimeout unless a
 * reply stops it first. selectedMode picks the list that input, drawing and scrolling use.
 */
package app.screen;

import app.audio.DebugLog;
import app.audio.InputPanel;
import app.engine.Assets;
import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.dialog.ChallengeBuyScreen;
import app.engine.dialog.DialogScreen;
import app.engine.dialog.MessageToast;
import app.engine.dialog.SettingsScreen;
import app.engine.dialog.UpgradeScreen;
import app.engine.dialog.WaitPopup;
import app.engine2.ImageWidget;
import app.engine2.Screen;
import app.engine2.ScrollPanel;
import app.engine2.Widget;
import app.engine2.WidgetListener;
import app.engine3.Callback;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.engine3.TimeChecker;
import app.game.ui.widget.LevelResultPanel;
import app.game.ui.widget.SpriteToggle;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.GameView;
import com.ralrilia.core.TcpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MatchScreen extends Screen implements WidgetListener, Callback
{
  /**
   * True shows the ranking tabs and lists, and false shows the lobby with rooms and player info. A
   * release on modeSwitch toggles it, and exitBattleMode clears it.
   */
  private boolean battleMode;
  /**
   * bobDirection and bobOffset keep the swing of the rotated lobby image from frame to frame.
   * Direction 0 decreases the offset, and any other value increases it.
   */
  private byte bobDirection;
  private byte bobOffset;
  ImageWidget buyButton;
  /**
   * day and hour come from the start message of the score or win ranking and are drawn above those
   * two lists.
   */
  private int day;
  private ImageWidget feedbackButton;
  private int hour;
  private static MatchScreen instance;
  private SpriteToggle[] tabButtons;
  private final int TAB_BATTLE = 1;
  private final int TAB_SCORE = 2;
  private final int TAB_WIN = 3;
  /**
   * Index into rankLists and tabButtons, from 0 to 2. Only sendMode writes it, and it starts at 0.
   */
  private byte selectedMode;
  ImageWidget settingsButton;
  private ImageWidget upgradeButton;
  private ImageWidget[] menuButtons;
  /**
   * Row for the local player, placed first in the score or win list when a start message arrives.
   */
  private LevelResultPanel selfEntry;
  private ScrollPanel[] rankLists;
  /**
   * readNameLists fills indexes 0 and 1, and index 2 stays null.
   */
  public String[][] listNames;
  private SpriteToggle startButton;
  private TimeChecker challengeTimer;
  /**
   * Time taken from an incoming challenge and sent back when the player accepts it.
   */
  private int challengeTime;
  private Bitmap2 roomImage;
  private SpriteToggle modeSwitch;

  private MatchScreen() {
    instance = this;
    screenId = STATE_MATCH;
    this.settingsButton = new ImageWidget(Assets.settingsButton);
    this.selfEntry = new LevelResultPanel();
    this.selfEntry.unlocked = true;
    this.selfEntry.medal = 0;
    this.selfEntry.bestScore = 0;
    // All three lists share one size and position, and draw shows only the selected one.
    this.rankLists = new ScrollPanel[3];
    for (int i = 0; i < this.rankLists.length; i++) {
      this.rankLists[i] = new ScrollPanel();
      this.rankLists[i].setSize(364, 370);
      this.rankLists[i].entryGap = 5;
      this.rankLists[i].setPosition(58, 218);
    }
    this.buyButton = new ImageWidget(Assets.roomShop);
    this.upgradeButton = new ImageWidget(Assets.roomToolUpdate);
    this.modeSwitch = new SpriteToggle(Assets.roomSort);
    this.startButton = new SpriteToggle(Assets.roomGoRoom);
    this.feedbackButton = new ImageWidget(Assets.roomTousu);
    this.menuButtons = new ImageWidget[3];
    for (int i = 0; i < this.menuButtons.length; i++) {
      this.menuButtons[i] = new ImageWidget(Assets.roomRes[i]);
    }
    this.tabButtons = new SpriteToggle[3];
    for (int i = 0; i < this.tabButtons.length; i++) {
      this.tabButtons[i] = new SpriteToggle(Assets.roomSortFrames[i].get());
    }
    this.listNames = new String[3][];
    GameLoop.instance.addScreen(this);
  }

  /**
   * selectedMode is set before the request is built, so it changes even if building the request
   * fails. The rows arrive later through handleServerMessage.
   */
  private void sendMode(int type) {
    JSONObject json = new JSONObject();
    this.selectedMode = (byte) type;
    try {
      json.put("c", 10000);
      json.put("d", 26);
      json.put("type", type);
      TcpClient.instance.sendJson(json);
    }
    catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * The constructor stores itself in instance and registers with the game loop, so only the first
   * call builds a screen and later calls return that same object.
   */
  public static MatchScreen getInstance() {
    if (instance == null) {
      new MatchScreen();
    }
    return instance;
  }

  @Override
  public final void update() {
  }

  @Override
  public final void onPointerDown(int x, int y) {
    int selectedIndex;
    // In battle mode a press only lights the start button. The lobby targets below are tested only
    // outside battle mode, and the first hit wins.
    if (this.battleMode) {
      if (Renderer.hitsButton(this.startButton, x, y)) {
        this.startButton.active = true;
      }
    }
    else {
      if (Renderer.hitsButton(this.modeSwitch, x, y)) {
        this.modeSwitch.active = true;
      }
      else if (Renderer.isPointInRect(368, 640, 90, 50, x, y)) {
        new LuckyDrawScreen();
      }
      else if (Renderer.isPointInRect(20, 640, 100, 50, x, y)) {
        if (!GameState.dailyGoldTaken) {
          new ChallengeBuyScreen().enterPicker();
        }
      }
      else if (Renderer.hitsButton(this.menuButtons[0], x, y)) {
        DebugLog.play("button");
        JSONObject json = new JSONObject();
        try {
          json.put("c", 10000);
          json.put("d", 3);
          json.put("rid", 0);
          // roomId is set before the request is sent, so it keeps the new value even when
          // sendRequest returns false and no wait popup appears. Room 1 below works the same way.
          GameState.roomId = 0;
          if (TcpClient.instance.sendRequest(json)) {
            WaitPopup.show("正在进入房间");
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
      else if (Renderer.hitsButton(this.menuButtons[1], x, y)) {
        DebugLog.play("button");
        JSONObject json = new JSONObject();
        try {
          json.put("c", 10000);
          json.put("d", 3);
          json.put("rid", 1);
          GameState.roomId = 1;
          if (TcpClient.instance.sendRequest(json)) {
            WaitPopup.showWaiting();
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
      else if (Renderer.isPointInRect(42, 20, 400, 120, x, y)) {
        new ProfileScreen();
        // The profile input is prefilled only when the stored name is not the string "0".
        if (!GameState.getInstance().name.equals("0")) {
          InputPanel.getInstance().firstWidget.setText(GameState.getInstance().name);
        }
      }
    }
    // Tabs and the bottom-row buttons are tested whatever battleMode is, and a tab hit requests
    // that list's rankings.
    if (Renderer.hitsButton(this.tabButtons[0], x, y)) {
      selectedIndex = 0;
      sendMode(selectedIndex);
    }
    else if (Renderer.hitsButton(this.tabButtons[1], x, y)) {
      selectedIndex = 1;
      sendMode(selectedIndex);
    }
    else if (Renderer.hitsButton(this.tabButtons[2], x, y)) {
      selectedIndex = 2;
      sendMode(selectedIndex);
    }
    else if (Renderer.hitsButton(this.feedbackButton, x, y)) {
      DialogScreen dialog = new DialogScreen();
      dialog.setContent("投诉建议", "欢迎小伙伴们向我们提出意见建议\n客服电话：4000000000\n客服QQ：4000000000\n客服邮箱：service@support.example",
        30);
      dialog.setButtons(1000, 0, this);
      StackManager.push(dialog);
    }
    else if (Renderer.hitsButton(this.buyButton, x, y)) {
      Renderer.logDebug("buy");
      new ChallengeBuyScreen();
    }
    else if (Renderer.hitsButton(this.upgradeButton, x, y)) {
      new UpgradeScreen();
    }
    else if (Renderer.hitsButton(this.settingsButton, x, y)) {
      DebugLog.play("button");
      new SettingsScreen();
    }
    // This starts a possible scroll. onPointerUp checks the list's dragging flag to decide
    // whether the release was a row tap.
    this.rankLists[this.selectedMode].onTouchDown(x, y);
  }

  /**
   * Tags come from setButtons. Tag 1 is the confirm button of the challenge dialog, and tags 2 and
   * 3 are accept and decline on an incoming challenge. uid carries the other player's uid. The
   * dialog is popped for every tag.
   */
  @Override
  public final void onEvent(Widget widget) {
    // Tags with no branch only pop the dialog. These include 1001 from the challenge dialog's
    // cancel button and 1000 and 0 from the feedback dialog.
    int tagID = widget.tag;
    JSONObject message;
    if (tagID == 1) {
      message = new JSONObject();
      try {
        message.put("c", 10000);
        message.put("d", 31);
        message.put("type", 0);
        message.put("uid", widget.uid);
        TcpClient.instance.reset();
        WaitPopup.showWaiting();
        AppUtil.showToast("等待对方回应");
        TcpClient.instance.sendJson(message);
        // This stops and replaces any earlier timer. A reply of type 1, 3 or 4 in
        // handleChallengeMessage stops it; otherwise onTimeout fires.
        if (this.challengeTimer != null) {
          this.challengeTimer.stop();
        }
        this.challengeTimer = new TimeChecker(12);
        this.challengeTimer.setListener(this);
        this.challengeTimer.start();
      }
      catch (JSONException e) {
        e.printStackTrace();
      }
    }
    else if (tagID == 2) {
      message = new JSONObject();
      try {
        message.put("c", 10000);
        message.put("d", 31);
        message.put("type", 3);
        // handleChallengeMessage stored challengeTime when this challenge came in.
        message.put("time", this.challengeTime);
        message.put("uid", widget.uid);
        TcpClient.instance.sendJson(message);

      }
      catch (JSONException e) {
        e.printStackTrace();
      }

    }
    else if (tagID == 3) {
      message = new JSONObject();
      try {
        message.put("c", 10000);
        message.put("d", 31);
        message.put("type", 4);
        message.put("uid", widget.uid);
        TcpClient.instance.sendJson(message);
      }
      catch (JSONException e) {
        e.printStackTrace();
      }

    }
    StackManager.pop();
  }

  /**
   * Type 0 is the score ranking, 1 the win/loss ranking and 2 a third list with no self row, and
   * the type is also the index into rankLists. A message with start 1 resets that list, and later
   * messages append their rows in the order given. Rows that arrive before a start message are
   * wiped by it.
   */
  public final void handleServerMessage(JSONObject json) throws JSONException {
    int type = json.getInt("type");
    JSONArray list;
    LevelResultPanel entry;

    if ((type == 0) || (type == 1)) {
      if (json.optInt("start", 0) == 1) {
        // The rank and the score or win/loss counts go into GameState as well as into selfEntry.
        GameState.getInstance().rank = json.getInt("index");
        this.selfEntry.medal = GameState.getInstance().rank;
        if (type == 0) {
          GameState.getInstance().score = json.getInt("score");
          this.selfEntry.bestScore = GameState.getInstance().score;
          this.selfEntry.showCrown = false;
        }
        else {
          GameState.getInstance().wins = json.getInt("win");
          GameState.getInstance().losses = json.getInt("lose");
          this.selfEntry.bestScore = GameState.getInstance().wins;
          this.selfEntry.lossCount = GameState.getInstance().losses;
        }
        this.selfEntry.mode = type;
        this.selfEntry.sex = GameState.getInstance().sex;
        this.selfEntry.icon = GameState.getInstance().icon;
        // After a start message selfEntry is always row 0, and onPointerUp acts only on selected
        // indexes above 0.
        this.rankLists[type].clear();
        this.rankLists[type].addEntry(this.selfEntry);
        // optInt gives 0 when day or hour is absent.
        this.day = json.optInt("day");
        this.hour = json.optInt("hour");
      }
      else {
        list = json.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
          JSONObject item = list.getJSONObject(i);
          entry = new LevelResultPanel();
          entry.mode = type;
          entry.medal = item.getInt("index");
          entry.header = item.getString("name");
          entry.icon = item.getInt("icon");
          if (type == 0) {
            entry.bestScore = item.getInt("score");
            entry.showCrown = (item.getInt("line") == 1);
            entry.userId = item.getInt("id");
            if (entry.userId == GameState.getInstance().uid) {
              entry.showCrown = false;
            }
          }
          else {
            // In win mode bestScore holds wins and lossCount holds losses, and neither id nor line
            // is read.
            entry.bestScore = item.getInt("win");
            entry.lossCount = item.getInt("lose");
          }
          entry.sex = item.getInt("sex");
          entry.icon = item.getInt("icon");
          this.rankLists[type].addEntry(entry);
        }
      }
    }
    else if (type == 2) {
      // For type 2 the start message only clears the list, and it reads no self row, day or hour.
      if ((json.optInt("start", 0)) == 1) {
        this.rankLists[2].clear();
      }
      else {
        list = json.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
          JSONObject item = list.getJSONObject(i);
          LevelResultPanel panel = new LevelResultPanel();
          panel.mode = 2;
          panel.medal = item.getInt("index");
          panel.header = item.getString("name");
          panel.icon = item.getInt("index");
          panel.bestScore = item.getInt("score");
          panel.sex = item.getInt("sex");
          panel.icon = item.getInt("icon");
          this.rankLists[2].addEntry(panel);
        }
      }
    }
  }

  @Override
  public final void draw() {
    int stateIndex;
    int xOffset;

    Canvas2.drawImage(Assets.background.get(), 0, 0);
    if (this.battleMode) {
      Canvas2.drawImage(Assets.overlayImage, 999, 162);
      SpriteToggle[] buttons = this.tabButtons;
      int count = buttons.length;
      // Each frame every tab is reset and only the selected one is lit, so the tab look follows
      // selectedMode rather than presses.
      for (int i = 0; i < count; i++) {
        SpriteToggle button = buttons[i];
        button.active = false;
      }
      this.tabButtons[this.selectedMode].active = true;
      for (int i = 0; i < this.tabButtons.length; i++) {
        this.tabButtons[i].drawAt(i * 146 + 30, 30);
      }
      Canvas2.restore();
      for (ScrollPanel p : this.rankLists) {
        p.setSize(364, 370);
      }
      if (this.selectedMode == 0 || this.selectedMode == 1) {
        Canvas2.drawImage(Assets.roomTFrames[0], 28, 139);
        Canvas2.drawImage(Assets.roomTFrames[1], 257, 170);
        Canvas2.drawImage(Assets.roomTFrames[2], 321, 170);
        Canvas2.drawImage(Assets.roomTFrames[3], 400, 170);
        // The day is drawn at x 290 and the hour at xOffset plus 10. That puts the hour at 349 for
        // two digits and at 363 for hours 0 to 9.
        Renderer.drawScaledNumber(this.day, 290, 167, 1, 0.9f);
        stateIndex = this.hour;
        xOffset = 339;
        // single-digit hours are shifted right
        if (this.hour < 10) {
          xOffset = 339 + 10 + 4;
        }
        Renderer.drawScaledNumber(stateIndex, xOffset + 10, 167, 1, 0.9f);
      }
      else {
        Canvas2.drawImage(Assets.roomTitles.get(), 28, 139);
      }
      // An empty selected list shows the loading text instead of rows. This happens right after
      // the clear on a mode toggle or after a type 2 start message.
      if ((this.rankLists[this.selectedMode].getEntries()).isEmpty()) {
        Canvas2.setTextSize(34);
        Canvas2.setColor(0xFFFFFF);
        Canvas2.drawText("数据载入中......", 999, 360);
      }
      else {
        this.rankLists[this.selectedMode].draw();
      }
      this.startButton.drawAt((Renderer.screenWidth - this.modeSwitch.getWidth()) / 2, 640);
    }
    else {
      Canvas2.drawImage(Assets.roomHeadBg, 999, 26);
      Canvas2.drawImage(Assets.icons[GameState.getInstance().icon].get(), 36, 10);
      Canvas2.drawImage(Assets.roomGold, 345, 46);
      Renderer.drawNumber(GameState.getInstance().gold, 374, 32, 1);
      Canvas2.drawImage(Assets.scoreLabel, 175, 92);
      Renderer.drawNumber(GameState.getInstance().energy, 220, 100, 2);
      Canvas2.restore();
      Canvas2.save();
      Canvas2.drawImage(Assets.roomLv, 388, 94);
      Canvas2.setTextSize(22);
      Canvas2.setColor(0x6566FC);
      Renderer.drawDoubleText(GameState.getInstance().name, 180, 30);
      Canvas2.setColor(0xff0000);
      Canvas2.setTextSize(16);
      Renderer.drawDoubleText("经验值：" + GameState.getInstance().exp + "/" + GameState.getInstance().nextExp, 180, 65);

      // Each lobby frame copies the current name and icon into selfEntry, so the self row shows
      // them once the rankings are drawn.
      this.selfEntry.header = GameState.getInstance().name;
      this.selfEntry.icon = GameState.getInstance().icon;
      this.menuButtons[0].drawAt((Renderer.screenWidth - this.menuButtons[0].getWidth()) / 2, 153);
      this.menuButtons[1].drawAt(this.menuButtons[0].getX() - 16, 301);
      this.menuButtons[2].drawAt((Renderer.screenWidth - this.menuButtons[0].getWidth()) / 2, 474);
      // swing the rotated image back and forth between -15 and 15
      int maskDelta = 6;
      if (this.bobDirection == 0) {
        this.bobOffset -= maskDelta;
        if (this.bobOffset <= -15) {
          this.bobDirection = 1;
        }
      }
      else {
        this.bobOffset += maskDelta;
        if (this.bobOffset >= 15) {
          this.bobDirection = 0;
        }
      }
      Canvas2.drawRotated(Assets.roomJiang, 378, 640, this.bobOffset);
      if (!GameState.dailyGoldTaken) {
        // The image is loaded once and released when dailyGoldTaken is set, so it is reloaded the next
        // time.
        if (this.roomImage == null) {
          this.roomImage = AppUtil.loadImage("room/" + "dg" + ".png");
        }
        // This blinks the image. For tickCount 6 to 11 it is drawn, and for 12 to 17 it is hidden.
        if (Renderer.tickCount / 6 % 2 == 1) {
          Canvas2.drawImage(this.roomImage, 34, 640);
        }
      }
      else {
        this.roomImage = null;
      }
      Canvas2.setTextSize(26);
      Canvas2.setColor(0x97DB);
      Renderer.drawDoubleText("第" + GameConfig.getLevel() + "关", 230, 570);


      this.modeSwitch.drawAt((Renderer.screenWidth - this.modeSwitch.getWidth()) / 2, 640);
      this.modeSwitch.drawAt((Renderer.screenWidth - this.modeSwitch.getWidth()) / 2, 640);
    }
    // The bottom row of buy, settings, upgrade and feedback buttons is drawn in both modes, 12
    // pixels above the bottom edge, with feedback flush right.
    Canvas2.restore();
    this.buyButton.drawAt(6, Renderer.screenHeight - this.buyButton.getHeight() - 12);
    this.settingsButton.drawAt(130, Renderer.screenHeight - this.settingsButton.getHeight() - 12);
    this.upgradeButton.drawAt(262, Renderer.screenHeight - this.upgradeButton.getHeight() - 12);
    this.feedbackButton.drawAt(Renderer.surfaceWidth - this.feedbackButton.getWidth(),
      Renderer.screenHeight - this.feedbackButton.getHeight() - 12);
  }

  @Override
  public final void onPointerUp(int x, int y) {
    ScrollPanel selected;
    // The pressed looks are cleared on every release, before any hit test.
    this.modeSwitch.active = false;
    this.startButton.active = false;
    if (this.battleMode) {
      selected = this.rankLists[this.selectedMode];
      // A release while the list reports dragging goes to the list and returns, so modeSwitch is
      // not tested for it. A selected index of 0 or below opens nothing.
      if (selected.dragging) {
        selected.onTouchUp(x, y);
        if (this.rankLists[this.selectedMode].getSelectedIndex() > 0) {
          LevelResultPanel selectedPanel = (LevelResultPanel) this.rankLists[this.selectedMode].getEntries()
            .get(this.rankLists[this.selectedMode].getSelectedIndex());
          if (selectedPanel.showCrown) {
            DialogScreen dialog = new DialogScreen();
            dialog.setTitleAndContent("挑战", "向" + selectedPanel.header + "挑战?");
            // The challenged player's uid rides on the ok button, which reaches onEvent with tag
            // 1.
            dialog.okButton.uid = selectedPanel.userId;
            dialog.setButtons(1, 1001, this);
            StackManager.push(dialog);
          }
        }
        return;
      }
    }
    else {
      // Only the third lobby button acts on release, because the first two send their room
      // requests on press.
      if (Renderer.hitsButton(this.menuButtons[2], x, y)) {
        PuzzleBoardScreen lobby = PuzzleBoardScreen.getInstance();
        GameLoop.instance.switchScreen(Screen.STATE_PUZZLE_BOARD);
        // The dialog stack is cleared before resumeOrRestart, so no dialog from this screen stays on top
        // of the game.
        StackManager.clear();
        lobby.resumeOrRestart();
      }
    }
    // Toggling clears all three lists. Entering battle mode requests list 0, which also resets
    // selectedMode to 0.
    if (Renderer.hitsButton(this.modeSwitch, x, y)) {
      this.battleMode = !this.battleMode;
      for (ScrollPanel p : this.rankLists) {
        p.clear();
      }
      if (this.battleMode) {
        sendMode(0);
      }
      return;
    }
    return;
  }

  /**
   * Only list0 and list1 are read. A missing key leaves that slot's earlier array in place, while
   * a present key replaces it completely, even with an empty array.
   */
  public final void readNameLists(JSONObject json) throws JSONException {
    JSONArray list0 = json.optJSONArray("list0");
    if (list0 != null) {
      this.listNames[0] = new String[list0.length()];
      for (int i = 0; i < list0.length(); i++) {
        this.listNames[0][i] = list0.getString(i);
      }
    }
    JSONArray list1 = json.optJSONArray("list1");
    if (list1 != null) {
      this.listNames[1] = new String[list1.length()];
      for (int i = 0; i < list1.length(); i++) {
        this.listNames[1][i] = list1.getString(i);
      }
    }
  }

  @Override
  public final void tick() {
  }

  @Override
  public final void onPointerMove(int x, int y) {
    // Only the vertical position is passed on, and only in battle mode, so drags in the lobby do
    // nothing.
    if (this.battleMode) {
      this.rankLists[this.selectedMode].onDrag(y);
    }
  }

  /**
   * The wait popup is hidden for every type. The read of type sits outside the try, so a message
   * without it throws to the caller, while errors inside the branches are printed and swallowed.
   */
  public final void handleChallengeMessage(JSONObject json) throws JSONException {
    WaitPopup.hide();
    int type = json.getInt("type");
    try {
      if (type == 1) {//对方下线
        // Types 1, 3 and 4 answer the player's own challenge, so each of them stops the timer and
        // keeps onTimeout from firing later.
        if (this.challengeTimer != null) {
          this.challengeTimer.stop();
        }
        MessageToast.show(json.optString("msg", "已下线"));
      }
      else if (type == 2) {//接受挑战
        int uid = json.getInt("uid");
        // time is kept so that the accept reply in onEvent, tag 2, can send it back.
        this.challengeTime = json.getInt("time");
        DialogScreen dialog = new DialogScreen();
        dialog.setTitleAndContent("挑战", "接受" + json.getString("name") + "的挑战么?");
        // Both buttons carry the challenger's uid. Ok reaches onEvent with tag 2 and cancel with
        // tag 3.
        dialog.setButtons(2, 3, this);
        dialog.cancelButton.uid = uid;
        dialog.okButton.uid = uid;
        StackManager.push(dialog);
      }
      else if (type == 3) {
        if (this.challengeTimer != null) {
          this.challengeTimer.stop();
        }
        MessageToast.show("接受");
      }
      else if (type == 4) {
        if (this.challengeTimer != null) {
          this.challengeTimer.stop();
        }
        String msg = json.getString("msg");
        MessageToast.show(msg);
      }
      else if (type == 5) {
        String msg = json.getString("msg");
        MessageToast.show(msg);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public final void onExit() {
  }

  @Override
  public final void onBack() {
    GameView.instance.onBackPressed();
  }

  /**
   * Only the flag is cleared. The lists keep their rows and no request is sent, and the next
   * toggle into battle mode clears and reloads them anyway.
   */
  public final void exitBattleMode() {
    this.battleMode = false;
  }

  @Override
  public final void onTimeout() {
    // This hides the wait popup shown when the challenge was sent. Dropping the timer lets the
    // next challenge start without stopping an old one.
    WaitPopup.hide();
    MessageToast.show("对方无回应");
    this.challengeTimer = null;
  }
}
