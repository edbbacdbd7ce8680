/*
 * Full-screen game activity that fixes a 480x800 portrait surface, hosts the GameView inside a
 * FrameLayout, and routes touch and key input to GameLoop, InputPanel and StackManager. It owns
 * the looping background music and a partial wake lock: both are started in onCreate or onResume,
 * and the lock is released in onPause or onDestroy. On pause it swaps the content view out.
 * onResume then starts a ReloadThread, which after a delay makes MainHandler put the same
 * contentLayout back. instance and contentLayout are static so the handler and the payment classes
 * can reach the activity.
 */
package com.ralrilia.net.pop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.audio.InputPanel;
import app.engine.GameLoop;
import app.engine3.Renderer;
import app.engine3.StackManager;
import app.platform.SoundPlayer;

import com.ralrilia.core.GameConfig;
import com.ralrilia.core.GameView;
import com.ralrilia.net.pop.tel.R;

import java.io.IOException;

public class Main extends Activity {
	/**
	 * Set in onCreate. MainHandler, PayHelper and PayListener read it, so it is null until the
	 * first onCreate has run.
	 */
	public static Main instance;
	FrameLayout.LayoutParams layoutParams;
	GameView gameView;
	/**
	 * Built during field initialisation, so it is bound to the looper of the thread creating the
	 * activity, and messages sent from ReloadThread run there.
	 */
	public Handler handler = new MainHandler(this);
	MediaPlayer musicPlayer;

	PowerManager.WakeLock wakeLock;
	/**
	 * Static so MainHandler can reattach this same layout after onPause has replaced the content
	 * view.
	 */
	public static FrameLayout contentLayout;

	public static int mode;
	static {
		// Set in a static initializer so the Java networking preference is already in place when
		// the class is first used.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	// Lets MainHandler reach the protected onCreateDialog.
	Dialog createDialog() {
		return onCreateDialog(1);
	}

	/**
	 * Uses Main.instance, so it must run after onCreate. Sound effects and music are loaded
	 * independently: an IOException from SoundPlayer does not stop music setup. If
	 * MediaPlayer.create fails, musicPlayer stays null, and playMusic and pauseMusic check for
	 * that.
	 */
	public final void initSound() {
		try {
			SoundPlayer.getInstance();
			SoundPlayer.loadSounds();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			musicPlayer = MediaPlayer.create(instance, R.raw.gamemusic);
			musicPlayer.setVolume(0.5f, 0.5f);
			musicPlayer.setLooping(true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		playMusic();
	}
	
	public final void playMusic(){
		Renderer.logDebug("playsound");
		// Starts only when a player exists, is not already playing and GameConfig.musicEnabled is
		// set. Because onResume calls this, the flag is checked again on every resume.
		if (musicPlayer != null && !musicPlayer.isPlaying() && GameConfig.musicEnabled){
			musicPlayer.start();
		}
	}
	
	public final void exitGame() {
		finish();
	}

	public final void pauseMusic(){
		if (musicPlayer != null && musicPlayer.isPlaying())
			musicPlayer.pause();
	}
	
	/**
	 * Always reports the event as consumed. While the InputPanel shows, events go through the
	 * normal view hierarchy; otherwise they skip the views and go straight to onTouchEvent and
	 * GameLoop. Any Throwable on either path is printed and swallowed.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		try {
			if (InputPanel.isShowing()) {
				 super.dispatchTouchEvent(event);
			} else {
				onTouchEvent(event);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		GameView.loading = true;

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		Renderer.sceneWidth = dm.widthPixels;
		Renderer.sceneHeight = dm.heightPixels;
		Main.mode = 0;

		// Swaps the sides so sceneWidth is always the shorter one, giving portrait dimensions even
		// if the metrics were read in landscape.
		if (Renderer.sceneHeight < Renderer.sceneWidth) {
			int temp;
			temp = Renderer.sceneHeight;
			Renderer.sceneHeight = Renderer.sceneWidth;
			Renderer.sceneWidth = temp;
		}

		Renderer.surfaceWidth=480;
		Renderer.surfaceHeight=800;
		
		// The axes scale independently. For example, a 720x1280 display gives scaleX 720/480 = 1.5
		// and scaleY 1280/800 = 1.6.
		Renderer.scaleX = (float) Renderer.sceneWidth / Renderer.surfaceWidth;
		Renderer.scaleY = (float) Renderer.sceneHeight / Renderer.surfaceHeight;
		
		// Assigned before GameView and InputPanel are created, so their construction can already
		// use Main.instance.
		instance = this;

		contentLayout = new FrameLayout(this);
		this.setContentView(Main.contentLayout);

		gameView = new GameView();
		layoutParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		contentLayout.addView(gameView.view, layoutParams);

		InputPanel.getInstance();
		
		GameView.loading = false;
		
		PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE); 
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lockmore");
		// A partial wake lock keeps the CPU running. onPause releases it and nulls the field, and
		// onResume acquires a new one only when the field is null.
		wakeLock.acquire();
		
		// Must run before any PayHelper.startSmsPayment call, which passes the listener created
		// here to the payment SDK.
		PayHelper.initListener();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Renderer.logMessage("onDestroy:" + this.isFinishing());
		if (this.wakeLock != null){
			wakeLock.release();
			wakeLock=null;
		}
		
		// Ends the whole process after destruction, so static state such as instance,
		// contentLayout and the Renderer sizes starts fresh on the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// Back first closes the InputPanel. If it is not showing, Back pops the StackManager top,
		// or else forwards to the active screen's onBack. It is consumed in every case, so Back
		// never finishes the activity. The volume keys adjust the music stream and show the system
		// volume UI.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (InputPanel.isShowing()){
					InputPanel.hide();
					result = true;
				}else{
					if (StackManager.hasItems())
						StackManager.backTop();
					else if (GameLoop.instance.getActiveScreen() != null)
						GameLoop.instance.getActiveScreen().onBack();
					result = true;
				}
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				((AudioManager) getSystemService(Context.AUDIO_SERVICE))
						.adjustStreamVolume(AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_LOWER,
								AudioManager.FLAG_SHOW_UI);
				result = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				((AudioManager) getSystemService(Context.AUDIO_SERVICE))
						.adjustStreamVolume(AudioManager.STREAM_MUSIC,
								AudioManager.ADJUST_RAISE,
								AudioManager.FLAG_SHOW_UI);
				result = true;
				break;
			default:result = super.onKeyDown(keyCode, event);
		}

		
		return result;
	}

	@Override
	public  void onLowMemory() {
		super.onLowMemory();
		Renderer.logMessage("onLowMemory");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Renderer.logDebug("onPause");		
		gameView.pause();
		if (this.wakeLock != null){
			wakeLock.release();
			wakeLock = null;
		}
		// Together with the empty TextView set next, this detaches the game layout while the
		// activity is paused. Message 6, sent by ReloadThread from onResume, puts contentLayout
		// back.
		GameView.paused = true;
		
		//FORCE RELOAD
		this.setContentView(new TextView(this));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Renderer.logMessage("onRestart");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Renderer.logDebug("onResume");
	
		GameView.paused = false;
		
		playMusic();
		GameView.loading = false;
		
		// onCreate has already acquired a lock, so a new one is created only after onPause
		// released it, and the lock is never acquired twice.
		if (this.wakeLock == null){
			PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE); 
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lockmore");
			wakeLock.acquire();
		}
		
		// Reattaches the layout removed in onPause, after a delay, through the handler.
		Thread reloadThread = new ReloadThread(this);
		reloadThread.start();
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Renderer.logMessage("onSaveInstanceState");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Renderer.logMessage("onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		Renderer.logMessage("onStop");
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are raw screen pixels cut to int, not scaled by scaleX or scaleY. A release
		// is ignored while the InputPanel shows. Only these three exact action values are
		// forwarded; other actions reach only the superclass.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			GameLoop.instance.onPointerPressed((int) event.getX(),(int) event.getY());
		} else if (event.getAction() == MotionEvent.ACTION_UP){
			if (!InputPanel.isShowing()){
				GameLoop.instance.onPointerReleased((int) event.getX(),(int) event.getY());
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE){
			GameLoop.instance.onPointerDragged((int) event.getX(),
					(int) event.getY());
		}

		return super.onTouchEvent(event);
	}
}
