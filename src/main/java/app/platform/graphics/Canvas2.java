/*
 * Static drawing helpers that share one Paint and one Canvas, which setCanvas supplies each frame.
 * Colour, alpha, style and colour-filter changes stay on the shared paint and carry into later
 * draws. The helpers that change alpha, style or filter for one draw put the old value back
 * afterwards. reset brings clips, saves, alpha and filter back to the per-frame baseline.
 */
package app.platform.graphics;

import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.engine3.Renderer;

// The drawing layer over android.graphics.Canvas for the game's 480x800 surface.
// A coordinate of 999 centres on its axis, colours are RGB without alpha, text y is the top of
// the text, scaled draws centre on (x,y). Null images and draws with no canvas set are skipped.
public class Canvas2 {
	/**
	 * Every draw uses this paint, so anti-aliasing and bitmap filtering stay on for the whole run.
	 */
	public static Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * The height of one text line at the current size. setTextSize keeps it in step, and drawText
	 * uses it to centre vertically.
	 */
	public static int fontHeight;
	public static int clearColor;
	public static int defaultTextColor;

	/**
	 * This is null until setCanvas runs, and every draw does nothing while it is null.
	 */
	private static Canvas canvas;
	private static int baseSaveCount;

	static {
		// This runs before any other use, so fontHeight is already valid on the first draw.
		setTextSize(20);
	}

	// Called with each locked canvas; restores never go below the count recorded here.
	public static void setCanvas(Canvas c) {
		canvas = c;
		baseSaveCount = c.getSaveCount();
	}

	/**
	 * Per-frame cleanup: clips and saves go, alpha returns to opaque and any filter is dropped.
	 * Colour, text size and style are left as they are.
	 */
	public static void reset() {
		restore();
		paint.setAlpha(255);
		paint.setColorFilter(null);
	}

	// Drops every clip and save made since setCanvas; the paint is kept.
	public static void restore() {
		if (canvas != null) {
			canvas.restoreToCount(baseSaveCount);
		}
	}

	public static void save() {
		if (canvas != null) {
			canvas.save();
		}
	}

	// Saves, then clips to a rectangle of width w and height h.
	public static void clipRect(int x, int y, int w, int h) {
		if (canvas != null) {
			// The save lets restore or reset undo the clip later, because a clip can only narrow
			// on its own.
			canvas.save();
			canvas.clipRect(x, y, x + w, y + h);
		}
	}

	public static void clear(int color) {
		if (canvas != null) {
			// ORing in 0xFF000000 forces full alpha, so 0x336699 clears to opaque blue rather than
			// to transparent.
			canvas.drawColor(0xFF000000 | color);
		}
	}

	// Dims the whole surface under dialogs.
	public static void drawMask() {
		if (canvas != null) {
			// This blends black at about half opacity over what is already drawn.
			canvas.drawColor(0x80000000);
		}
	}

	public static void setColor(int rgb) {
		// Paint.setColor also sets the paint's alpha, so any earlier setAlpha is replaced by 255
		// here.
		paint.setColor(0xFF000000 | rgb);
	}

	public static void setTextSize(int size) {
		paint.setTextSize(size);
		// The height is rounded up so stacked lines never overlap. For example, ascent -18.6 and
		// descent 4.9 give 23.5, which is stored as 24.
		fontHeight = (int) Math.ceil(paint.descent() - paint.ascent());
	}

	public static int getTextSize() {
		return (int) paint.getTextSize();
	}

	// The font has no styles to apply.
	public static void applyFontStyle() {
	}

	public static int measureText(String s) {
		return (int) paint.measureText(s);
	}

	// (x,y) is the top-left of the text; 999 centres the string on that axis.
	public static void drawText(String s, int x, int y) {
		if (canvas == null) {
			return;
		}
		if (x == 999) {
			// For example, a 100-px string on a 480-px screen starts at x = 190.
			x = (Renderer.screenWidth - measureText(s)) / 2;
		}
		if (y == 999) {
			y = (Renderer.screenHeight - fontHeight) / 2;
		}
		// Canvas.drawText takes a baseline. Subtracting the negative ascent moves it down, so y =
		// 100 with ascent -18 draws the baseline at 118 and the text's top at 100.
		canvas.drawText(s, x, y - paint.ascent(), paint);
	}

	public static void fillRect(int x, int y, int w, int h) {
		if (canvas != null) {
			canvas.drawRect(x, y, x + w, y + h, paint);
		}
	}

	public static void drawRect(int x, int y, int w, int h) {
		if (canvas != null) {
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(x, y, x + w, y + h, paint);
			// Every other shape expects FILL, so the style goes back at once.
			paint.setStyle(Paint.Style.FILL);
		}
	}

	public static void drawLine(int x1, int y1, int x2, int y2) {
		if (canvas != null) {
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
	}

	// Fills with alpha a (0..1) in the current colour.
	public static void fillTranslucentRect(int x, int y, int w, int h, float a) {
		int alpha = paint.getAlpha();
		// Alpha is scaled to 0..255; for example, a = 0.5 gives 127.
		paint.setAlpha((int) (a * 255));
		fillRect(x, y, w, h);
		paint.setAlpha(alpha);
	}

	// The score bar behind the "val/total" text at (267,93): w wide in the current colour.
	public static void setWidth(int w) {
		fillRect(262, 92, w, 32);
	}

	// Top-left at (x,y); 999 centres the image on that axis.
	public static void drawImage(Bitmap2 b, int x, int y) {
		if (canvas == null || b == null) {
			return;
		}
		if (x == 999) {
			x = (Renderer.screenWidth - b.bitmap.getWidth()) / 2;
		}
		if (y == 999) {
			y = (Renderer.screenHeight - b.bitmap.getHeight()) / 2;
		}
		canvas.drawBitmap(b.bitmap, x, y, paint);
	}

	// The image's centre at (x,y).
	public static void drawCentered(Bitmap2 b, int x, int y) {
		if (canvas == null || b == null) {
			return;
		}
		canvas.drawBitmap(b.bitmap, x - b.bitmap.getWidth() / 2, y - b.bitmap.getHeight() / 2, paint);
	}

	// Centred like drawCentered, drawn darker.
	public static void drawBitmapDim(Bitmap2 b, int x, int y) {
		// Multiplying each channel by 0x80 roughly halves it (200 becomes about 100). Clearing the
		// filter afterwards keeps the darkening to this one draw.
		paint.setColorFilter(new LightingColorFilter(0xFF808080, 0));
		drawCentered(b, x, y);
		paint.setColorFilter(null);
	}

	// Scaled by s, centred on (x,y).
	public static void drawImage(Bitmap2 b, int x, int y, float s) {
		drawImageStretched(b, x, y, s, s);
	}

	// Scaled by sx and sy, centred on (x,y).
	public static void drawImageStretched(Bitmap2 b, int x, int y, float sx, float sy) {
		if (canvas == null || b == null) {
			return;
		}
		// w and h are half-extents. For example, a 100x60 image at scale 0.8 maps to (x-40, y-24,
		// x+40, y+24).
		float w = b.bitmap.getWidth() * sx / 2, h = b.bitmap.getHeight() * sy / 2;
		// A null source rectangle means the whole bitmap.
		canvas.drawBitmap(b.bitmap, null, new RectF(x - w, y - h, x + w, y + h), paint);
	}

	// Copies the source rectangle (sx,sy,w,h) to (dx,dy).
	public static void drawBitmapRegion(Bitmap2 b, int dx, int dy, int w, int h, int sx, int sy) {
		if (canvas == null || b == null) {
			return;
		}
		// The source and destination rectangles have the same size, so the region is copied
		// without scaling.
		canvas.drawBitmap(b.bitmap, new Rect(sx, sy, sx + w, sy + h), new Rect(dx, dy, dx + w, dy + h), paint);
	}

	public static void drawBitmapRegionAlpha(Bitmap2 b, int dx, int dy, int w, int h, int sx, int sy, float a) {
		int alpha = paint.getAlpha();
		paint.setAlpha((int) (a * 255));
		drawBitmapRegion(b, dx, dy, w, h, sx, sy);
		paint.setAlpha(alpha);
	}

	// One 206-px frame of a horizontal strip, starting at source x srcX.
	public static void drawBitmapFrame(Bitmap2 b, int x, int y, int srcX) {
		if (b != null) {
			drawBitmapRegion(b, x, y, 206, b.bitmap.getHeight(), srcX, 0);
		}
	}

	// Mirrored horizontally; x is the right edge.
	public static void drawFlipped(Bitmap2 b, int x, int y) {
		if (canvas == null || b == null) {
			return;
		}
		canvas.save();
		// This mirrors about the vertical line at x. A bitmap drawn from x to x+w therefore lands
		// on x-w to x, which makes x the right edge. The save and restore keep later draws
		// unmirrored.
		canvas.scale(-1, 1, x, 0);
		canvas.drawBitmap(b.bitmap, x, y, paint);
		canvas.restore();
	}

	// Rotated by deg degrees about its centre; (x,y) is the unrotated top-left.
	public static void drawRotated(Bitmap2 b, int x, int y, float deg) {
		if (canvas == null || b == null) {
			return;
		}
		canvas.save();
		// Pivoting on the image centre keeps it in place while it turns.
		canvas.rotate(deg, x + b.bitmap.getWidth() / 2f, y + b.bitmap.getHeight() / 2f);
		canvas.drawBitmap(b.bitmap, x, y, paint);
		canvas.restore();
	}

	// The opponent's icon: the player's (scale 0.8 at (50,60)) mirrored to the right edge.
	public static void drawFullImage(Bitmap2 b) {
		// On a 480-px screen the centre sits at x = 430.
		drawImage(b, Renderer.screenWidth - 50, 60, 0.8f);
	}

	// Draws src into dst's bitmap, top-left at (x,y); 999 centres against dst.
	public static void drawOnto(Bitmap2 dst, Bitmap2 src, int x, int y) {
		if (dst == null || src == null) {
			return;
		}
		if (x == 999) {
			x = (dst.bitmap.getWidth() - src.bitmap.getWidth()) / 2;
		}
		if (y == 999) {
			y = (dst.bitmap.getHeight() - src.bitmap.getHeight()) / 2;
		}
		// A Canvas over dst needs a mutable bitmap, such as one made by Bitmap2(w, h). The shared
		// paint is used, so the current alpha and filter apply to this draw too.
		new Canvas(dst.bitmap).drawBitmap(src.bitmap, x, y, paint);
	}
}
