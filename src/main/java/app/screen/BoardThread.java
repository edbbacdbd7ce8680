/*
 * Thread whose run calls resetBlocks on the GameScreen passed in, away from the calling thread.
 */
package app.screen;

/** Board-refill thread. */
final class BoardThread extends Thread {
    final GameScreen board;

    BoardThread(GameScreen board) {
        this.board = board;
    }

    @Override
    public final void run() {
        this.board.resetBlocks();
    }
}
