/*
 * Loads a fixed set of short sounds from the assets folder into one SoundPool and plays them by
 * key. loadSounds must run before play, because it creates both the pool and the key-to-id map;
 * calling it again replaces both. The keys are the names given to sounds.put, plus combo1 to
 * combo12 from loadComboSounds.
 */
package app.platform;

import app.engine3.Renderer;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ralrilia.net.pop.Main;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

// 声音播放器
public final class SoundPlayer
{
	private static SoundPlayer instance = null;
	
	public static SoundPlayer getInstance()
	{
		if (instance == null){
			instance = new SoundPlayer();
		}
		return instance;
	}

	/** 声音集合  */
	private static Map sounds;

	/** 声音池  */
	private static SoundPool soundPool;

	/** 播放声音 */
	public static void play(String s)
	{
		// Unknown keys are only logged. Known ones play at full volume on both channels, with
		// priority 0, no loop and normal rate.
		Integer id = (Integer) sounds.get(s);
		if (id != null) {
		
			soundPool.play(id, 1, 1, 0, 0, 1);
		} else {
			Renderer.logDebug("play " + s + " null");
		}

	}

	/** 加载所有的资源声音  */
	public static void loadSounds() throws IOException
	{
		sounds = new HashMap();
		// Allows up to five simultaneous streams on the music stream.
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		//go
		AssetFileDescriptor afd= Main.instance.getAssets().openFd( "sound/go.mp3");
		// SoundPool.load returns an id at once while decoding goes on in the background, so a play
		// right after loading may be silent. Each descriptor is closed once load has taken it.
		sounds.put("go", soundPool.load(afd,1));
		afd.close();
	
		//bom
		afd=Main.instance.getAssets().openFd( "sound/homobombm2.mp3");
		sounds.put("homobombm2", soundPool.load(afd,1));
		afd.close();
		
		afd=Main.instance.getAssets().openFd( "sound/nightbombm.mp3");
		sounds.put("nightbombm", soundPool.load(afd,1));
		afd.close();
		
		//ready
		afd=Main.instance.getAssets().openFd( "sound/ready.mp3");
		sounds.put("ready", soundPool.load(afd,1)); 
		afd.close();
		
		//drag
		afd=Main.instance.getAssets().openFd( "sound/drag.mp3");
		sounds.put("drag", soundPool.load(afd,1)); 
		afd.close();
		
		//button
		afd=Main.instance.getAssets().openFd( "sound/button.wav");
		sounds.put("button", soundPool.load(afd,1)); 
		afd.close();
		
		//cut
		afd=Main.instance.getAssets().openFd( "sound/cut.wav");
		sounds.put("cut", soundPool.load(afd,1)); 
		afd.close();
		
		
		//wrong
		afd=Main.instance.getAssets().openFd( "sound/wrong.wav");
		sounds.put("wrong", soundPool.load(afd,1)); 
		afd.close();
		
		afd=Main.instance.getAssets().openFd( "sound/attack.mp3");
		sounds.put("attack", soundPool.load(afd,1)); 
		afd.close();
		
		afd=Main.instance.getAssets().openFd( "sound/attacked.mp3");
		sounds.put("attacked", soundPool.load(afd,1)); 
		afd.close();
		
		afd=Main.instance.getAssets().openFd( "sound/ring.wav");
		sounds.put("ring", soundPool.load(afd,1)); 
		afd.close();
				
		loadComboSounds();
	
	}

	/** 读取连击声音文件 */
	private static void loadComboSounds() throws IOException
	{
		//十二个连击声音
		for(int i = 1; i <= 12; i++){
			// Expects combo1.wav through combo12.wav. A missing one throws IOException out of
			// loadSounds, leaving the sounds already loaded in place.
			String f = "sound/combo" + i +".wav";
			AssetFileDescriptor afd= Main.instance.getAssets().openFd(f);
			sounds.put("combo"+ i, soundPool.load(afd,1)); 
			afd.close();
		}
	}


}
