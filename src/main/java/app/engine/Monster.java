/*
 * One cell of a 7 by 7 board of 49 cells. It holds a kind (0 to 5 for normal pieces, 10 to 12 for
 * three bomb kinds) and a state machine that advances one frame per draw call. State 0 is idle.
 * State 1 plays a clear animation and then turns the cell into nextKind or finishes it into state
 * 2. State 3 draws nothing, and state 4 flies a colour bomb from a fixed point onto the cell. Hit
 * and miss overlays draw on top of any state and end after a set number of seconds.
 */
package app.engine;

import app.engine2.Widget;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import app.screen.GameScreen;

public final class Monster extends Widget {
    public static Bitmap2[] kindImages;
    public static int cellSize = 68;
    public static int kindFire = 10;
    public static int kindIce = 11;
    public static int kindStone = 12;
    public static int kindCount = 6;
    public static int[] xOffsets = new int[49];
    public static int[] yOffsets = new int[49];
    private int pauseSeconds;
    private int targetX;
    private int targetY;
    public int kind;
    int state;
    public int index;
    public boolean highlighted;
    public boolean locked;
    public int nextKind;
    public int timer;
    public boolean hitMode;
    public boolean hitEffect;
    public boolean missEffect;
    private int frame;
    private int hitFrame;
    private int missFrame;
    private long effectStart;

    static {
        for (int i = 0; i < 49; i++) {
            // x is column times 68 plus 2 and y is row times 68 plus 210, so cell 10 (row 1,
            // column 3) sits at x 206, y 278.
            xOffsets[i] = (i % 7) * cellSize + 2;
            yOffsets[i] = (i / 7) * cellSize + 210;
        }
    }

    public static void initStatic() {
    }

    public static void loadFrames(int set) {
        // One slot per normal kind. Only kinds 0..5 index this array; the special kinds use
        // their own sprites.
        kindImages = new Bitmap2[kindCount];
        Assets.loadBitmaps("game/" + set + "_", kindImages);
    }

    public static void drawUnit(Monster monster) {
        if (monster != null) {
            monster.draw();
        }
    }

    /**
     * Exchanges only what is drawn (kind, highlight, state and frame), while index, lock and
     * position stay put, so each cell keeps its board slot and the pieces appear to trade places.
     */
    public static void swap(Monster a, Monster b) {
        Monster tmp = a.copyState();
        a.kind = b.kind;
        a.highlighted = b.highlighted;
        a.state = b.state;
        a.frame = b.frame;
        b.kind = tmp.kind;
        b.highlighted = tmp.highlighted;
        b.state = tmp.state;
        b.frame = tmp.frame;
    }

    private Monster copyState() {
        Monster copy = new Monster();
        copy.kind = this.kind;
        copy.index = this.index;
        copy.state = this.state;
        copy.frame = this.frame;
        copy.highlighted = this.highlighted;
        copy.locked = this.locked;
        copy.width2 = this.width2;
        copy.height2 = this.height2;
        return copy;
    }

    public Monster() {
    }

    public Monster(int index) {
        reset(0, index);
    }

    public final void reset(int kind, int index) {
        this.kind = kind;
        this.index = index;
        this.state = 0;
        this.width2 = cellSize;
        this.height2 = this.width2;
        this.highlighted = false;
        this.locked = false;
        this.nextKind = 0;
        this.hitMode = false;
        this.hitEffect = false;
        this.missEffect = false;
    }

    @Override
    public final void draw() {
        int alpha = 1;
        Canvas2.reset();
        int cx = this.left + (this.width2 / 2);
        int cy = this.top + (this.height2 / 2);
        if (this.state == 0) {
            if (this.highlighted) {
                // The highlight ring cycles through 4 images and changes every second draw because
                // frame is halved.
                Canvas2.drawCentered(Assets.kFrames[(this.frame++ / 2) % 4], cx, cy);
            }
            if (this.kind == kindFire) {
                Canvas2.drawCentered(Assets.bomb9Image, cx, cy);
            } else if (this.kind == kindIce) {
                Canvas2.drawCentered(Assets.bombColorImage, cx, cy);
            } else if (this.kind == kindStone) {
                Canvas2.drawCentered(Assets.bombTenImage, cx, cy);
            } else {
                Canvas2.reset();
                // Any kind that is not special must be below 6 to index kindImages.
                if (kindImages[this.kind] != null) {
                    Canvas2.drawCentered(kindImages[this.kind], cx, cy);
                }
            }
        } else if (this.state == 1) {
            if (this.kind == kindFire) {
                if (this.frame <= 3) {
                    Canvas2.reset();
                    Canvas2.drawCentered(Assets.bomb9Image, cx, cy);
                }
            } else if (this.kind == kindIce) {
                if (this.frame <= 3) {
                    Canvas2.drawCentered(Assets.bombColorImage, cx, cy);
                }
            } else if (this.kind == kindStone && this.frame <= 3) {
                Canvas2.drawCentered(Assets.bombTenImage, cx, cy);
            }
            if (this.kind < kindCount && this.frame >= 0) {
                if (!this.hitMode) {
                    if (this.frame == 0) {
                        Canvas2.drawCentered(kindImages[this.kind], cx, cy);
                    } else if (this.frame == 1) {
                        Canvas2.drawImage(kindImages[this.kind], cx, cy, 0.8f);
                    } else if (this.frame == 2) {
                        Canvas2.drawCentered(kindImages[this.kind], cx, cy);
                    } else if (this.frame == 3) {
                        Canvas2.drawImageStretched(kindImages[this.kind], cx, cy, 1.2f, 0.7f);
                    } else if (this.frame == 4) {
                        Canvas2.drawImageStretched(kindImages[this.kind], cx, cy, 1.5f, 0.3f);
                    }
                } else if (this.frame < 4) {
                    Canvas2.drawCentered(kindImages[this.kind], cx, cy);
                }
            }
            // alpha here only marks that the clear animation is over: frame above 2 in hit mode,
            // or 5 and up otherwise. A nonzero nextKind turns the cell straight into that kind in
            // state 0, so kind 0 can never be queued; otherwise finish moves the cell to state 2.
            if (!(this.hitMode ? this.frame > 2 : this.frame >= 5)) {
                alpha = 0;
            }
            if (alpha != 0) {
                if (this.nextKind != 0) {
                    reset(this.nextKind, this.index);
                } else {
                    finish();
                }
            }
            if (this.hitMode && this.frame <= 2 && this.frame >= 0) {
                Canvas2.drawCentered(Assets.boomFrames[this.frame], cx, cy);
            }
            this.frame++;
        } else if (this.state == 3) {
        } else {
            // After frames 0 to 5 pass, the bomb moves halfway to the cell centre on each call.
            // Toward a centre at x 240 it goes 345, 292, 266, 253, 246, 243, 241, and the cell
            // turns idle once both axes are within 3 pixels.
            if (this.state == 4) {
                if (this.frame <= 5) {
                    this.frame++;
                } else {
                    this.targetX = (this.targetX + cx) / 2;
                    this.targetY = (this.targetY + cy) / 2;
                    if (Math.abs(this.targetX - cx) < 3 && Math.abs(this.targetY - cy) < 3) {
                        this.state = 0;
                    }
                }
                Canvas2.drawCentered(Assets.bombColorImage, this.targetX, this.targetY);
            }
        }
        // The hit overlay takes precedence over miss; each plays once and holds its last frame (7
        // or 5) until the timer below clears both.
        if (this.hitEffect) {
            Canvas2.drawCentered(Assets.fFrames[this.hitFrame], cx, cy);
            if (this.hitFrame < 7) {
                this.hitFrame++;
            }
        } else if (this.missEffect) {
            Canvas2.drawCentered(Assets.sFrames[this.missFrame], cx, cy);
            if (this.missFrame < 5) {
                this.missFrame++;
            }
        }
        // Both overlays share one start time, compared in whole seconds against 3 after
        // startHitEffect or 2 after startMissEffect, so starting either one restarts the timer for
        // both.
        if ((this.hitEffect || this.missEffect) && ((int) (System.currentTimeMillis() - this.effectStart)) / 1000 >= this.pauseSeconds) {
            this.hitEffect = false;
            this.missEffect = false;
        }
    }

    public final void startHitEffect() {
        this.hitFrame = 0;
        this.hitEffect = true;
        this.effectStart = System.currentTimeMillis();
        this.pauseSeconds = 3;
    }

    @Override
    public final Object clone() {
        return copyState();
    }

    public final void startMissEffect() {
        this.state = 0;
        this.missFrame = 0;
        this.missEffect = true;
        this.effectStart = System.currentTimeMillis();
        this.pauseSeconds = 2;
    }

    public final int getRow() {
        return this.index / 7;
    }

    public final int getCol() {
        return this.index % 7;
    }

    /**
     * A cell counts as idle only in state 0 with no lock and no overlay playing.
     */
    public final boolean isIdle() {
        return this.state == 0 && !this.locked && !this.hitEffect && !this.missEffect;
    }

    public final boolean isFire() {
        return this.kind == kindFire;
    }

    public final boolean isIce() {
        return this.kind == kindIce;
    }

    public final boolean isStone() {
        return this.kind == kindStone;
    }

    public final boolean isFinished() {
        return this.state == 2;
    }

    public final void startColorBomb() {
        this.frame = 0;
        this.kind = kindIce;
        this.state = 4;
        this.targetX = 450;
        this.targetY = 164;
    }

    /**
     * Ignored while already clearing, so repeated calls do not restart the animation; frame -1
     * gives one blank call before boom frames 0 to 2, and the animation ends at frame 3.
     */
    public final void startAttack() {
        if (this.state != 1) {
            this.frame = -1;
            this.state = 1;
            this.hitMode = true;
            GameScreen.lastMoveTime = System.currentTimeMillis();
        }
    }

    public final void finish() {
        this.state = 2;
        this.locked = false;
        this.highlighted = false;
    }

    /**
     * Picks a normal kind 0 to 5 and moves the cell to the first row's y, leaving x unchanged.
     */
    public final void randomize() {
        reset((int) ((Math.random() * 100.0d) % kindCount), this.index);
        this.top = yOffsets[0];
    }

    /**
     * index must be 0 to 48 to stay inside the offset tables.
     */
    public final void updatePosition() {
        this.left = xOffsets[this.index];
        this.top = yOffsets[this.index];
    }
}
