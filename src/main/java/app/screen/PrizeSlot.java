/*
 * Draws one prize slot and advances its animation on each draw call. State 0 is idle and dimmed.
 * State 1 is a pulse from scale 1.0 to 1.4 over 5 draws, then back to idle. State 2 holds scale
 * 1.4 for 21 draws, then moves to 3. State 3 shrinks from 1.4 toward 1.0 over 5 draws and returns
 * to idle. activate starts a pulse.
 */
package app.screen;

import app.platform.graphics.Canvas2;

final class PrizeSlot {
    final LuckyDrawScreen owner;
    public int itemType;
    public int screenX;
    public int screenY;
    int frame;
    public int state;

    public PrizeSlot(LuckyDrawScreen owner, int itemType, int screenX, int screenY) {
        this.owner = owner;
        this.itemType = itemType;
        this.screenX = screenX;
        this.screenY = screenY;
        this.state = 0;
    }

    public final void activate() {
        this.frame = 0;
        this.state = 1;
    }

    public final void draw() {
        int y = this.screenY;
        if (this.itemType == 8) {
            y -= 6;
        }
        if (this.state == 1) {
            // Frames 0 to 4 give scales 1.0, 1.1, 1.2, 1.3 and 1.4. Frames are counted per draw,
            // so the timing follows the draw rate.
            float scale = 1 + frame / 10f;
            Canvas2.drawImage(owner.sprites[itemType], screenX, y, scale);
            frame++;
            if (frame > 4) {
                this.frame = 0;
                this.state = 0;
            }
        } else if (this.state == 0) {
            Canvas2.drawBitmapDim(owner.sprites[itemType], screenX, y);
        } else if (this.state == 2) {
            Canvas2.drawImage(owner.sprites[itemType], screenX, y, 1.4f);
            frame++;
            if (frame > 20) {
                this.state = 3;
                frame = 0;
            }
        } else if (this.state == 3) {
            float scale = 1.4f - frame / 10f;
            Canvas2.drawImage(owner.sprites[itemType], screenX, y, scale);
            frame++;
            if (frame > 4) {
                this.frame = 0;
                this.state = 0;
            }
        }
    }
}
