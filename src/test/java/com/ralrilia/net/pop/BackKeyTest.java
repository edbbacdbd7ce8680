/*
 * Walks one guest session through the back key on the 480x800 layout, where each press goes
 * through Host.back and waits 400 ms. It starts on a dialog, then the input panel, then the name
 * editor, a room, the single-player board and finally the menu. The steps only work in this order,
 * because each one begins on the screen the one before it left.
 */
package com.ralrilia.net.pop;

import static com.ralrilia.net.pop.ConnectionTest.drawn;
import static com.ralrilia.net.pop.ConnectionTest.guest;
import static com.ralrilia.net.pop.ConnectionTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.audio.InputPanel;
import app.engine2.Screen;
import app.engine3.StackManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The back key: top dialog, input panel, each screen's own step back, and leaving the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class BackKeyTest {

	@Before
	public void start() throws Exception {
		Host.start();
	}

	@Test
	public void backClosesHidesLeavesAndExits() throws Exception {
		// A new guest: the daily reward over the name editor
		guest();
		// A new guest lands on START_SCREEN with a dialog on the stack; one back pops it.
		assertTrue(Host.until(() -> screen() == Screen.START_SCREEN && StackManager.hasItems(), 8000));
		Host.back();
		assertFalse(StackManager.hasItems());
		// The name field opens the input panel; back hides it
		drawn();
		Host.tap(150, 630);
		assertTrue(InputPanel.isShowing());
		Host.back();
		assertFalse(InputPanel.isShowing());
		assertEquals(Screen.START_SCREEN, screen());
		// The name editor goes back to the menu
		Host.back();
		assertTrue(Host.until(() -> screen() == Screen.STATE_MATCH, 3000));
		// Back in a room leaves the table (d=13, answered by 1006)
		drawn();
		Host.tap(220, 370);
		// STATE_SCORE is the room; its first entry also opens help, which takes the first of the
		// two backs.
		assertTrue(Host.until(() -> screen() == Screen.STATE_SCORE, 5000));
		Host.back();   // closes the help the first room entry opens
		Host.back();
		assertTrue(Host.until(() -> screen() == Screen.STATE_MATCH, 3000));
		// Leaving the room sends d=13 with quit 0.
		assertEquals(0, Host.sent(10000, 13).getInt("quit"));
		// The single-player board returns to the menu
		drawn();
		Host.tap(240, 540);
		assertTrue(Host.until(() -> screen() == Screen.STATE_PUZZLE_BOARD, 5000));
		Host.back();
		assertTrue(Host.until(() -> screen() == Screen.STATE_MATCH, 3000));
		// The menu is a top-level screen: back leaves the game
		assertFalse(Host.main.isFinishing());
		Host.back();
		// isFinishing turning true shows that Main itself was closed.
		assertTrue(Host.main.isFinishing());
	}
}
