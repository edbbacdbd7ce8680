/*
 * Draws a bitmap, or a clipped region of it with optional alpha, at the widget's position with no
 * background fill. The size defaults to the full bitmap, and a null image leaves it at 0.
 */
package app.engine2;

import app.engine3.Box;
import app.engine3.Renderer;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

/**
 * 用于显示图像或图像的一部分 可以显示图像的一部分,还能指定透明度(0,1]
 */
public final class ImageWidget extends Widget {
	/**
	 * 要显示的图像
	 */
	private Bitmap2	image;
	/**
	 * 显式图像的那个部分
	 */
	private Box		clip;
	
	float				alpha;
	
	public ImageWidget(Bitmap2 image) {
		borderColor = 0;
		backgroundColor = Widget.UNSET;
		this.image = image;
		if (this.image != null) {
			width2 = image.bitmap.getWidth();
			height2 = image.bitmap.getHeight();
		}
	}
	
	@Override
	public final void draw() {
		drawBackground();
		if (image != null) {
			if (clip == null) {
				// Only when screenWidth is exactly 320 is the image drawn at 0.8 scale.
				if (Renderer.screenWidth == 320) {
					Canvas2.drawImage(image, left, top,0.8f);
				} else {
					Canvas2.drawImage(image, left, top);
				} 
			} else {
				// An alpha of 0 (the field default) or 1 draws the region opaque. clip.right and
				// clip.bottom fill the region's width and height slots, while clip.left and
				// clip.top give the source offset.
				if (alpha == 0 || alpha == 1) {
					 Canvas2.drawBitmapRegion(image, left, top,clip.right,clip.bottom,clip.left, clip.top);
				} else {
					Canvas2.drawBitmapRegionAlpha(image, left, top,clip.right,clip.bottom,clip.left, clip.top,alpha);
				}
			}
		}
	}
}
