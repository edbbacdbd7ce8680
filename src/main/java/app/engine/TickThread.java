/*
 * Background thread that wakes every 500 ms until the GameLoop's running flag becomes true,
 * letting MessageHandler process pending messages each time; an interrupt only cuts one sleep
 * short.
 */
package app.engine;

import com.ralrilia.core.MessageHandler;

final class TickThread extends Thread {
    final GameLoop target;

    TickThread(GameLoop loop) {
        this.target = loop;
    }

    @Override
    public final void run() {
        while (!this.target.running) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            if (MessageHandler.instance != null) {
                MessageHandler.instance.processPending();
            }
        }
    }
}
