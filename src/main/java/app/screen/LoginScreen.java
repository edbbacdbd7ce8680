/*
 * Shows the account login form and sends the login request to the server from a background thread.
 * Taps on login, guest or register are handled in onPointerUp. login() checks the fields, sets
 * state and starts a thread whose run() waits for the client connection and then sends the JSON
 * request chosen by state. After a successful send, a TimeoutWatcher thread starts; if 30 seconds
 * pass without cancelTimeout, it pushes a dialog whose buttons report to onEvent. account,
 * password and mobile are static, so SplashScreen can fill them from saved settings and
 * saveSettings can write them back.
 */
package app.screen;

import app.audio.DebugLog;
import app.audio.InputPanel;
import app.engine2.ImageWidget;
import app.engine2.Screen;
import app.engine2.Widget;
import app.engine2.WidgetListener;
import app.engine.dialog.MessageToast;
import app.engine.dialog.WaitPopup;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.engine.Assets;
import app.engine.GameLoop;
import app.game.ui.widget.SpriteToggle;
import com.ralrilia.core.ClientState;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.GameView;
import com.ralrilia.core.TcpClient;
import org.json.JSONException;
import org.json.JSONObject;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

public final class LoginScreen extends Screen implements WidgetListener, Runnable {
   private ImageWidget registerButton;
   private Bitmap2[] images;
   /**
    * SplashScreen restores these from the saved config, and saveSettings writes them back. The
    * login button overwrites them with the values from the input fields.
    */
   public static String account;
   public static String password;
   public static boolean loginEnabled;
   /**
    * Read in a loop by the TimeoutWatcher thread and cleared by cancelTimeout. The watcher keeps
    * looping while this is true.
    */
   boolean timeoutRunning;
   /**
    * Chooses which request run() sends: 2 sends command 1000, 3 sends command 1017.
    */
   int state;
   SpriteToggle loginButton;
   SpriteToggle guestButton;
   /**
    * Set by TimeoutWatcher when it starts, in seconds as returned by LogUtil.currentSeconds.
    */
   int startTime;
   /**
    * False for a typed account and true for a guest login. It is sent with each request and saved
    * with the settings.
    */
   public static boolean mobile;
   static LoginScreen instance;

   /**
    * Creates the single screen on first use. The constructor stores instance itself, so the result
    * of new is not kept here.
    */
   public static LoginScreen getInstance() {
      if(instance == null) {
         new LoginScreen();
      }

      return instance;
   }

   /**
    * Registers with the game loop under ACTION_2, the id that refreshScreen checks and
    * SplashScreen switches to.
    */
   private LoginScreen() {
      instance = this;
      this.screenId = ACTION_2;
      GameLoop.instance.addScreen(this);
   }

   @Override
   public final void update() {
      // Rebuilds the images and buttons and resets the input panel on every call. It then
      // pre-fills the first and third fields from the static account and password, or blanks a
      // field when its value is null. images[6] and images[8] are the login and guest button
      // sprites.
      this.images = new Bitmap2[9];
      Assets.loadBitmaps("login/", this.images);
      this.loginButton = new SpriteToggle(this.images[6]);
      this.guestButton = new SpriteToggle(this.images[8]);
      this.registerButton = new ImageWidget(Assets.accountLoginButton);
      InputPanel.getInstance().reset(3);
      if(account != null) {
         InputPanel.getInstance().firstWidget.setText(account);
      } else {
         InputPanel.getInstance().firstWidget.setText("");
      }

      if(password != null) {
         InputPanel.getInstance().thirdWidget.setText(password);
      } else {
         InputPanel.getInstance().thirdWidget.setText("");
      }
   }

   // Shows the login form again, when it is the current screen.
   public final void refreshScreen() {
      if(GameLoop.instance.getCurrentScreen() == ACTION_2) {
         this.update();
      }
   }

   public static void clearInputs() {
      InputPanel.getInstance().firstWidget.setText("");
      InputPanel.getInstance().thirdWidget.setText("");
   }

   @Override
   public final void onPointerDown(int x, int y) {
      // Only marks a button as pressed; the action itself runs on pointer up.
      if(Renderer.hitsButton(this.loginButton, x, y)) {
         this.loginButton.active = true;
      } else if(Renderer.hitsButton(this.guestButton, x, y)) {
         this.guestButton.active = true;
      }

   }

   @Override
   public final void onEvent(Widget widget) {
      // Clears the dialog stack first. Tags 1000 and 1001 come from the timeout dialog, and any
      // tag other than 1000 returns to the login flow through goToLogin.
      StackManager.clear();
      // 1000: keep waiting for the login reply
      if(widget.tag == 1000) {
         this.startTimeoutWatch();
      } else {
         GameConfig.goToLogin();
      }

   }

   @Override
   public final void onPointerUp(int x, int y) {
      // Any release unpresses both buttons. Without a network connection, the tap does nothing
      // beyond showing a toast.
      this.loginButton.active = false;
      this.guestButton.active = false;
      if(!AppUtil.isNetworkConnected()) {
         MessageToast.show("无网络连接");
      } else {
         // In debug builds, a tap in the top-left 40 by 40 pixels opens LoginScreen2. The button
         // checks below still run for the same tap.
         if(GameConfig.debug && Renderer.isPointInRect(0, 0, 40, 40, x, y)) {
            new LoginScreen2();
            GameLoop.instance.switchScreen(STATE_LOGIN);
         }

         if(Renderer.hitsButton(this.loginButton, x, y)) {
            DebugLog.play("button");
            // The typed values replace the static ones before login() trims and checks them.
            account = InputPanel.getInstance().getFirstText();
            password = InputPanel.getInstance().getPasswordText();
            mobile = false;
            this.login();
         } else if(Renderer.hitsButton(this.guestButton, x, y)) {
            this.guestLogin();
         } else if(Renderer.hitsButton(this.registerButton, x, y)) {
            // Register removes this screen from the loop before opening LoginScreen2.
            GameLoop.instance.removeScreen(this.screenId);
            new LoginScreen2();
            GameLoop.instance.switchScreen(STATE_LOGIN);
         } else {
            // A tap outside every button goes to the input panel, which picks the field under the
            // point.
            InputPanel.selectAt(x, y);
         }
      }

   }

   @Override
   public final void draw() {
      Canvas2.drawImage(Assets.background.get(), 0, 0);
      Canvas2.drawImage(this.images[0], 999, 99);
      Canvas2.drawImage(this.images[4], 33, 86);
      Canvas2.drawImage(this.images[1], 150, 112);
      Canvas2.drawImage(this.images[0], 999, 269);
      Canvas2.drawImage(this.images[5], 33, 256);
      Canvas2.drawImage(this.images[2], 150, 282);
      // Register sits in the bottom-right corner. The guest button takes the login button's y, so
      // both share one row.
      this.registerButton.drawAt(Renderer.surfaceWidth - this.registerButton.getWidth(), Renderer.screenHeight - this.registerButton.getHeight());
      this.loginButton.drawAt(Renderer.surfaceWidth / 2 - this.loginButton.getWidth() - 20, 564);
      this.guestButton.drawAt(240, this.loginButton.getY());
      Canvas2.restore();
      InputPanel.getInstance().drawAll();
   }

   private void login() {
      // Both values must be non-null and non-blank after trimming; otherwise only a toast is
      // shown. While the request is pending, the popup does not close on back.
      if(account != null && password != null && account.trim().length() > 0 && password.trim().length() > 0) {
         WaitPopup.show("登录中...");
         WaitPopup.instance.closesOnBack = false;
         InputPanel.getInstance().clearAll();
         account = account.trim();
         password = password.trim();
         // state must be set before the thread starts, because run() reads it to pick the request.
         this.state = 2;
         WaitPopup.show("登录中...");
         (new Thread(this)).start();
         InputPanel.getInstance().hideAll(false);
      } else {
         MessageToast.show("请正确填写账号密码");
      }

   }

   @Override
   public final void tick() {
   }

   @Override
   public final void onExit() {
      GameLoop.instance.removeScreen(this.screenId);
   }

   @Override
   public final void run() {
      if(this.state == 2) {
         // Wait until the client is connected before sending the login request
         if(ClientState.status != 2) {
            // connect is called only when the client is not yet connected. The loops then poll the
            // status until it reaches 2 or GameView stops running, and the request is built either
            // way.
            ClientState.connect();

            while(ClientState.status != 2 && GameView.running) {
               try {
                  Thread.sleep(1500L);
               } catch (InterruptedException e) {
                  ;
               }
            }

            while(ClientState.status != 2 && GameView.running) {
               try {
                  Thread.sleep(500L);
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         JSONObject request = new JSONObject();

         try {
            request.put("c", 1000);
            request.put("name", account);
            request.put("pwd", password);
            request.put("game", GameConfig.gameId);
            request.put("code", GameConfig.code);
            request.put("mobile", mobile);
            request.put("version", GameConfig.version);
            request.put("cid", GameConfig.channelId);
            // A successful send starts the reply timer. On failure, a toast is shown, the thread
            // sleeps 3 seconds and then returns to login.
            if(TcpClient.instance.sendRequest(request)) {
               this.startTimeoutWatch();
            } else {
               MessageToast.show("网络异常，请检查");

               try {
                  Thread.sleep(3000L);
               } catch (InterruptedException e) {
                  ;
               }

               GameConfig.goToLogin();
            }
         } catch (JSONException e) {
            // If building the JSON fails, the error is only printed and no request is sent.
            e.printStackTrace();
         }
      } else if(this.state == 3) {
         // Same connection wait as above, with a debug log after every 1.5-second poll.
         if(ClientState.status != 2) {
            ClientState.connect();

            while(ClientState.status != 2 && GameView.running) {
               try {
                  Thread.sleep(1500L);
               } catch (InterruptedException e) {
                  ;
               }

               Renderer.logDebug("还没连接上");
            }

            while(ClientState.status != 2 && GameView.running) {
               try {
                  Thread.sleep(1500L);
               } catch (InterruptedException e) {
                  ;
               }
            }
         }

         JSONObject request = new JSONObject();

         try {
            // Command 1017 goes out through sendJson and is followed by the waiting popup. No
            // timeout watcher is started for it.
            request.put("c", 1017);
            request.put("name", account.trim());
            request.put("pwd", password);
            request.put("mobile", mobile);
            request.put("game", GameConfig.gameId);
            request.put("code", GameConfig.code);
            request.put("version", GameConfig.version);
            request.put("cid", GameConfig.channelId);
            TcpClient.sendJson(request);
            WaitPopup.showWaiting();
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

   }

   @Override
   public final void onBack() {
      GameView.instance.onBackPressed();
   }

   public final void guestLogin() {
      // Guest login uses the device id as the account and a fixed password of 1, then goes through
      // the same checks in login().
      account = AppUtil.getDeviceId2();
      password = "1";
      mobile = true;
      InputPanel.getInstance().hideAll(false);
      this.login();
   }

   public final void retryLogin() {
      // Sends again with the current static account and password.
      InputPanel.getInstance().hideAll(false);
      this.login();
   }

   private void startTimeoutWatch() {
      (new TimeoutWatcher(this)).start();
   }

   public static void clearInputPanel() {
      InputPanel.getInstance().clearAll();
   }

   public static void saveSettings() {
      // The keys written here match the ones SplashScreen.run reads: account, p, mobile, switch,
      // xxxx and day. Any exception is printed and the save is skipped.
      JSONObject settings = new JSONObject();

      try {
         settings.put("account", account);
         settings.put("p", password);
         settings.put("mobile", mobile);
         settings.put("switch", GameConfig.switchEnabled);
         settings.put("xxxx", GameConfig.getLevel());
         settings.put("day", GameConfig.day);
         GameConfig.saveConfig(settings);
      } catch (Exception e) {
         e.printStackTrace();
      }

      Renderer.logDebug("save:" + account);
   }

   public final void cancelTimeout() {
      // The watcher notices this only after its current one-second sleep ends.
      this.timeoutRunning = false;
   }
}
