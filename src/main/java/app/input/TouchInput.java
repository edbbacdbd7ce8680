/*
 * Holds the touch state in static fields with no behaviour of their own, so every reader and
 * writer shares one copy.
 */
package app.input;

// The touch state: where the current touch was pressed, dragged and released.
// GameLoop writes it; scroll panels and boards take the drag delta from pressX/pressY.
// Press, down and drag positions are -1 while nothing is pressed.
public class TouchInput {
	public static int pressX = -1, pressY = -1;
	public static int downX = -1, downY = -1;
	public static int dragX = -1, dragY = -1;
	/**
	 * These have no -1 default and start at 0 until the first release is recorded.
	 */
	public static int releaseX, releaseY;
	public static boolean logTouches;
}
