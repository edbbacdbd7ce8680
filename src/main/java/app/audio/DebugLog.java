package app.audio;

import app.platform.SoundPlayer;

import com.ralrilia.core.GameConfig;

public final class DebugLog {

	/**
	 * Plays the named sound through SoundPlayer.play only while GameConfig.soundEnabled is set;
	 * otherwise it does nothing.
	 */
	public static void play(String name) {
		if (GameConfig.soundEnabled) {
			SoundPlayer.getInstance();
			SoundPlayer.play(name);
		}

	}
}
