/*
 * A progress panel shown while an update downloads; back does not close it. The constructor pushes
 * it onto StackManager, sizes it to the dialog background and wraps the name argument in a centred
 * TextBlock. render reads Renderer.downloadedBytes and totalBytes every frame, so progress updates
 * without any calls into this class.
 */
package app.engine.dialog;

import app.engine2.TextBlock;
import app.engine2.Window;
import app.engine3.Renderer;
import app.platform.graphics.Canvas2;
import com.ralrilia.core.GameConfig;

public final class UpdateProgressScreen extends Window {

    public String text;

    public UpdateProgressScreen(String text, String name) {
        super();
        this.closesOnBack = false;
        app.engine3.StackManager.push(this);
        this.text = text;
        this.spacing = 30;
        this.width = app.engine.Assets.dialogBg.bitmap.getWidth();
        this.height = app.engine.Assets.dialogBg.bitmap.getHeight();
        // The body width leaves spacing on both sides; for example, a 420-pixel background gives a
        // 360-pixel body.
        this.body = new TextBlock(name, this.width - 2 * this.spacing, GameConfig.textSize);
        this.body.setAlignment(1);
        this.body.color = 0xffffff;
        // originX and originY centre the panel within screenWidth x screenHeight.
        this.originX = (Renderer.screenWidth - app.engine.Assets.dialogBg.bitmap.getWidth()) / 2;
        this.originY = (Renderer.screenHeight - app.engine.Assets.dialogBg.bitmap.getHeight()) / 2;
    }

    @Override
    public final void render() {
        Canvas2.drawImage(app.engine.Assets.dialogBg, 999, this.originY);
        Canvas2.setColor(0xffffff);
        Canvas2.setTextSize(34);
        Canvas2.drawText("游戏升级中", 999, 200);
        Canvas2.drawLine(this.originX + this.spacing, this.originY + 75, this.originX + this.spacing + (this.width - 2 * this.spacing), this.originY + 75);
        // Centres the body vertically within a 304-pixel band that starts 30 pixels below the
        // panel top; for example, a 100-pixel body starts at originY + 132.
        this.body.drawAt(this.originX + this.spacing, this.originY + 30 + (304 - this.body.getHeight()) / 2);
        // Integer division by 1000 truncates, so 1999 bytes shows as 1k.
        Canvas2.drawText("下载更新包:" + Renderer.downloadedBytes / 1000 + "k" + "/" + Renderer.totalBytes / 1000 + "k", this.originX + this.spacing, this.originY + 380);
    }
}
