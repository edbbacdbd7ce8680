package app.screen;

/** Board-refill worker. Runs {@code resetBlocks} off the UI loop. */
final class GameThread extends java.lang.Thread {
    final PuzzleBoardScreen game;

    GameThread(PuzzleBoardScreen game) { this.game = game; }

    /**
     * resetBlocks runs here, concurrently with the thread that called start().
     */
    @Override
    public final void run() {
        game.resetBlocks();
    }
}
