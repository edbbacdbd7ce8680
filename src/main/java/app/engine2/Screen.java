/*
 * Base for the game's screens. Subclasses supply update, draw, tick and onExit and may override
 * the pointer and back hooks, which are empty here. getScreenId reports screenId, which stays 0
 * unless a subclass assigns it.
 */
package app.engine2;

/**
 * Screens must implement update, draw, tick and onExit. Pointer and key hooks do nothing by
 * default.
 */
public abstract class Screen {

	public int							previousScreen;
	protected int						screenId;

	/**
	 * ACTION_1 to ACTION_20 are the plain ints 1 to 20. Like the state ids below, they are static
	 * but not final, so any code can reassign them.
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
	 * Screen states, each the screenId of the screen that registers it. No screen registers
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

	 public abstract void update();

	public void onPointerDown(int x, int y) {
	}

	public abstract void draw();

	public void onPointerUp(int x, int y) {

	}


	public abstract void tick();

	public void onPointerMove(int x, int y) {
		
	}

	public abstract void onExit();

	public void onBack() {
	
	}

	public final int getScreenId() {
		return screenId;
	}
}
