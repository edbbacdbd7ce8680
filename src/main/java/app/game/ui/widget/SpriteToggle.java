/*
 * Two-state image. With a single sheet image it draws the top half when inactive and the bottom
 * half when active, and the height is half the image. Otherwise it draws normalImage or
 * selectedImage. A disabled toggle draws nothing.
 */
package app.game.ui.widget;

import app.engine2.Widget;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

/**
 * 两种状态的图片按钮
 */
public final class SpriteToggle extends Widget {
	private Bitmap2	normalImage;	
	private Bitmap2	selectedImage;
	private Bitmap2 currentImage;
	
	public SpriteToggle(Bitmap2 img) {
		currentImage=img;
		width2=img.bitmap.getWidth();
		height2=img.bitmap.getHeight()/2;			
	}
	

	@Override
	public final void draw() {
		if (!enabled)
			return;
		if(currentImage!=null){			
			Canvas2.drawBitmapRegion(currentImage, left, top,width2,height2,0, active?height2:0);
		}
		else{
			Bitmap2 img;
			int x,y;
			if(active){
				img=selectedImage;
				// Centres the selected image over the normal one, e.g. one 10 px wider shifts x
				// left by 5.
				x=left-(selectedImage.bitmap.getWidth()-normalImage.bitmap.getWidth())/2;
				y=top-(selectedImage.bitmap.getHeight()-normalImage.bitmap.getHeight())/2;
			}else{
				img=normalImage;
				x=left;
				y=top;
			}
			Canvas2.drawImage(img, x,y);
		}
	}

}
