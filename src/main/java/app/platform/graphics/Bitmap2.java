/*
 * Wraps one Android bitmap in a public field. The two-int constructor makes an empty, drawable
 * ARGB_8888 image of that size.
 */
package app.platform.graphics;

import android.graphics.Bitmap;

// An image the game draws through Canvas2: wraps an android.graphics.Bitmap.
public class Bitmap2 {
	public Bitmap bitmap;

	public Bitmap2(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	// A blank image to draw onto (Canvas2.drawOnto).
	public Bitmap2(int w, int h) {
		this.bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}
}
