/*
 * Drives the lucky draw, the tool shop, skill upgrades, paid packs and the daily reward window by
 * tapping, and checks the messages sent and the coins in GameState afterwards. Each test reaches
 * the lobby through LobbyTest.toLobby and reads private screen fields through LobbyTest.field.
 * Anything that costs money goes to payment, which answers unpaid: assertUnpaid checks the failure
 * toast names the product and that no 10018 went out. Tests that lower gold with setGold end with
 * syncGold or the draw's back button, so the client holds the server's gold again.
 */
package com.ralrilia.net.pop;

import static com.ralrilia.net.pop.LobbyTest.field;
import static com.ralrilia.net.pop.LobbyTest.setGold;
import static com.ralrilia.net.pop.LobbyTest.toLobby;
import static com.ralrilia.net.pop.LobbyTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.dialog.ChallengeBuyScreen;
import app.engine.dialog.DialogScreen;
import app.engine.dialog.GiftScreen;
import app.engine.dialog.MessageToast;
import app.engine.dialog.RewardScreen;
import app.engine.dialog.UpgradeScreen;
import app.engine.dialog.WaitPopup;
import app.engine2.Widget;
import app.engine3.StackManager;
import app.screen.LuckyDrawScreen;
import app.screen.MatchScreen;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Lucky draw, the tool shop, skill upgrades, the paid packs and the daily reward window. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ShopTest {

	static int gold() {
		return GameState.getInstance().gold;
	}

	static LuckyDrawScreen openDraw() {
		Host.tap(410, 665);   // the swinging prize picture
		// The tap only starts the switch; the draw screen is polled for until it becomes the
		// active one.
		assertTrue(Host.until(() -> GameLoop.instance.getActiveScreen() instanceof LuckyDrawScreen, 3000));
		return (LuckyDrawScreen) GameLoop.instance.getActiveScreen();
	}

	/** Opens and leaves the lucky draw: its c=1021 brings the server's gold again. */
	static void syncGold() {
		openDraw();
		// The draw screen's back button.
		Host.tap(455, 775);
		assertTrue(Host.until(() -> GameLoop.instance.getActiveScreen() instanceof MatchScreen, 3000));
		Host.waitMs(300);
	}

	/** Waits for the spin to end and returns the coins the shown prize is worth (0 for a tool prize). */
	static int prize(LuckyDrawScreen draw, long ms) throws Exception {
		assertTrue(Host.until(() -> {
			try {
				// A spin is over when "drawing" is false and a message has been set; an exception
				// from the reflective read counts as not over yet.
				return !(Boolean) field(draw, "drawing") && field(draw, "message") != null;
			} catch (Exception e) {
				return false;
			}
		}, ms));
		// Takes the first number before the coin word: a message holding 120 and that word gives
		// 120; a tool prize has no match and gives 0.
		Matcher m = Pattern.compile("(\\d+)金币").matcher((String) field(draw, "message"));
		return m.find() ? Integer.parseInt(m.group(1)) : 0;
	}

	/** The payment stand-in answers unpaid: the program's failure toast names the product. */
	static void assertUnpaid(String product) {
		String toast = ShadowToast.getTextOfLatestToast();
		// String.valueOf makes the failure message print "null" when no toast showed; the comma
		// after the product keeps "tools1" from matching "tools12".
		assertTrue(String.valueOf(toast), toast != null && toast.contains(product + ","));
		assertNull("nothing is granted", Host.sent(10018, 0));
		// Cleared so the next assertUnpaid can only see a toast raised after this one.
		ShadowToast.reset();
	}

	@Test
	public void luckyDrawFreePaidAndTenThenBack() throws Exception {
		toLobby();
		// The day's first login comes with one free draw.
		assertTrue("a free draw is offered after the day's first login", GameState.freeDraw);
		LuckyDrawScreen draw = openDraw();
		int coins = gold();
		Host.tap(345, 565);
		// The free draw is sent with t=0; the paid single draw below uses t=1 and ten at once t=2.
		assertEquals(0, Host.sent(10000, 32).getInt("t"));
		assertEquals(coins + prize(draw, 8000), gold());
		assertFalse("the free draw is once", GameState.freeDraw);
		coins = gold();
		Host.tap(258, 556);
		assertEquals(1, Host.sent(10000, 32).getInt("t"));
		// A paid draw costs 50: with 1000 coins and a 120 prize the client should hold 1070.
		assertEquals(coins - 50 + prize(draw, 8000), gold());

		Host.tap(368, 556);   // ten at once: a list of the prizes at the end
		assertEquals(2, Host.sent(10000, 32).getInt("t"));
		assertTrue(Host.until(() -> top() instanceof DialogScreen, 25000));
		Host.waitMs(300);   // drawn once: its button has a place
		DialogScreen list = (DialogScreen) top();
		assertEquals("奖项清单", list.title);
		String text = String.join("", (String[]) field(list.body, "lines")).trim();
		// Ten prizes each followed by a space give ten spaces; trim removes the last, so 9 remain.
		assertEquals("ten prizes, each followed by a space: " + text, 9, text.length() - text.replace(" ", "").length());
		LobbyTest.tapWidget(list.okButton);
		assertFalse(StackManager.hasItems());
		coins = gold();
		Host.tap(258, 556);   // the next draw shows its own prize, not the list again
		assertEquals(coins - 50 + prize(draw, 8000), gold());
		assertFalse(StackManager.hasItems());
		synchronized (Host.server) {
			// The server handles nothing while this is held: the spin gives up after 10 s
			Host.tap(258, 556);
			assertTrue(Host.until(() -> MessageToast.instance != null && "超时,请检查网络".equals(MessageToast.instance.title), 14000));
		}
		// Once the lock is released the server handles the held request.
		Host.waitMs(1000);   // the late answer arrives
		JSONObject late = Host.sent(10000, 32);
		Host.tap(258, 556);   // and the next draw goes on
		// A new 10000/32 object shows the draw after the timeout was sent.
		assertTrue(Host.until(() -> Host.sent(10000, 32) != late, 3000));
		prize(draw, 8000);

		ShadowToast.reset();
		// 30 coins is below the 50 a draw costs.
		setGold(30);
		JSONObject bet = Host.sent(10000, 32), info = Host.sent(1021, 0);
		Host.tap(258, 556);
		assertUnpaid("tools4");
		// assertSame: the latest draw request is the one from before, so no draw went out.
		assertSame("too few coins: no draw", bet, Host.sent(10000, 32));
		Host.tap(455, 775);   // back: c=1021, whose 1020 answer brings the server's gold again
		assertTrue(Host.sent(1021, 0) != null && Host.sent(1021, 0) != info);
		// Waits until the lobby is back and gold is no longer the local 30.
		assertTrue(Host.until(() -> GameLoop.instance.getActiveScreen() instanceof MatchScreen && gold() != 30, 3000));
	}

	@Test
	public void tooLittleGoldGoesToPaymentInsteadOfBuying() throws Exception {
		toLobby();
		ShadowToast.reset();
		setGold(30);
		// Kept so the assertSame checks below can prove no buy or upgrade request was sent.
		JSONObject buy = Host.sent(10000, 24), up = Host.sent(10000, 25);
		Host.tap(55, 760);
		Host.tap(200, 270);   // a tool row, then OK
		Host.tap(130, 437);
		assertUnpaid("tools4");
		assertSame(buy, Host.sent(10000, 24));
		Host.tap(430, 185);
		Host.tap(310, 760);
		Host.tap(200, 270);   // a skill row
		assertUnpaid("tools4");
		assertSame(up, Host.sent(10000, 25));
		Host.tap(415, 175);
		// Brings back the server's gold in place of the locally set 30.
		syncGold();
	}

	@Test
	public void buyingToolsWithGold() throws Exception {
		toLobby();
		Host.tap(55, 760);
		assertTrue(top() instanceof ChallengeBuyScreen);
		// Index 5 is the tool the first shop row sells.
		int coins = gold(), count = GameState.toolCounts[5];
		Host.tap(200, 270);   // the first tool row: five at a time
		Host.tap(130, 437);
		JSONObject sent = Host.sent(10000, 24);
		assertEquals(5, sent.getInt("type"));
		assertEquals(5, sent.getInt("num"));
		// The count rises by the five bought only when the server's answer arrives.
		assertTrue(Host.until(() -> GameState.toolCounts[5] == count + 5, 3000));
		// Gold falls by the cost the client put in its own request.
		assertEquals(coins - sent.getInt("cost"), gold());
		// a cost bar opened in the 1V1 list closes when the tool tab resets the rows
		ChallengeBuyScreen shop = (ChallengeBuyScreen) top();
		LobbyTest.tapWidget((Widget) field(shop, "cancelButton"));
		Host.tap(100, 200);   // the list title: the 1V1 list
		Host.tap(200, 270);
		LobbyTest.tapWidget((Widget) field(shop, "toolTab"));
		LobbyTest.tapWidget((Widget) field(shop, "confirmButton"));
		assertSame("nothing bought at the old row's cost", sent, Host.sent(10000, 24));
		Host.tap(430, 185);
		assertFalse(StackManager.hasItems());
	}

	@Test
	public void upgradingASkillShowsTheNewLevel() throws Exception {
		toLobby();
		Host.tap(310, 760);
		assertTrue(top() instanceof UpgradeScreen);
		int level = GameState.toolLevels[0], tools = GameState.toolCounts[0], coins = gold();
		Host.tap(200, 270);
		JSONObject sent = Host.sent(10000, 25);
		assertEquals(0, sent.getInt("t"));
		// Also waits for the wait popup to close, so the answer has been fully handled before gold
		// is read.
		assertTrue(Host.until(() -> GameState.toolLevels[0] == level + 1 && !WaitPopup.showing, 3000));
		assertEquals("the tool count stays", tools, GameState.toolCounts[0]);
		assertEquals(coins - sent.getInt("price"), gold());
		Host.tap(415, 175);
	}

	@Test
	public void packsGoToPaymentAndNothingIsGranted() throws Exception {
		toLobby();
		ShadowToast.reset();
		int coins = gold();
		Host.tap(55, 760);
		Host.tap(240, 655);   // gift tab
		Host.tap(240, 270);
		assertUnpaid("tools12");
		Host.tap(390, 655);   // gold tab
		Host.tap(240, 270);
		assertUnpaid("tools1");
		Host.tap(430, 185);
		Host.tap(310, 760);
		Host.tap(240, 675);   // upgrade all
		assertUnpaid("tools7");
		Host.tap(415, 175);
		// A 10000 notice with d=29 and t=5 opens the gift offer.
		Host.push("{\"c\":10000,\"d\":29,\"t\":5}");
		assertTrue(top() instanceof GiftScreen);
		Host.tap(240, 550);
		assertUnpaid("tools19");   // outside a room the offer is the battle variant
		assertFalse(StackManager.hasItems());
		// After four unpaid purchases gold is unchanged.
		assertEquals(coins, gold());
	}

	@Test
	public void dailyRewardWindowAndPurchaseNotices() throws Exception {
		toLobby();
		ShadowToast.reset();
		int coins = gold();
		// The pushed 10019 opens the reward window with con as the claimed count and adds num to
		// gold at once.
		Host.push("{\"c\":10019,\"num\":40,\"con\":3}");
		RewardScreen reward = (RewardScreen) top();
		assertEquals(3, reward.claimedCount);
		assertEquals(coins + 40, gold());
		Host.tap(240, 566);   // claim goes to payment
		assertUnpaid("tools4");
		Host.tap(425, 162);
		assertFalse(StackManager.hasItems());
		// Purchase notices from the server.
		Host.push("{\"c\":10002,\"tel\":1}");
		// 10002 shows a purchase toast; 10003 shows the server's own message.
		assertTrue(Host.until(() -> "购买成功".equals(app.engine.dialog.MessageToast.instance.title), 3000));
		Host.push("{\"c\":10003,\"msg\":\"充值未到账\"}");
		assertTrue(Host.until(() -> "充值未到账".equals(app.engine.dialog.MessageToast.instance.title), 3000));
		// Leaves the lobby in the same gold state the other tests expect.
		syncGold();
	}
}
