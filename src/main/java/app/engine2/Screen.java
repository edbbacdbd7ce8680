package app.engine2;

/**
 * Screens must implement update, draw, onEnter and onExit. Pointer and key hooks do nothing by
 * default.
 */
public abstract class Screen {

	public int							flags;
	protected int						lastState;

	/**
	 * Plain non-final values 1 to 20.
	 */
	public static int				ACTION_1		= 1;
	public static int				ACTION_2		= 2;
	public static int				ACTION_3		= 3;
	public static int				ACTION_4		= 4;
	public static int				ACTION_5		= 5;
	public static int				ACTION_6		= 6;
	public static int				ACTION_7		= 7;
	public static int				ACTION_8		= 8;
	public static int				ACTION_9		= 9;
	public static int				ACTION_10		= 10;
	public static int				ACTION_11		= 11;
	public static int				ACTION_12		= 12;
	public static int				ACTION_13		= 13;
	public static int				ACTION_14		= 14;
	public static int				ACTION_15		= 15;
	public static int				ACTION_16		= 16;
	public static int				ACTION_17		= 17;
	public static int				ACTION_18		= 18;
	public static int				ACTION_19		= 19;
	public static int				ACTION_20		= 20;

	/**
	 * Screen states, each the lastState of the screen that registers it. No screen registers
	 * NO_RECONNECT.
	 */
	public static int				STATE_LOGIN		= 4;
	public static int				STATE_MATCH		= 5;
	public static int				SCREEN_GAME		= 6;
	public static int				STATE_SCORE		= 7;
	public static int				STATE_GAME_OVER	= 8;
	public static int				STATE_PUZZLE_BOARD	= 9;
	public static int				START_SCREEN	= 10;
	public static int				NO_RECONNECT	= 99;

	/**
	 * These lifecycle hooks are static and empty, so subclasses can hide them but not override
	 * them.
	 */
	public static void onCreate() {

	}

	public static void onPause() {
	}


	public static void onResume() {
	}

	public static void onDestroy() {
		
	}
	 public abstract void update();

	public void onPointerDown(int x, int y) {
	}

	public abstract void draw();

	public void onPointerUp(int x, int y) {

	}


	public abstract void onEnter();

	public void onPointerMove(int x, int y) {
		
	}

	public abstract void onExit();

	public void onKeyPress() {
	
	}

	public final int getLastState() {
		return lastState;
	}
}
