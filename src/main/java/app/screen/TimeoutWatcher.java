/*
 * A background thread that waits for a login reply. It marks the LoginScreen's timeout as running,
 * then checks once a second until cancelTimeout clears the flag or more than 30 seconds have
 * passed since it started.
 */
package app.screen;

import app.engine.dialog.DialogScreen;
import app.engine3.StackManager;
import com.ralrilia.core.LogUtil;

final class TimeoutWatcher extends Thread {
   final LoginScreen screen;

   TimeoutWatcher(LoginScreen screen) {
      this.screen = screen;
   }

   @Override
   public final void run() {
      this.screen.timeoutRunning = true;
      this.screen.startTime = LogUtil.currentSeconds();

      while(this.screen.timeoutRunning) {
         try {
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
            ;
         }

         // No reply after 30: ask whether to keep waiting
         if(LogUtil.currentSeconds() - this.screen.startTime > 30) {
            // The dialog's buttons, tagged 1000 and 1001, report to LoginScreen.onEvent. The loop
            // ends once the dialog is pushed.
            DialogScreen dialog = new DialogScreen();
            dialog.setContent("提示", "网络超时,是否继续等待", 26);
            dialog.setButtons(1000, 1001, LoginScreen.instance);
            StackManager.push(dialog);
            break;
         }
      }

   }
}
