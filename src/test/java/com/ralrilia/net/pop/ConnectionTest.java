package com.ralrilia.net.pop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;

import app.engine.GameLoop;
import app.engine.GameState;
import app.engine.dialog.DialogScreen;
import app.engine.dialog.MessageToast;
import app.engine.dialog.WaitPopup;
import app.engine2.Screen;
import app.engine2.Widget;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.screen.LoginScreen;

import com.ralrilia.core.ClientState;
import com.ralrilia.core.LogUtil;
import com.ralrilia.core.TcpClient;

import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Connection upkeep: the reconnect after a dropped link, heartbeats, resync, the login timeout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConnectionTest {

	@Before
	public void start() throws Exception {
		Host.start();
	}

	/**
	 * The id of the screen the game loop shows now.
	 */
	static int screen() {
		return GameLoop.instance.getCurrentScreen();
	}

	static boolean toast(String text) {
		// Waits up to 4 s for MessageToast to show exactly this title.
		return Host.until(() -> MessageToast.instance != null && text.equals(MessageToast.instance.title), 4000);
	}

	/** Taps a dialog button once the dialog has been drawn (drawing places it). */
	static void press(Widget button) {
		// A button's y is 0 until the dialog is drawn, so it is tapped only once y > 0, at its
		// centre.
		assertTrue(Host.until(() -> button.getY() > 0, 2000));
		Host.tap(button.getX() + button.getWidth() / 2, button.getY() + button.getHeight() / 2);
	}

	/** The next activity the app started (Main keeps the instrumentation of the class's first test). */
	static Intent started() {
		// Reads Main's private mInstrumentation and asks its Robolectric shadow for the next
		// started activity.
		return ReflectionHelpers.callInstanceMethod(shadowOf((Instrumentation) ReflectionHelpers.getField(Host.main, "mInstrumentation")), "getNextStartedActivity");
	}

	/** Lets the loop draw the current screen (drawing places its buttons). */
	static void drawn() {
		int tick = Renderer.tickCount;
		// Needs the tick count to rise by at least two, so a whole frame is drawn after the call.
		assertTrue(Host.until(() -> Renderer.tickCount > tick + 1, 2000));
	}

	/** Taps the login form's guest button. */
	static void guest() {
		drawn();
		Host.tap(330, 595);
	}

	/** Guest login from the login form, then back past the dialogs and the name editor: the menu. */
	static void toMenu() {
		// When the current screen is ACTION_2, the guest login runs first and waits for
		// START_SCREEN.
		if (screen() == Screen.ACTION_2) {
			guest();
			assertTrue(Host.until(() -> screen() == Screen.START_SCREEN, 8000));
		}
		// Pops every dialog; then one more back leaves the name editor, and the test waits for
		// STATE_MATCH.
		while (StackManager.hasItems()) {
			Host.back();
		}
		if (screen() == Screen.START_SCREEN) {
			Host.back();
		}
		assertTrue(Host.until(() -> screen() == Screen.STATE_MATCH, 3000));
		drawn();
	}

	/** The server closes the link: the reconnect wait shows, and the client asks for its session by uid. */
	static void dropAndReconnect(int uid) throws Exception {
		// Clearing received first means the sent(1009, 0) checks see only messages sent after the
		// drop.
		Host.server.received.clear();
		Host.server.drop();
		assertTrue(Host.until(() -> WaitPopup.showing && WaitPopup.instance != null && "正在重连".equals(WaitPopup.instance.title), 3000));
		assertTrue(Host.until(() -> Host.sent(1009, 0) != null, 5000));
		assertEquals(uid, Host.sent(1009, 0).getInt("uid"));
		assertTrue(Host.until(() -> !WaitPopup.showing, 3000));
		// After the wait popup closes, ClientState.status must be 2.
		assertEquals(2, ClientState.status);
	}

	@Test
	public void a_heartbeatsKeepTheLink() throws Exception {
		// First: the server lists a link (for drop and push) from the client's first message on
		Host.server.received.clear();
		// Both clocks are set relative to one reading of the seconds counter.
		int now = LogUtil.currentSeconds();
		// Nothing sent for 21 s and nothing heard for 45 s (the link counts as dead after 50 s)
		ReflectionHelpers.setStaticField(TcpClient.class, "connectTime", now - 21);
		ReflectionHelpers.setStaticField(TcpClient.class, "lastActiveTime", now - 45);
		assertTrue(Host.until(() -> Host.sent(1008, 0) != null, 3000));
		// The heartbeat's answer moves lastActiveTime to now or later, so needReconnect stays
		// false.
		assertTrue(Host.until(() -> ReflectionHelpers.<Integer>getStaticField(TcpClient.class, "lastActiveTime") >= now, 3000));
		assertFalse(TcpClient.needReconnect());
	}

	@Test
	public void b_refusedReconnectTakesTheReloginPath() throws Exception {
		// Not logged in yet: the server knows no session for uid -1
		dropAndReconnect(-1);
		assertTrue(toast("重连失败,重新登录"));
		assertEquals(Screen.ACTION_2, screen());
	}

	@Test
	public void c_unansweredLoginOffersToWait() throws Exception {
		LoginScreen login = LoginScreen.getInstance();
		// The server stays locked until the dialog is handled, so the login's answer can only come
		// after this block, and START_SCREEN is checked outside it.
		synchronized (Host.server) {
			// The server handles nothing while this is held: the login gets no answer
			guest();
			assertTrue(Host.until(() -> ReflectionHelpers.<Boolean>getField(login, "timeoutRunning"), 5000));
			// Moves startTime 31 s back so the timeout check fires and shows its dialog.
			ReflectionHelpers.setField(login, "startTime", LogUtil.currentSeconds() - 31);
			assertTrue(Host.until(StackManager::hasItems, 3000));
			DialogScreen dialog = (DialogScreen) StackManager.stack.lastElement();
			assertEquals("提示", dialog.title);
			// Wait on
			press(dialog.okButton);
			assertFalse(StackManager.hasItems());
		}
		assertTrue(Host.until(() -> screen() == Screen.START_SCREEN, 8000));
	}

	@Test
	public void d_droppedLinkReconnectsTheSession() throws Exception {
		toMenu();
		dropAndReconnect(GameState.getInstance().uid);
		assertTrue(GameState.getInstance().uid > 0);
		assertEquals(Screen.STATE_MATCH, screen());
	}

	@Test
	public void e_messagesInAnotherLayoutAreAllRead() throws Exception {
		toMenu();
		// Two notices in one write, the first with spaces, its own key order and an unescaped slash
		for (Object link : new ArrayList<Object>(ReflectionHelpers.<List<Object>>getField(Host.server, "conns"))) {
			synchronized (link) {
				ReflectionHelpers.<OutputStream>getField(link, "out").write("{ \"str\": \"a/b\", \"c\": 10005 }{\"c\":10005,\"str\":\"第二\"}".getBytes("UTF-8"));
			}
		}
		press(NoticeTest.dialog(null, "a/b").okButton);
		press(NoticeTest.dialog(null, "第二").okButton);
		assertFalse(StackManager.hasItems());
	}

	@Test
	public void f_aLinkThatTakesNoWritesIsReplaced() throws Exception {
		toMenu();
		// Runs twice: first with a message queued by sendCommand, then with a request from
		// sendRequest.
		for (int pending = 0; pending < 2; pending++) {
			// The link stops taking writes while it still reads: a queued message, then the pending
			// request, is retried every 500 ms
			Thread writer = ReflectionHelpers.getField(ReflectionHelpers.getField(TcpClient.instance, "sender"), "writerThread_");
			// An unconnected SocketChannel takes the place of the static channel, so writes on it
			// fail while the client keeps running.
			ReflectionHelpers.setStaticField(TcpClient.class, "channel", SocketChannel.open());
			if (pending == 0) {
				TcpClient.sendCommand(1008);
			} else {
				TcpClient.instance.sendRequest(new JSONObject().put("c", 1008));
			}
			assertTrue(toast("网络有问题，请检查"));
			// Nothing heard for 51 s: the old link stops, its writer ends, a new link asks for the session
			Host.server.received.clear();
			ReflectionHelpers.setStaticField(TcpClient.class, "lastActiveTime", LogUtil.currentSeconds() - 51);
			assertTrue(Host.until(() -> Host.sent(1009, 0) != null, 8000));
			assertTrue(Host.until(() -> !writer.isAlive(), 3000));
			assertTrue(Host.until(() -> !WaitPopup.showing, 3000));
		}
	}

	@Test
	public void g_resync() throws Exception {
		toMenu();
		// Battle room, ready: the round starts
		Host.tap(220, 370);
		assertTrue(Host.until(() -> screen() == Screen.STATE_SCORE, 5000));
		Host.back();   // closes the help the first room entry opens
		drawn();
		Host.tap(125, 670);
		assertTrue(Host.until(() -> screen() == Screen.SCREEN_GAME, 5000));
		// where=0 (no table) leaves the round for the menu
		Host.push("{\"c\":10007,\"where\":0}");
		assertTrue(Host.until(() -> screen() == Screen.STATE_MATCH, 3000));
		// where=1 with a table not playing: back into the room
		GameState me = GameState.getInstance();
		// start 0 marks the table as not playing; the own uid is not ready and uid 1001 is ready.
		Host.push("{\"c\":10007,\"where\":1,\"game\":{\"start\":0,\"userlist\":[{\"name\":\"" + me.name
				+ "\",\"paiming\":0,\"win\":0,\"lose\":0},{\"name\":\"x\",\"paiming\":1,\"win\":0,\"lose\":0,\"gold\":0,\"uid\":1001,\"lv\":1}],"
				+ "\"statelist\":[{\"uid\":" + me.uid + ",\"ready\":0},{\"uid\":1001,\"ready\":1}]}}");
		assertTrue(Host.until(() -> screen() == Screen.STATE_SCORE, 3000));
	}
}
