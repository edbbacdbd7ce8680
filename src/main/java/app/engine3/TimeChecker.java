/*
 * A background thread that polls every 500 ms and calls the listener's onTimeout once the elapsed
 * seconds exceed timeoutSeconds, then ends. A timeout of -1 never fires, so the thread runs until
 * stop is called. stop interrupts the thread that start created, so start must come first. The
 * static instance refers to the newest checker and is cleared on stop or timeout.
 */
package app.engine3;

import com.ralrilia.core.LogUtil;

// 时间检查器
public final class TimeChecker implements Runnable {

    private int timeoutSeconds;

    public Callback listener;

    private Thread thread;

    private boolean running;

    private int startTime;

    private static TimeChecker instance = null;

    public TimeChecker(int timeoutSeconds) {
        instance = this;
        this.timeoutSeconds = timeoutSeconds;
    }

    public final void start() {
        Renderer.logDebug("startTimeCheck");
        this.thread = new Thread(this);
        startTime = LogUtil.currentSeconds();
        running = true;
        thread.start();
    }

    public final void setListener(Callback listener) {
        this.listener = listener;
    }

    public final void stop() {
        Renderer.logDebug("stopTimeCheck");
        thread.interrupt();
        running = false;
        instance = null;
    }

    @Override
    public final void run() {

        while (running) {

            // Without a listener it keeps polling. For example, a timeout of 5 fires on the first
            // poll where at least 6 seconds have passed.
            if (timeoutSeconds != -1
                    && (LogUtil.currentSeconds() - startTime) > timeoutSeconds
                    && listener != null
                    && running) {
                listener.onTimeout();
                instance = null;
                break;
            }
            Renderer.logDebug("timecheck:" + (LogUtil.currentSeconds() - startTime));
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
        }

    }
}
