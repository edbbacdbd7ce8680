/*
 * Lazily loads one image by path and holds it only through a weak reference, so the garbage
 * collector may drop the bitmap; get() then logs a message and reloads it from the same path.
 */
package app.engine;

import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import java.lang.ref.WeakReference;

public final class ImageHolder {
    private WeakReference cache;
    private String path;

    public ImageHolder(String path2) {
        this.path = path2;
    }

    private Bitmap2 load() {
        Bitmap2 image = AppUtil.loadImage(this.path);
        this.cache = new WeakReference(image);
        return image;
    }

    public final Bitmap2 get() {
        if (this.cache == null) {
            load();
        }
        Bitmap2 bitmap = (Bitmap2) this.cache.get();
        if (bitmap == null) {
            System.out.println(new StringBuffer().append(this.path).append("图片空，重加载").toString());
            bitmap = load();
        }
        return bitmap;
    }
}
