/*
 * Shows a white splash with the logo, title image and version while a background thread prepares
 * login. update() starts that thread. run() creates the LoginScreen singleton, restores the saved
 * account and settings from the config, starts the client connection and switches to the login
 * screen. The config keys read here are the ones LoginScreen.saveSettings writes.
 */
package app.screen;

import app.engine2.Screen;
import app.engine3.Renderer;
import app.engine.Assets;
import app.engine.GameLoop;
import com.ralrilia.core.ClientState;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.GameView;
import com.ralrilia.core.LogUtil;
import org.json.JSONObject;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

public final class SplashScreen extends Screen implements Runnable {
   private Bitmap2 fallbackImage;
   /**
    * Set when the object is built, so tick measures seconds since construction.
    */
   private int startTime = LogUtil.currentSeconds();
   int stage;
   private int phase;
   private Bitmap2 logoImage;

   public SplashScreen() {
      this.screenId = ACTION_1;
      GameLoop.instance.addScreen(this);
   }

   @Override
   public final void update() {
      this.phase = 0;
      this.logoImage = Assets.background.get();
      (new Thread(this)).start();
   }

   @Override
   public final void draw() {
      // 16777215 is 0xFFFFFF, so the screen is cleared to white before drawing.
      Canvas2.setColor(16777215);
      Canvas2.fillRect(0, 0, Renderer.screenWidth, Renderer.screenHeight);
      if(this.stage == -1) {
         Canvas2.drawImage(this.fallbackImage, 999, 999);
      } else {
         Canvas2.drawImage(this.logoImage, 999, 999);
         Canvas2.setTextSize(30);
         Canvas2.drawImage(Assets.candypopImage.get(), 999, 42);
         String versionText = "版本:" + GameConfig.version + "." + GameConfig.code + ".2";
         Canvas2.setColor(0);
         Renderer.drawDoubleText(versionText, 999, Renderer.screenHeight - Canvas2.fontHeight - 10);
      }

   }

   @Override
   public final void tick() {
      // In phase 1, while 3 or 4 seconds have passed, the logo is replaced by logo2.jpg, reloaded
      // on every tick. From 5 seconds on, tick does nothing.
      int elapsed = LogUtil.currentSeconds() - this.startTime;
      switch(this.phase) {
      case 0:
      case 2:
      default:
         break;
      case 1:
         if(elapsed > 4) {
            return;
         }

         if(elapsed > 2) {
            this.logoImage = AppUtil.loadImage("logo2.jpg");
         }
      }

   }

   @Override
   public final void onExit() {
      this.logoImage = null;
      GameLoop.instance.removeScreen(this.screenId);
   }

   @Override
   public final void run() {
      this.stage = 0;
      // Creating the login screen here registers it with the game loop before
      // switchScreen(ACTION_2) needs it.
      LoginScreen.getInstance();

      // Restore the saved login and settings
      try {
         byte[] data = GameConfig.readConfig();
         if(data != null) {
            String text = new String(data);
            Renderer.logDebug("readIni");
            JSONObject config = new JSONObject(text);
            // Missing keys fall back to defaults: no account, empty password, mobile and switch
            // on, level 1 and day 0. A config that cannot be read or parsed is printed and
            // skipped, and the static values stay as they were.
            LoginScreen.account = config.optString("account", (String)null);
            LoginScreen.password = config.optString("p", "");
            LoginScreen.mobile = config.optBoolean("mobile", true);
            GameConfig.switchEnabled = config.optBoolean("switch", true);
            GameConfig.setLevel(config.optInt("xxxx", 1));
            GameConfig.day = config.optInt("day", 0);
            Renderer.logDebug("readiniacc:" + LoginScreen.account);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // The connection starts even when no config was read, so LoginScreen.run later finds the
      // client connecting or already connected.
      ClientState.initialize();
      ClientState.connect();
      GameLoop.instance.switchScreen(ACTION_2);
   }

   @Override
   public final void onBack() {
      GameView.instance.onBackPressed();
   }
}
