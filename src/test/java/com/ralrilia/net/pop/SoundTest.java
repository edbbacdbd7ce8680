/*
 * Checks that sound effects and background music follow the settings switches and the activity's
 * pause and resume. Effects are counted through Robolectric's record of what SoundPlayer's static
 * sound pool played, and effect ids are looked up in SoundPlayer's static name map, both by
 * reflection. The music player is Main's own, and Host.start runs before the test. Each switch is
 * tapped twice, off and then on, so the step after it starts from sound on.
 */
package com.ralrilia.net.pop;

import static com.ralrilia.net.pop.ConnectionTest.toMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.media.MediaPlayer;
import android.media.SoundPool;

import app.engine.dialog.SettingsScreen;
import app.engine3.StackManager;
import app.platform.SoundPlayer;

import com.ralrilia.core.GameConfig;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** Effects and background music, the settings switches, and the activity's pause and resume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class SoundTest {

	@Before
	public void start() throws Exception {
		Host.start();
	}

	/** Every effect the sound pool has played. */
	static List<ShadowSoundPool.Playback> played() {
		SoundPool pool = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
		// Robolectric's shadow of the pool keeps every play in order; the list grows with each
		// effect.
		return ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
	}

	static int effect(String name) {
		// A name missing from the map gives null, and unboxing it to int throws.
		return ReflectionHelpers.<Map<String, Integer>>getStaticField(SoundPlayer.class, "sounds").get(name);
	}

	@Test
	public void effectsAndMusicFollowTheSettingsAndTheActivity() throws Exception {
		MediaPlayer music = Host.main.musicPlayer;
		assertTrue(music.isPlaying());
		toMenu();
		// The settings button plays the button effect
		int n = played().size();
		Host.tap(180, 760);
		assertTrue(StackManager.stack.lastElement() instanceof SettingsScreen);
		assertEquals(n + 1, played().size());
		assertEquals(effect("button"), played().get(n).soundId);
		// Effects off: the button is silent
		Host.tap(300, 370);
		assertFalse(GameConfig.soundEnabled);
		Host.back();
		Host.tap(180, 760);
		// Unchanged count: with effects off, reopening settings plays nothing.
		assertEquals(n + 1, played().size());
		// Effects back on before the music checks.
		Host.tap(300, 370);

		// The activity's Instrumentation drives the pause and resume callbacks on Main directly.
		Instrumentation activity = ReflectionHelpers.getField(Host.main, "mInstrumentation");
		// Music off: it stops, and stays off through a pause and resume
		Host.tap(300, 274);
		assertFalse(music.isPlaying());
		activity.callActivityOnPause(Host.main);
		activity.callActivityOnResume(Host.main);
		// Resume does not restart music that the setting turned off.
		assertFalse(music.isPlaying());
		// Music on: it plays, pauses with the activity and resumes with it
		Host.tap(300, 274);
		assertTrue(music.isPlaying());
		activity.callActivityOnPause(Host.main);
		assertFalse(music.isPlaying());
		activity.callActivityOnResume(Host.main);
		assertTrue(music.isPlaying());
	}
}
