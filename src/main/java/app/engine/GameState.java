package app.engine;

public final class GameState extends ItemInfo {
    public static int selectedIndex;
    public static boolean musicEnabled;
    public static int[] tileCounts;
    public static int[] tileLevels;
    public static boolean paused;
    public static boolean gameOver;
    public int energy, phone, membership;
    private static GameState instance;

    private GameState() {
        instance = this;
        selectedIndex = -1;
        musicEnabled = true;
        this.name = "";
        tileCounts = new int[8];
        for (int i = 0; i < tileCounts.length; i++) {
            tileCounts[i] = 0;
        }
        tileLevels = new int[8];
    }

    /**
     * Lazy singleton. The constructor also sets the shared static fields, so they take their
     * defaults on the first getInstance call.
     */
    public static GameState getInstance() {
        if (instance == null) {
            new GameState();
        }
        return instance;
    }
}
