/*
 * A form that collects an account name and password twice and submits them as one JSON request.
 * update loads the label images and two toggles and resets the shared InputPanel. draw lays out
 * three labelled rows, the buttons and the panel's fields. On release, cancel clears the stored
 * local data and reopens login, the OK button validates and sends, and any other tap selects a
 * field in InputPanel.
 */
package app.screen;

import app.audio.InputPanel;
import app.engine.Assets;
import app.engine.GameLoop;
import app.game.ui.widget.SpriteToggle;
import app.engine2.Screen;
import app.engine.dialog.MessageToast;
import app.engine.dialog.WaitPopup;
import app.engine3.Renderer;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.TcpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class LoginScreen2 extends Screen {

	/**
	 * Read from the input panel when OK is released, then trimmed after validation.
	 */
	private String userName;
	private String password;
	private SpriteToggle backButton;
	
	/**
	 * Eleven slots filled from the login/ folder; draw uses the entries at indexes 0, 1, 2, 4, 5,
	 * 9 and 10.
	 */
	private Bitmap2[] labelImages;
	private SpriteToggle registerButton;

	public LoginScreen2() {
		screenId = Screen.STATE_LOGIN;
		GameLoop.instance.addScreen(this);
	}

	// accepts only printable ASCII without characters reserved in file names
	private static boolean isValidText(String input) {
		boolean isOK = false;

		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// The range '!' to '~' leaves out the space, control and non-ASCII characters, so all
			// of those fail. An empty string passes because the loop never runs.
			boolean isLetterOrDigit = (c >= '!') && (c <= '~');
			if (isLetterOrDigit && (c != '/') && (c != '\\') && (c != ':')
					&& (c != '*') && (c != '?') && (c != '"') && (c != '<')
					&& (c != '>') && (c != '|')) {
			} else {
				// Returns false on the first character that is refused.
				return isOK;
			}
		}
		isOK = true;
		return isOK;
	}

	/**
	 * Creates the images and toggles that draw and onPointerUp dereference, so it has to run
	 * before either of them.
	 */
	@Override
	public final void update() {
		labelImages = new Bitmap2[11];
		Assets.loadBitmaps("login/", labelImages);
		registerButton = new SpriteToggle(Assets.dialogOk);
		backButton = new SpriteToggle(Assets.dialogCancel);
		InputPanel.getInstance().reset(4);
	}

	@Override
	public final void draw() {

		Canvas2.drawImage(Assets.background.get(), 0, 0);
		Canvas2.drawImage(this.labelImages[0], 999, 99);

		Canvas2.drawImage(this.labelImages[4], 33, 86);
		Canvas2.drawImage(this.labelImages[1], 150, 112);
		Canvas2.drawImage(this.labelImages[0], 999, 269);

		Canvas2.drawImage(this.labelImages[5], 33, 256);
		Canvas2.drawImage(this.labelImages[2], 150, 282);
		Canvas2.drawImage(this.labelImages[0], 999, 439);
		Canvas2.drawImage(this.labelImages[9], 33, 426);
		Canvas2.drawImage(this.labelImages[10], 150, 452);

		// The OK and cancel buttons sit 40 pixels either side of the surface centre, and cancel
		// takes the OK button's y.
		registerButton.drawAt((Renderer.surfaceWidth / 2) - registerButton.getWidth() - 40, 662);
		backButton.drawAt((Renderer.surfaceWidth / 2) +40, registerButton.getY());
		Canvas2.restore();
		
		InputPanel.getInstance();
		InputPanel.drawAll();
	}

	@Override
	public final void tick() {
	}

	/**
	 * A rejected entry returns before clearAll runs, so the typed fields stay for correction.
	 */
	@Override
	public final void onPointerUp(int x, int y) {
		// Back clears the stored local data before reopening the login screen.
		if(Renderer.hitsButton(backButton, x, y)) {
			GameConfig.clearLocalData();
			GameConfig.goToLogin();
		}else if (Renderer.hitsButton(this.registerButton, x, y)) {
			userName = InputPanel.getInstance().firstWidget.getText();
			
			password = InputPanel.getInstance().getPasswordText();
			
			String confirmPassword = InputPanel.getInstance().getConfirmPasswordText();
			// Both fields must be non-empty and the password must equal its confirmation. A
			// password "abc" with confirmation "abd" shows the first toast and returns before any
			// character check.
			if ((this.userName.length() > 0) && (this.password.length() > 0)
					&& password.equals(confirmPassword)	) {
			} else {
				MessageToast.show("请正常填写账号信息，两密码要一致");
				return;
			}
			
			if(!isValidText(userName)) {
				MessageToast.show("用户名请用英文和数字以及常用符号");
				return;
			}
			if(!isValidText(password)) {
				MessageToast.show("密码请用英文和数字以及常用符号");
				return;
			}

			InputPanel.getInstance();
			// Fields are cleared only after all checks have passed, just before the request is
			// built.
			InputPanel.clearAll();
			
			userName = userName.trim();
			password = password.trim();

			WaitPopup.show("注册中...");
			WaitPopup.instance.closesOnBack = false;
			
			// Holds the value 1017 under "c", the name and password, and four GameConfig
			// identifiers. If a put throws, sendJson is not reached and the stack trace is
			// printed.
			JSONObject json = new JSONObject();
			try {
				json.put("c", 1017);
				json.put("name", userName.trim());
				json.put("pwd", password);
				json.put("game", GameConfig.gameId);
				json.put("code", GameConfig.code);
				json.put("version", GameConfig.version);
				json.put("cid", GameConfig.channelId);
				TcpClient.instance.sendJson(json);
			} catch (JSONException e) {	
				e.printStackTrace();
			}
		}else {
			// Any tap that hits neither button goes to the input panel to pick the field at that
			// point.
			InputPanel.selectAt(x, y);
		}
	}

	/**
	 * Drops both toggles, so draw and onPointerUp need update to run again before this screen is
	 * used.
	 */
	@Override
	public final void onExit() {
		registerButton = null;
		backButton = null;
		GameLoop.instance.removeScreen(this.screenId);
	}
}
