/*
 * Owns the game's drawing surface and ties the GameLoop thread to the surface's lifetime. The
 * constructor creates the GameLoop and registers this view as the holder's callback.
 * surfaceCreated starts the loop, and surfaceDestroyed stops it and blocks until the loop thread
 * has ended. On each tick the loop thread calls render, which locks the canvas, hands it to
 * Canvas2 and lets GameLoop.drawFrame paint before the canvas is posted.
 */
package app.audio;

import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.engine.GameLoop;
import app.engine3.Renderer;
import app.platform.graphics.Canvas2;

import com.ralrilia.core.LogUtil;
import com.ralrilia.net.pop.Main;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Set by the constructor so the loop thread and other classes can reach the view; a second
	 * construction replaces it.
	 */
	public static GameView instance;

	public GameLoop gameLoop;

	private SurfaceHolder surfaceHolder;

	/**
	 * Written as 0 while a frame is being drawn and 1 once render has finished.
	 */
	private byte renderState;
	public GameView() {
		super(Main.instance);

		instance = this;
		this.gameLoop = new GameLoop();
		this.surfaceHolder = this.getHolder();
		Renderer.logDebug("MainWindow:"
				+ this.surfaceHolder);
		this.surfaceHolder.addCallback(this);
		// The buffer is fixed at Renderer.surfaceWidth by surfaceHeight whatever the view size, and the
		// system scales it to the view.
		this.surfaceHolder.setFixedSize(Renderer.surfaceWidth, Renderer.surfaceHeight);
		this.surfaceHolder.setKeepScreenOn(true);
		this.requestFocus();
	}

	/**
	 * Called from GameLoop.run on the loop thread, so drawing happens off the UI thread.
	 */
	public final void render() {
		this.renderState = 0;

		// Locking on the holder serializes canvas use with any other code that synchronizes on the
		// same holder.
		synchronized (this.surfaceHolder) {
			// lockCanvas returns null when no surface is available, for example before creation or
			// after destruction; that frame is then skipped.
			Canvas canvas = this.surfaceHolder.lockCanvas();
			if (canvas == null) {
				try {
					this.surfaceHolder.unlockCanvasAndPost(canvas);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				Renderer.logDebug("g == null");
				return;
			}

			try {
				Canvas2.setCanvas(canvas);
				canvas.clipRect(0, 0, this.getWidth(), this.getHeight());
				Canvas2.reset();
				this.gameLoop.drawFrame();
				
			} catch (Throwable e) {
				// Drawing errors are logged and swallowed so that the canvas below is still posted
				// and one bad frame does not stop the loop.
				LogUtil.logException(e);

			}

			// Posting runs even when drawing threw, so the canvas lock taken above is released.
			try {
				this.surfaceHolder.unlockCanvasAndPost(canvas);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		this.renderState = 1;
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Renderer.logDebug("onMeasure:");
		// The view reports the scene size whatever measure specs the parent passes.
		this.setMeasuredDimension(Renderer.sceneWidth, Renderer.sceneHeight);
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		Renderer.logDebug("surfaceChanged:");
		if (holder != this.surfaceHolder) {
			Renderer.logDebug("surfaceChanged: holder dif");
		}
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		Renderer.logDebug("surfaceCreated:"
				+ holder);
		if (holder != this.surfaceHolder) {
			Renderer.logDebug("surfaceCreated: holder dif");
		}
		this.gameLoop.start();
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		Renderer.logDebug("surfaceDestroyed:"
				+ holder);
		if (holder != this.surfaceHolder) {
			Renderer.logDebug("surfaceDestroyed: holder dif");
		}

		// stop clears the running flag, and the loop below retries the join until it is not
		// interrupted. The method therefore returns only after the loop thread has ended, so that
		// thread cannot draw into a destroyed surface.
		this.gameLoop.stop();
		boolean waiting = true;

		// wait until the loop thread has finished
		while (waiting) {
			try {
				this.gameLoop.waitForStop();
				waiting = false;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		Renderer.logDebug("surfaceDestroyed: over");
	}

}
