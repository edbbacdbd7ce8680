/*
 * A queued toast. show appends a message and starts one worker thread, which moves each message
 * into title in turn and holds it for 800 ms until the queue is empty. instance, messageQueue,
 * showing and worker are static and shared between the caller's thread and the worker; the queue
 * relies on Vector's synchronised methods. render reads title every frame, so it draws whichever
 * message the worker set last.
 */
package app.engine.dialog;

import app.engine2.Window;
import app.engine3.Renderer;
import app.platform.graphics.Canvas2;

import java.util.Vector;

public final class MessageToast extends Window implements Runnable {

    public static MessageToast instance;
    private static Vector messageQueue;
    public static boolean showing;
    private static Thread worker;

    static {
        MessageToast.messageQueue = new Vector();
    }

    /**
     * Private, so the only instance is the one show creates lazily and stores in instance.
     */
    private MessageToast() {
        super();
        instance = this;
    }

    public static void show(String msg) {
        MessageToast.showing = true;
        if(MessageToast.instance == null) {
            new MessageToast();
        }

        MessageToast.messageQueue.add(msg);
        Renderer.logDebug("show:" + msg);
        // A null worker means none is running, so repeated show calls feed the running thread; the
        // worker clears this field itself when it finishes.
        if(MessageToast.worker == null) {
            MessageToast.worker = new Thread(MessageToast.instance);
            MessageToast.worker.start();
        }
    }

    @Override
    public final void render() {
        Canvas2.reset();
        // originX and originY are recomputed every frame to centre the frame, and onTouchUp
        // hit-tests against these values.
        this.originX = (Renderer.screenWidth - app.engine.Assets.toastFrame.get().bitmap.getWidth()) / 2;
        this.originY = (Renderer.screenHeight - app.engine.Assets.toastFrame.get().bitmap.getHeight()) / 2;
        Canvas2.drawImage(app.engine.Assets.toastFrame.get(), 999, 999);
        Canvas2.setColor(0xFFFFFF);
        Canvas2.setTextSize(26);
        if(this.title != null) {
            Canvas2.drawText(this.title, 999, 999);
        }
    }

    @Override
    public final void onTouchUp(int x, int y) {
        // tapping the right edge of the frame skips the remaining messages
        if(Renderer.isPointInRect(this.originX + app.engine.Assets.toastFrame.get().bitmap.getWidth() - 54, this.originY, 58, app.engine.Assets.toastFrame.get().bitmap.getHeight(), x, y)) {
            // The interrupt ends only the current 800 ms wait early; run catches the exception and
            // moves on to the next queued message.
            this.worker.interrupt();
        }
    }

    @Override
    public final void run() {
        while(!MessageToast.messageQueue.isEmpty()) {
            this.title = (String)MessageToast.messageQueue.remove(0);
            MessageToast.showing = true;
            try {
                Thread.sleep(800L);
            }
            catch(InterruptedException e) {}
        }

        // Once the queue drains, the state is reset, so the next show starts a fresh thread and
        // render draws no text.
        MessageToast.showing = false;
        MessageToast.worker = null;
        this.title = null;
    }
}
