/*
 * Runs the game's fixed-rate loop on its own thread and routes touches and drawing to the current
 * screen. The constructor registers itself as instance, runs GameConfig.init and
 * SplashScreen.update, and then sets activeScreen to whatever the map holds for ACTION_1. Each
 * pass of run ticks the active screen and asks GameView to render, which calls back into
 * drawFrame. It then applies any switch requested through switchScreen, processes pending
 * messages, checks for a disconnect and sleeps. Touch handlers send input to the StackManager top
 * or a popup when one is showing, otherwise to the active screen, with coordinates divided by the
 * Renderer scales.
 */
package app.engine;

import app.audio.GameView;
import app.audio.InputPanel;
import app.screen.SplashScreen;
import app.engine2.Screen;
import app.engine.dialog.MessageToast;
import app.engine.dialog.WaitPopup;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.input.TouchInput;
import app.platform.graphics.Canvas2;

import com.ralrilia.core.ClientState;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.LogUtil;
import com.ralrilia.core.MessageHandler;
import com.ralrilia.core.TcpClient;

import java.util.HashMap;
import java.util.Map;

public final class GameLoop implements Runnable {

  /**
   * -1 means no switch is pending. switchScreen sets it and run consumes it.
   */
  private int pendingScreen;

  private long lastReleaseTime;

  /**
   * Written by start and stop and read by the loop thread on each pass, hence volatile.
   */
  volatile boolean running;

  /**
   * Keys are screen ids. addScreen ignores a screen whose id is already present, so the first one
   * registered stays.
   */
  Map screens = new HashMap();

  public static GameLoop instance;

  private volatile Screen activeScreen;
  private Thread thread;

  public int currentScreen;

  public GameLoop() {
    instance = this;
    GameConfig.init();
    new SplashScreen().update();
    this.pendingScreen = -1;
    this.currentScreen = Screen.ACTION_1;
    this.activeScreen = (Screen) this.screens.get(currentScreen);
  }

  public final int getCurrentScreen() {
    return this.currentScreen;
  }

  public final void addScreen(Screen screen2) {
    if(!hasScreen(screen2.getScreenId())) {
    	this.screens.put(screen2.getScreenId(), screen2);
    }
  }

  public final void removeScreen(int state) {
    this.screens.remove(Integer.valueOf(state));
  }

  public final void onPointerPressed(int x, int y) {
    // x is divided by scaleX and y by scaleY, truncated. For example, x 960 with
    // scaleX 1.5 gives 640.
    int x2 = (int) (x / Renderer.scaleX);
    int y2 = (int) (y / Renderer.scaleY);
    TouchInput.pressX = x2;
    TouchInput.pressY = y2;
    TouchInput.downX = x2;
    TouchInput.downY = y2;
    if (TouchInput.logTouches) {
      Renderer.logDebug("press x=" + x2 + " y=" + y2);
    }

    try {
      // While a stacked item or the wait popup is showing, the press goes to StackManager's top
      // item instead of the screen.
      if (!StackManager.hasItems() && !WaitPopup.showing) {
        this.activeScreen.onPointerDown((int) (x / Renderer.scaleX), (int) (y / Renderer.scaleY));
      } else {
        StackManager.touchDownTop((int) (x / Renderer.scaleX), (int) (y / Renderer.scaleY));
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

  }

  public final void onPointerDragged(int x, int y) {
    // Unlike a press, a drag stores raw, unscaled coordinates in TouchInput; only the forwarded
    // values are scaled.
    TouchInput.dragX = x;
    TouchInput.dragY = y;
    if (TouchInput.logTouches) {
      Renderer.logDebug("pointerDragged x=" + x + " y=" + y);
    }

    try {
      if (!StackManager.hasItems() && !WaitPopup.showing) {
        this.activeScreen.onPointerMove((int) (x / Renderer.scaleX), (int) (y / Renderer.scaleY));
      } else {
        // The stacked item receives only the scaled y of the drag.
        StackManager.dragTop((int) (y / Renderer.scaleY));
      }
    } catch (Throwable e) {
      LogUtil.logException(e);
    }

  }

  public final void start() {
    // Calling start while already running does nothing, so only one loop thread is started per
    // running period.
    if (!this.running) {
      this.running = true;
      this.thread = new Thread(this);
      this.thread.start();
    }
  }

  /**
   * Schedules a switch to the given screen; it takes effect on the next tick of the loop.
   */
  public final void switchScreen(int state) {
    // A request for the screen that is already current is ignored.
    if (this.currentScreen != state) {
      ((Screen) this.screens.get(Integer.valueOf(state))).update();
      this.pendingScreen = state;
    }

  }

  public final void onPointerReleased(int x, int y) {
    try {
    	// releases closer than 200 ms to the previous one are ignored
    	if (System.currentTimeMillis() - lastReleaseTime > 200) {
	      TouchInput.releaseX = x;
	      TouchInput.releaseY = y;
	      // A release resets the press, down and drag positions to -1, which marks that no touch
	      // is active.
	      TouchInput.pressX = -1;
	      TouchInput.pressY = -1;
	      TouchInput.downX = -1;
	      TouchInput.downY = -1;
	      TouchInput.dragX = -1;
	      TouchInput.dragY = -1;
	      if (TouchInput.logTouches) {
	        Renderer.logDebug("pointerReleased x=" + x + " y=" + y);
	      }
	
	      // The toast gets the release in addition to whichever of the stack, the popup or the
	      // screen receives it below.
	      if (MessageToast.showing) {
	        MessageToast.instance.onTouchUp((int) (x / Renderer.scaleX), (int) (y / Renderer.scaleY));
	      }
	
	      if (StackManager.hasItems()) {
	        StackManager.touchUpTop((int) (x / Renderer.scaleX), (int) (y / Renderer.scaleY));
	      } else if (WaitPopup.showing) {
	        WaitPopup.instance.onTouchUp((int) (x / Renderer.scaleX), (int) (y / Renderer.scaleY));
	      } else {
	        this.activeScreen.onPointerUp((int) (x / Renderer.scaleX), (int) (y / Renderer.scaleY));
	      }
	      // Only accepted releases are stamped. With releases at 0, 150 and 250 ms, the one at 150
	      // is dropped (150 is not over 200) and the one at 250 is accepted.
	      lastReleaseTime = System.currentTimeMillis();
    	}
    } catch (Throwable e) {
      LogUtil.logException(e);
    }

  }

  public final void stop() {
    // Clearing the flag ends run after its current pass. A TickThread is then started with this
    // loop.
    this.running = false;
    (new TickThread(this)).start();
  }

  /**
   * Joins the thread made by start, so start must have run first.
   */
  public final void waitForStop() throws InterruptedException {
    this.thread.join();
  }

  /**
   * Draws the active screen followed by the overlays.
   */
  public final void drawFrame() {
    // Set again after paint so changes made in paint do not reach the overlays.
    Renderer.screenWidth = Renderer.surfaceWidth;
    Renderer.screenHeight = Renderer.surfaceHeight;
    // The frame is cleared to Canvas2.clearColor before the screen draws.
    Canvas2.clear(Canvas2.clearColor);

    try {
      this.activeScreen.draw();
    } catch (Throwable e) {
      e.printStackTrace();
    }

    Renderer.screenWidth = Renderer.surfaceWidth;
    Renderer.screenHeight = Renderer.surfaceHeight;

    Canvas2.reset();
    // The mask dims the screen but sits under the stack top, the toast and the wait popup, which
    // are drawn after it in that order.
    if (StackManager.hasItems() || InputPanel.isShowing()) {
      Canvas2.drawMask();
    }

    StackManager.renderTop();
    if (MessageToast.showing) {
      MessageToast.instance.render();
    }

    if (WaitPopup.showing && WaitPopup.instance != null) {
      WaitPopup.instance.render();
    }

  }

  public final void returnToPrevious() {
    // previousScreen is set in run on each switch. 0 means none.
    if (this.activeScreen.previousScreen != 0) {
      Screen screen = (Screen) this.screens.get(this.activeScreen.previousScreen);
      if (screen != null) {
        // Going through switchScreen means the change still waits for the next tick.
        this.switchScreen(screen.getScreenId());
      }
    }

  }

  public final boolean hasScreen(int state) {
    return this.screens.containsKey(state);
  }

  public final Screen getActiveScreen() {
    return this.activeScreen;
  }

  @Override
  public final void run() {
	  long startTime;
    while (this.running) {
      startTime = System.currentTimeMillis();
      Renderer.tickCount = Renderer.tickCount + 1;
      this.activeScreen.tick();
      // While paused, screens keep ticking but nothing is drawn.
      if (!com.ralrilia.core.GameView.paused) {
        GameView.instance.render();
      }

      // The switch is applied after tick and render, so a frame never mixes two screens. The new
      // screen's previousScreen records the one being left, which returnToPrevious uses, and the
      // old screen's onExit runs before it is replaced.
      if (this.pendingScreen != -1) {
        Screen screen2 = (Screen) this.screens
            .get(Integer.valueOf(this.pendingScreen));
        if (screen2 != null) {
          screen2.previousScreen = this.currentScreen;
          this.currentScreen = this.pendingScreen;
          this.pendingScreen = -1;
          this.activeScreen.onExit();
          this.activeScreen = screen2;
        } else {
          // An id that is not in the map is logged and the request dropped, leaving the current
          // screen active.
          LogUtil.printWithStack("未注册的屏幕" + this.pendingScreen);
          this.pendingScreen = -1;
        }
      }

      if (MessageHandler.instance != null) {
        MessageHandler.instance.processPending();
      }

      // Runs every tick while all conditions hold: state 2, not the NO_RECONNECT screen, not
      // downloading an update, disconnects not ignored.
      if ((ClientState.status == 2) && this.currentScreen != Screen.NO_RECONNECT
          && !MessageHandler.downloadingUpdate && TcpClient.needReconnect()
          && !ClientState.ignoreDisconnect) {
        Renderer.logDebug("onDisconnected in app run");
        MessageHandler.instance.onDisconnected();
      }

      long elapsed = System.currentTimeMillis() - startTime;

      // one tick every 80 ms, at least 5 ms of sleep
      try {
        // For example, a 30 ms pass sleeps 50 ms, and a 95 ms pass sleeps only 5 ms.
        if (elapsed > 80) {
          Thread.sleep(5);
        } else {
          Thread.sleep(80 - elapsed);
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }

  }

}
