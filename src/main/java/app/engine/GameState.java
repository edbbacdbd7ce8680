/*
 * Shared player record: an ItemInfo subclass created on the first getInstance call, plus static
 * session settings that include levels and counts for 8 tools.
 */
package app.engine;

public final class GameState extends ItemInfo {
    public static int roomId;
    public static boolean musicEnabled;
    public static int[] toolLevels;
    public static int[] toolCounts;
    public static boolean freeDraw;
    public static boolean dailyGoldTaken;
    public int energy, phone, membership;
    private static GameState instance;

    private GameState() {
        // The constructor stores itself in instance, which is why getInstance can ignore the
        // result of its new expression.
        instance = this;
        roomId = -1;
        musicEnabled = true;
        this.name = "";
        toolLevels = new int[8];
        for (int i = 0; i < toolLevels.length; i++) {
            toolLevels[i] = 0;
        }
        toolCounts = new int[8];
    }

    public static GameState getInstance() {
        if (instance == null) {
            new GameState();
        }
        return instance;
    }
}
