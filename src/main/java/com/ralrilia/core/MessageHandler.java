/*
 * Turns server messages and connection events into screen changes, toasts and dialogs. TcpReader's
 * thread appends parsed JSON objects to pendingMessages. Each processPending call removes at most
 * one object and dispatches on its "c" code. Several codes open a DialogScreen whose buttons carry
 * the action tags that onEvent handles. onDisconnected starts a reconnect unless the account was
 * logged in elsewhere; code 1012 and TcpReader set that flag, and a code-1000 reply clears it.
 * getInstance creates the singleton lazily, and the constructor replaces the queue each time it
 * runs.
 */
package com.ralrilia.core;

import app.audio.InputPanel;
import app.engine.GameLoop;
import app.engine.GameState;
import app.screen.GameScreen;
import app.screen.LoginScreen;
import app.screen.LuckyDrawScreen;
import app.screen.MatchScreen;
import app.screen.ProfileScreen;
import app.engine2.Screen;
import app.engine2.Widget;
import app.engine2.WidgetListener;
import app.engine2.Window;
import app.engine.dialog.ChatScreen;
import app.engine.dialog.DialogScreen;
import app.engine.dialog.MessageToast;
import app.engine.dialog.RewardScreen;
import app.engine.dialog.WaitPopup;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.platform.AppUtil;

import java.util.Vector;

import org.json.JSONObject;

/** 消息(连接状态等)处理类 */
public final class MessageHandler implements WidgetListener
{
  /**
   * Filled by TcpReader's thread and emptied from the front by processPending, so messages are
   * handled in arrival order. onDisconnected clears it so replies from the old connection are not
   * handled after a reconnect.
   */
  static Vector pendingMessages;

  public static MessageHandler instance;
  /**
   * While set, onDisconnected does not reconnect. It is set by code 1012 or by a TcpReader
   * disconnect packet with "t" 0, and cleared by a code-1000 reply.
   */
  boolean loggedElsewhere;

  /**
   * Raised by downloadUpdate and never cleared in this class.
   */
  public static boolean downloadingUpdate;

  /**
   * Registers itself as instance; getInstance relies on this side effect because it discards the
   * new object.
   */
  private MessageHandler()
  {
    instance = this;
    pendingMessages = new Vector();
  }

  /**
   * The first call creates the handler; later calls return the same object.
   */
  public static MessageHandler getInstance()
  {
    if (instance == null) {
      new MessageHandler();
    }
    return instance;
  }

  /** Drops the link and downloads the update. */
  public static void downloadUpdate()
  {
    // When a client exists, ClientState is reset and the socket is closed first. stopConnect
    // clears TcpClient.connected, which ends TcpReader's loop. The download then uses the version,
    // message and url stored by the last code-1013 reply.
    downloadingUpdate = true;
    if (TcpClient.instance != null) {
      ClientState.reset();
      TcpClient.instance.stopConnect();
    }
    GameConfig.startUpdateDownload(GameConfig.version, GameConfig.message,
      GameConfig.url);
  }

  /**
   * Button tags passed to setButtons in this class and matched in onEvent. Tags 1000 and 1001 are
   * used as literals instead, and 1001 reaches the default branch, so it only closes the dialog.
   */
  private final int actionDownload = 2;
  private final int actionReturnToLogin = 4;
  private final int actionQuit = 5;
  private final int actionMain = 6;
  private final int actionLogout = 7;
  private final int actionConfirmDownload = 8;

  @Override
  public final void onEvent(Widget source)
  {
    // 取出栈顶窗口
    Window top = StackManager.pop();
    // The pop happens before the switch, so every button closes its dialog whatever its action;
    // case 1000 reads the url of the window just popped.
    try {
      switch (source.tag) {
        // 提示下载新版本
      case actionDownload:
        // On Wi-Fi the download starts at once. Otherwise a confirmation dialog offers
        // actionConfirmDownload, which downloads, or actionReturnToLogin.
        if (AppUtil.isWifiConnected()) {
          downloadUpdate();
        } else {
          DialogScreen screen = new DialogScreen();
          screen.setContent(null, "检测到您的手机网络为GPRS，是否继续下载？", 30);
          screen.setButtons(actionConfirmDownload, actionReturnToLogin, this);
          StackManager.push(screen);
        }
        break;
      case actionReturnToLogin:
        // 重试
        GameView.returnToLogin();
        break;
      case actionQuit:
        // 退出
        StackManager.clear();
        GameView.exitGame();
        break;
      case actionMain:
        GameLoop.instance.switchScreen(Screen.STATE_MATCH);
        break;
      case actionLogout:
        InputPanel.getInstance().reset(3);
        GameConfig.goToLogin();
        break;
      case actionConfirmDownload:
        downloadUpdate();
        break;
      case 1000:
        // Only urls starting with "http:" are opened. Code 10005 sets this url and tags the first
        // button 1000 whether or not a url is present.
        if (top.url.startsWith("http:")) {
          AppUtil.openUrl(top.url);
        }
        break;
      default:
        break;
      }
    } catch (Exception e) {
      // An exception from an action is printed and swallowed; the dialog stays popped even if the
      // action failed.
      e.printStackTrace();
    }
  }

  /** 客户端断开连接 */
  public final void onDisconnected()
  {
    // After code 1003 sets kicked, a dropped connection gets no logging, refresh or reconnect.
    if (GameConfig.kicked)
      return;
    LogUtil.printWithStack("onDisconnected");

    int screenName = GameLoop.instance.getCurrentScreen();
    if (screenName == Screen.ACTION_2) {
      LoginScreen.getInstance().refreshScreen();
    }

    // Unless the account is in use elsewhere, queued messages from the old link are dropped, a
    // wait popup that back cannot close is shown, and ClientState.reconnect is called.
    if (!loggedElsewhere) {
      pendingMessages.clear();
      WaitPopup.show("正在重连");
      WaitPopup.instance.closesOnBack = false;
      ClientState.reconnect();
    }
  }

  /** 处理服务器消息 */
  public final void processPending()
  {
    // Handles at most one message per call, so a burst of ten messages takes ten calls to drain.
    if (pendingMessages.isEmpty())
      return;
    try {
      // The message is removed before it is parsed, so a message that throws below is lost rather
      // than retried.
      JSONObject message = (JSONObject) pendingMessages.remove(0);
      try {
        // A message without "c" throws JSONException, which the inner catch logs.
        int code = message.getInt("c");
        switch (code) {
        case 1000:
          StackManager.clear();
          LoginScreen.getInstance().cancelTimeout();
          loggedElsewhere = false;
          // re 0 saves the login settings and makes MatchScreen and GameScreen exist before
          // switching to the match screen; freeDraw comes from "bet" and is false when absent. Any
          // other re shows "msg" and goes to login unless the current screen is ACTION_1 or
          // ACTION_2.
          if (message.getInt("re") == 0) {
            LoginScreen.getInstance().saveSettings();
            InputPanel.getInstance().hideAll(false);
            // 切换到普通游戏界面
            MatchScreen.getInstance();
            GameScreen.getInstance();
            GameLoop.instance.switchScreen(Screen.STATE_MATCH);
            GameState.freeDraw = (message.optBoolean("bet"));
          } else {
            // 登陆失败的消息提示
            MessageToast.show(message.getString("msg"));
            LoginScreen.getInstance().refreshScreen();

            int screenName = GameLoop.instance.getCurrentScreen();
            if (screenName != Screen.ACTION_1 && screenName != Screen.ACTION_2) {
              GameConfig.goToLogin();
            }
          }
          WaitPopup.showing = false;
          break;
        case 1019:
          WaitPopup.showing = false;
          // Unlike code 1000, the positive branch here is re 1. It stores the returned "name",
          // removes START_SCREEN and goes to the match screen; any other re only shows "msg".
          if (message.getInt("re") == 1) {
            // 隐藏新玩家命名界面
            MessageToast.show("操作成功");
            GameState.getInstance().name = message.getString("name");
            GameLoop.instance.removeScreen(Screen.START_SCREEN);
            InputPanel.getInstance().hideAll(false);
            GameLoop.instance.switchScreen(Screen.STATE_MATCH);
          } else {
            MessageToast.show(message.getString("msg"));
          }
          break;
        case 1017:
          MessageToast.show(message.getString("msg"));
          LoginScreen.getInstance().refreshScreen();
          WaitPopup.showing = false;
          // The toast and login refresh always happen; re 0 also hides the input panel.
          if (message.getInt("re") == 0) {
            InputPanel.getInstance().hideAll(false);
          }
          break;
        case 1002:
          MessageToast.show(message.getString("msg"));
          break;
        case 1012:
          // The flag is set first so the disconnect that follows does not trigger a reconnect. The
          // stack is emptied, the dialog's only button returns to login, and goToLogin runs at
          // once.
          loggedElsewhere = true;
          StackManager.clear();
          DialogScreen screen = new DialogScreen();
          screen.setTitleAndContent(null, "您的账号在别处登录");
          screen.setButtons(actionReturnToLogin, 0, this);
          StackManager.push(screen);
          GameConfig.goToLogin();
          break;
        case 1014:
          DialogScreen screen1 = new DialogScreen();
          screen1.setTitleAndContent(null, message.getString("msg"));
          screen1.setButtons(actionMain, 0, this);
          // Added with prepend, unlike the dialogs other codes push; its button switches to the
          // match screen.
          StackManager.prepend(screen1);
          break;
        case 1018:
          JSONObject req = new JSONObject();
          req.put("c", 1018);
          // Each missing device value is sent as the string "null" because JSONObject.put with a
          // null value removes the key, so all three keys are always present.
          req.put("brand", AppUtil.getBrand() == null ? "null" : AppUtil
            .getBrand());
          req.put("type", AppUtil.getModel() == null ? "null" : AppUtil
            .getModel());
          req.put("linenum", AppUtil.getPhoneNumber() == null ? "null"
            : AppUtil.getPhoneNumber());
          TcpClient.sendJson(req);
          break;
        case 1003: {
          DialogScreen dialog = new DialogScreen();
          dialog.setTitleAndContent(null, "您已被服务器踢除");
          dialog.setButtons(actionReturnToLogin, 0, this);
          StackManager.push(dialog);
          // Setting kicked makes onDisconnected return early from now on.
          GameConfig.kicked = true;
          break;
        }
        case 1004:
          DialogScreen dialog2 = new DialogScreen();
          dialog2.setTitleAndContent("错误", message.getString("msg"));
          // The 1001 tag does nothing in onEvent beyond closing the dialog. TcpClient.reset then
          // drops queued sends and the pending request.
          dialog2.setButtons(1001, 0, this);
          StackManager.push(dialog2);
          TcpClient.reset();
          WaitPopup.showing = false;
          break;
        case 1013:
          int re = message.getInt("re");
          // re 2 exits the game without showing a dialog.
          if (re == 2) {
            WaitPopup.showing = false;
            StackManager.clear();
            GameView.exitGame();
          } else {
            // These three values are kept in GameConfig for downloadUpdate, which reads them when
            // the download button is pressed.
            GameConfig.version = message.getString("version");
            GameConfig.message = message.getString("msg");
            GameConfig.url = message.getString("url");
            Renderer.logDebug(GameConfig.url);
            DialogScreen dialog = new DialogScreen();
            StringBuffer title = new StringBuffer("新版本升级");
            if (re == 0) {
              title.append("(强制)");
            } else {
              title.append("(非强制)");
            }
            dialog.setContent(title.toString(), GameConfig.message, 24);

            // re 0 pairs the download button with return-to-login; re 1 pairs it with quit.
            if (re == 0) {
              dialog.setButtons(actionDownload, actionReturnToLogin, this);
              StackManager.push(dialog);
              WaitPopup.showing = false;
            } else if (re == 1) {
              dialog.setButtons(actionDownload, actionQuit, this);
              StackManager.push(dialog);
              WaitPopup.showing = false;
            }
          }
          break;
        case 1006:
          GameLoop.instance.switchScreen(Screen.STATE_MATCH);
          WaitPopup.showing = false;
          MatchScreen.getInstance().exitBattleMode();
          break;
        case 1009:
          WaitPopup.showing = false;
          StackManager.clear();
          // Any re other than 1 sends the user back to login. In every case the stack is cleared
          // and TcpClient is reset.
          if (message.getInt("re") != 1) {
            MessageToast.show("重连失败,重新登录");
            InputPanel.getInstance().reset(3);
            GameConfig.goToLogin();
          }
          TcpClient.reset();
          break;
        case 1020:
          // Fields read with getInt or getString are required: a missing one throws after the
          // earlier fields were already written. Fields read with optInt default to 0.
          GameState.getInstance().gold = message.getInt("gold");
          GameState.getInstance().uid = message.getInt("userid");
          GameState.getInstance().name = message.getString("name");
          GameState.getInstance().phone = message.getInt("tel");
          GameState.getInstance().wins = message.getInt("win");
          GameState.getInstance().losses = message.getInt("lose");
          GameState.getInstance().membership = message.getInt("huiyuan");
          GameState.getInstance().level = message.getInt("lv");
          GameState.getInstance().exp = message.getInt("exp");
          GameState.getInstance().nextExp = message.getInt("next");
          GameState.getInstance().sex = (byte) message.getInt("sex");
          GameState.getInstance().icon = message.optInt("icon");

          GameState.toolLevels[0] = message.optInt("lv_p");
          GameState.toolLevels[1] = message.optInt("lv_f");
          GameState.toolLevels[2] = message.optInt("lv_s");
          GameState.toolLevels[3] = message.optInt("lv_e");

          GameState.getInstance().rank = message.optInt("paiming");

          // The value passed is score plus one, so a score of 4 gives 5 and a missing score gives
          // 1.
          GameConfig.raiseLevel(message.optInt("score", 0) + 1);
          GameState.dailyGoldTaken = (message.optInt("daygold") == 1);
          // org.json's optString returns an empty string for a missing key, so the length test
          // skips the toast.
          String msg = message.optString("msg");
          if (msg != null && msg.length() > 0) {
            MessageToast.show(msg);
          }
          break;
        case 1005:
          MessageToast.show(message.getString("msg"));
          WaitPopup.showing = false;
          break;
        case 10022: {
          MatchScreen.getInstance().readNameLists(message);
          break;
        }
        case 10000:
          // Sub-dispatch on "d". 1 only clears the wait flag, 31 and 26 go to MatchScreen, 2 is
          // ignored, and every other value goes to GameScreen.
          int d = message.getInt("d");
          switch (d) {
          case 1:
            WaitPopup.showing = false;
            break;
          case 31:
            MatchScreen.getInstance().handleChallengeMessage(message);
            break;
          case 32: {
            Screen screen22 = GameLoop.instance.getActiveScreen();
            // The response is dropped unless a LuckyDrawScreen is the active screen.
            if (screen22 instanceof LuckyDrawScreen) {
              ((LuckyDrawScreen) screen22).handleResponse(message);
            }
            break;
          }
          case 26:
            MatchScreen.getInstance().handleServerMessage(message);
            break;
          case 2:
            break;
          default:
            GameScreen.getInstance().handleServerMessage(d, message);
            break;
          }
          break;
        // These codes are accepted and ignored so they do not reach the default branch's log.
        case 1007:
        case 1016:
        case 10010:
        case 10011:
        case 10014:
        case 10023:
          break;
        case 10002:
          GameState.getInstance().phone = message.getInt("tel");
          WaitPopup.showing = false;
          MessageToast.show("购买成功");
          break;
        case 10005:
          // The font size defaults to 26 and the title to null. A missing url comes back from
          // optString as an empty string, so only an "http:" url adds the second, 1001-tagged
          // button.
          int fontSize = message.optInt("size", 26);
          DialogScreen dialog1 = new DialogScreen();
          dialog1.setContent(message.optString("title", null), message
            .getString("str"), fontSize);
          dialog1.url = message.optString("url");
          if (dialog1.url == null || !dialog1.url.startsWith("http:")) {
            dialog1.setButtons(1000, 0, this);
          } else {
            dialog1.setButtons(1000, 1001, this);
          }
          StackManager.prepend(dialog1);
          break;
        case 10003:
          WaitPopup.showing = false;
          MessageToast.show(message.getString("msg"));
          break;
        case 10007: {
          TcpClient.reset();
          WaitPopup.showing = false;
          int where = message.getInt("where");
          // where 0 leaves the game screen for the match screen only if it is current. where 1
          // makes sure a GameScreen exists, then passes the "game" object to rectifyGame. Other
          // values only reset the client.
          if (where == 0) {
            if (GameLoop.instance.getCurrentScreen() == Screen.SCREEN_GAME) {
              GameLoop.instance.switchScreen(Screen.STATE_MATCH);
              WaitPopup.showing = false;
            }
          } else if (where == 1) {
            // 游戏界面不存在时先创建
            if (GameLoop.instance.getCurrentScreen() != Screen.SCREEN_GAME
              && !GameLoop.instance.hasScreen(Screen.SCREEN_GAME)) {
              GameScreen.getInstance();
            }
            JSONObject game = message.getJSONObject("game");
            GameScreen.getInstance().rectifyGame(game);
          }
          break;
        }
        case 10016:
          // The new screen is not stored; only its construction is relied on.
          new ProfileScreen();
          break;
        case 10017:
          ChatScreen current = ChatScreen.current;
          // Chat messages are dropped when no ChatScreen is open.
          if (current != null) {
            current.receiveMessage(message);
          }
          break;
        case 10019: {
          int num = message.getInt("num");
          int count = message.optInt("con", 0);
          // The RewardScreen gets "con" (0 when absent) as claimedCount and is not stored here.
          // Gold grows by "num", so 100 gold and a num of 20 gives 120.
          RewardScreen screen6 = new RewardScreen();
          screen6.claimedCount = count;
          GameState.getInstance().gold += num;
          break;
        }
        default:
          // Unknown codes are only logged, with a stack trace.
          LogUtil.printWithStack("未实现协议:" + code);
          break;
        }
      } catch (Exception e) {
        LogUtil.logException(e);
        e.printStackTrace();
      }
    } catch (Throwable e1) {
      // The outer catch also takes Errors, such as a ClassCastException from a non-JSON queue
      // entry, so processPending never throws.
      LogUtil.logException(e1);
    }
  }
}
