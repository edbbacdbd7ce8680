package app.audio;

import app.platform.SoundPlayer;

import com.ralrilia.core.GameConfig;

public final class DebugLog {

	/**
	 * Passes the message to SoundPlayer.play only while GameConfig.soundEnabled is set; otherwise it
	 * does nothing.
	 */
	public static void log(String message) {
		if (GameConfig.soundEnabled) {
			SoundPlayer.getInstance();
			SoundPlayer.play(message);
		}

	}
}
