package app.audio;

import app.platform.SoundPlayer;

import com.ralrilia.core.GameConfig;

public final class DebugLog {

	/**
	 * Passes the message to SoundPlayer.play only while GameConfig.logEnabled is set; otherwise it
	 * does nothing.
	 */
	public static void log(String message) {
		if (GameConfig.logEnabled) {
			SoundPlayer.getInstance();
			SoundPlayer.play(message);
		}

	}
}
