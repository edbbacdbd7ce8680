/*
 * Handles results of SMS payments started by PayHelper. On success it shows the amount paid and,
 * when logged in, reports the purchase to the server through TcpClient. It then applies effects
 * based on the payType, using PayHelper's static payMoney and payType. Cancel and failure only
 * show messages.
 */
package com.ralrilia.net.pop;

import app.engine.GameLoop;
import app.engine.GameState;
import app.screen.LoginScreen;
import app.screen.PuzzleBoardScreen;
import app.engine2.Screen;
import app.engine.dialog.MessageToast;
import app.platform.AppUtil;

import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePayListener;

import com.ralrilia.core.ClientState;
import com.ralrilia.core.GameConfig;
import com.ralrilia.core.TcpClient;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

final class PayListener implements EgamePayListener {
	
	@Override
	public final void payCancel(String orderId) {
		AppUtil.showToast("取消计费");
	}

	@Override
	public final void paySuccess(String code) {
		MessageToast.show("成功支付" + PayHelper.payMoney + "元");
		
		// The server report is sent only when ClientState.status is 2 and a positive uid is known.
		// It carries command 10018 with the money and the type.
		if(ClientState.status == 2&& GameState.getInstance().uid>0) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("c", 10018);
				jsonObj.put("money", PayHelper.payMoney);
				jsonObj.put("type", PayHelper.payType);

				if (GameState.getInstance().uid > 0) {
					jsonObj.put("uid", GameState.getInstance().uid);
				} else {
					jsonObj.put("account", LoginScreen.account);
				}
				TcpClient.sendJson(jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Type 4 stores today's day of the year in GameConfig.day, saves the settings, and
		// restarts the level if the puzzle board is showing. Type 5 only adds extra time on the
		// puzzle board.
		if (PayHelper.payType == 4) {
			GameConfig.day =  Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			LoginScreen.getInstance();
			LoginScreen.saveSettings();
			
			if (GameLoop.instance.getCurrentScreen() == Screen.STATE_PUZZLE_BOARD) {
				PuzzleBoardScreen.getInstance().restartLevel();
			}
		} else if (PayHelper.payType == 5) {
			if (GameLoop.instance.getCurrentScreen() == Screen.STATE_PUZZLE_BOARD) {
				PuzzleBoardScreen.getInstance().addExtraTime();
			}
		}

		// Cleared so a later success without a new startSmsPayment does not repeat a type effect;
		// payMoney is left unchanged.
		PayHelper.payType = 0;
	}

	@Override
	public final void payFailed(String code, int errorInt) {
		// Only shows the SDK's code and error number; payType and payMoney keep their values after
		// a failure.
		Toast.makeText(Main.instance, "支付请求发送失败,交易号:\t\t\t\t\t" + code + ",错误码:"
				+ errorInt, Toast.LENGTH_LONG).show();
	}
}
