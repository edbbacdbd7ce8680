/*
 * Runs three ordered steps through the test host. Step a logs in as a guest and reaches the daily
 * reward window; step b makes a paid gold purchase; step c makes the extra-time and retry
 * purchases on the puzzle board. Host.sent finds the client's purchase report (10018), and
 * EgamePay.answerPaid switches the billing answer. The flag that b turns on stays on through c,
 * which turns it off at its end.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.engine.GameState;
import app.engine.dialog.MessageToast;
import app.engine2.Screen;
import app.engine3.StackManager;
import cn.egame.terminal.paysdk.EgamePay;
import com.ralrilia.core.GameConfig;
import com.ralrilia.net.pop.Host;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Purchases through the billing stand-in: refused as it answers by default, and reported to the
 * server (with the single-player retry and extra time granted) when a test makes it answer paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaymentTest {

	/**
	 * Waits up to 3 s until Host.sent(10018, 0) carries this type, failing otherwise, and then
	 * returns that message.
	 */
	static JSONObject bought(int type) {
		assertTrue(Host.until(() -> Host.sent(10018, 0) != null && Host.sent(10018, 0).optInt("type") == type, 3000));
		return Host.sent(10018, 0);
	}

	@Test
	public void a_unpaidPurchaseShowsTheFailureAndGrantsNothing() throws Exception {
		Host.start();
		Host.tap(330, 595);       // guest login: the daily reward window comes up
		assertTrue(PuzzleTest.on(Screen.START_SCREEN));
		assertTrue(Host.until(() -> StackManager.hasItems(), 3000));
		int gold = GameState.getInstance().gold;
		Host.tap(240, 565);       // its claim button buys a 10-yuan gold pack
		// The default refusal shows the failure toast with error code -1 and goes no further.
		assertEquals("支付请求发送失败,交易号:\t\t\t\t\ttools4,错误码:-1", ShadowToast.getTextOfLatestToast());
		Host.waitMs(1000);
		// A second later no report has been sent and gold is unchanged.
		assertNull(Host.sent(10018, 0));
		assertEquals(gold, GameState.getInstance().gold);
	}

	@Test
	public void b_paidPurchaseIsReportedToTheServer() throws Exception {
		int gold = GameState.getInstance().gold;
		EgamePay.answerPaid = true;
		Host.tap(240, 565);
		assertTrue(Host.until(() -> "成功支付10元".equals(MessageToast.instance.title), 3000));
		JSONObject buy = bought(0);
		assertEquals(10, buy.getInt("money"));
		assertEquals(GameState.getInstance().uid, buy.getInt("uid"));
		// Gold rises by exactly 1000 for the 10-yuan pack once the server's answer comes back.
		assertTrue(Host.until(() -> GameState.getInstance().gold == gold + 1000, 3000));
	}

	@Test
	public void c_paidRetryAndExtraTimeOnTheBoard() throws Exception {
		Host.tap(425, 165);       // closes the daily reward window
		Host.back();              // leaves the profile editor
		assertTrue(PuzzleTest.on(Screen.STATE_MATCH));
		PuzzleTest.enterAndPlay();
		PuzzleBoardScreen board = PuzzleTest.board;
		// extra time: 20 s more
		Host.tap(240, 765);
		assertEquals(1, bought(5).getInt("money"));
		// The limit was 60, so 20 s more gives 80.
		assertEquals(80, board.timeLimit);
		// the retry privilege: bought for today, saved, and the level starts again at once
		board.timeLimit = 1;
		PuzzleTest.press(PuzzleTest.dialog().okButton);
		assertEquals(5, bought(4).getInt("money"));
		int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		assertEquals(today, GameConfig.day);
		assertEquals(today, new JSONObject(new String(GameConfig.readConfig())).getInt("day"));
		assertFalse(StackManager.hasItems());
		// The limit is back to the level's 60 s, which shows that the level started again.
		assertEquals(60, board.timeLimit);
		assertTrue(Host.until(() -> board.state == board.STATE_PLAY, 8000));
		EgamePay.answerPaid = false;
	}
}
