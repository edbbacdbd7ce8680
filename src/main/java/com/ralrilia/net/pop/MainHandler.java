/*
 * Runs UI-thread work for Main, chosen by the message's what code: 2 shows the activity's dialog,
 * 1 shows a long toast with obj as the text, 4 and 5 do nothing, and 6 reattaches the game layout.
 */
package com.ralrilia.net.pop;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import app.engine3.Renderer;

import com.ralrilia.core.GameView;

final class MainHandler extends Handler {
	final Main activity;

	MainHandler(Main ins) {
		activity = ins;
	}

	@Override
	public final void handleMessage(Message message) {
		super.handleMessage(message);
		
		if (message.what == 2) {
			activity.createDialog().show();
		} else if (message.what == 1) {
			Toast.makeText(Main.instance, (String) message.obj, Toast.LENGTH_LONG).show();
		} else if (message.what == 4) {
		} else if (message.what == 5) {
		} else if (message.what == 6) {
			Renderer.logDebug("reload");
			// Setting an empty TextView first detaches contentLayout, so it can be set again.
			// GameView.paused is held true across the swap.
			GameView.paused = true;
			TextView nullTxt =new TextView(Main.instance);
			activity.setContentView(nullTxt);
			activity.setContentView(Main.contentLayout);
			GameView.paused = false;
		
		}
	}
}
