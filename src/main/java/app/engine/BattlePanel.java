/*
 * Draws one side of a two-player battle header: the player name, an item icon, a progress bar, an
 * eased score number, a combo count and icons for active pause, slow and freeze effects. The score
 * is written through setValue or addValue. Each call to draw or drawStats moves a separate shown
 * value part of the way toward the score, then expires timed effects through updateEffects. So the
 * header animates, and effects end, only while one of these draw methods keeps being called.
 */
package app.engine;

import app.engine2.Widget;
import app.engine3.ObjectList;
import app.engine3.Renderer;
import app.platform.graphics.Canvas2;
import app.screen.GameScreen;
import app.screen.PuzzleBoardScreen;

public final class BattlePanel extends Widget {
    public static byte KIND_ONE = 1;
    public static byte KIND_TWO = 2;
    public static byte KIND_THREE = 3;
    public static byte KIND_FOUR = 4;
    // stored with an offset of 999
    private int value;
    private ItemInfo currentItem;
    private boolean animating;
    private int animStep;
    /**
     * Shown score, eased toward getValue() on each draw so the number counts up over several
     * frames instead of jumping.
     */
    private int displayValue;
    public boolean ready;
    public boolean active2;
    public boolean charged;
    public boolean paused;
    public boolean slowed;
    public boolean frozen;
    public int effectType;
    public boolean changed;
    public int comboCount;
    public ObjectList leftStats = new ObjectList();
    public ObjectList rightStats = new ObjectList();
    public int lastIndex = -1;
    public long pauseStart;
    public int pauseSeconds;
    public long slowStart;
    public int slowSeconds;
    public long frozenStart;
    public int frozenSeconds;

    public final int getValue() {
        return this.value - 999;
    }

    public final void setValue(int value2) {
        this.value = value2 + 999;
    }

    public final void setCurrentItem(ItemInfo item) {
        this.currentItem = item;
    }

    @Override
    public final void draw() {
        // With no item set, nothing is drawn and neither the shown score nor the effect timers
        // advance.
        if (this.currentItem != null) {
            Canvas2.reset();
            Canvas2.setTextSize(21);
            Canvas2.setColor(16777215);
            Canvas2.drawText(GameState.getInstance().name, 112, 10);
            // Bar length uses the shown score capped at maxTotal, so a score above the total draws
            // a full bar; maxTotal must be nonzero because it divides the width below.
            int val = this.displayValue > GameScreen.getInstance().maxTotal ? GameScreen.getInstance().maxTotal : this.displayValue;
            // Identity check against the GameState singleton picks the left-hand layout for the
            // local player; any other item uses the right-hand coordinates.
            if (this.currentItem == GameState.getInstance()) {
                // Slide-in started by startAnimation: each call draws the icon further right and
                // increments animStep, and the flag clears once the step reaches 5, so steps 0 to
                // 4 show over five calls before the static icon returns.
                if (this.animating) {
                    if (this.animStep == 0) {
                        Canvas2.drawImageStretched(Assets.icons[this.currentItem.icon].get(), 20, 60, 0.62f, 0.8f);
                    } else if (this.animStep == 1) {
                        Canvas2.drawImageStretched(Assets.icons[this.currentItem.icon].get(), 30, 60, 0.6f, 0.8f);
                    } else if (this.animStep == 2) {
                        Canvas2.drawImageStretched(Assets.icons[this.currentItem.icon].get(), 35, 60, 0.6f, 0.8f);
                    } else if (this.animStep == 3) {
                        Canvas2.drawImageStretched(Assets.icons[this.currentItem.icon].get(), 42, 60, 0.65f, 0.8f);
                    } else if (this.animStep == 4) {
                        Canvas2.drawImageStretched(Assets.icons[this.currentItem.icon].get(), 48, 60, 0.7f, 0.8f);
                    } else if (this.animStep == 5) {
                        Canvas2.drawImageStretched(Assets.icons[this.currentItem.icon].get(), 50, 60, 0.78f, 0.8f);
                    }
                    this.animStep++;
                    if (this.animStep >= 5) {
                        this.animating = false;
                    }
                } else {
                    Canvas2.drawImage(Assets.icons[this.currentItem.icon].get(), 50, 60, 0.8f);
                }
                // Width is bitmap width times val over maxTotal, so a 200-pixel bar with val 30
                // and maxTotal 120 shows 50 pixels.
                Canvas2.drawBitmapRegion(Assets.progressImage, 12, 130, (Assets.progressImage.bitmap.getWidth() * val) / GameScreen.getInstance().maxTotal, 15, 0, 0);
                Canvas2.reset();
                if (!GameScreen.getInstance().frenzyMode) {
                    Renderer.drawScaledNumber(this.displayValue, 122, 50, 2, 0.6f);
                } else {
                    Renderer.drawScaledNumber(this.displayValue, 122, 46, 2, 0.8f);
                }
                Canvas2.drawImage(Assets.comboImage, 13, 110);
                // Shown combo is one less than comboCount and never negative, so counts 0 and 1
                // both display 0 and a count of 3 displays 2.
                int combo = this.comboCount - 1;
                if (combo < 0) {
                    combo = 0;
                }
                Renderer.drawNumber(combo, 74, 110, 3);
                if (this.paused) {
                    Canvas2.drawImage(Assets.toolFrames[0], 126, 82);
                }
                if (this.slowed) {
                    Canvas2.drawImage(Assets.toolFrames[1], 157, 82);
                }
                if (this.frozen) {
                    Canvas2.drawImage(Assets.toolFrames[2], 191, 82);
                }
            } else {
                Canvas2.drawText(this.currentItem.name, 250, 10);
                Canvas2.drawFullImage(Assets.icons[this.currentItem.icon].get());
                Canvas2.drawBitmapRegion(Assets.progressImage, 250, 130, (Assets.progressImage.bitmap.getWidth() * val) / GameScreen.getInstance().maxTotal, 15, 0, 0);
                Canvas2.reset();
                if (!GameScreen.getInstance().bonusMode) {
                    Renderer.drawScaledNumber(this.displayValue, 263, 50, 2, 0.6f);
                } else {
                    Renderer.drawScaledNumber(this.displayValue, 263, 46, 2, 0.8f);
                }
                Canvas2.drawImage(Assets.comboImage, 253, 110);
                int combo2 = this.comboCount - 1;
                if (combo2 < 0) {
                    combo2 = 0;
                }
                Renderer.drawNumber(combo2, 312, 110, 3);
                if (this.paused) {
                    Canvas2.drawImage(Assets.toolFrames[0], 263, 82);
                }
                if (this.slowed) {
                    Canvas2.drawImage(Assets.toolFrames[1], 295, 82);
                }
                if (this.frozen) {
                    Canvas2.drawImage(Assets.toolFrames[2], 328, 82);
                }
            }
            // Closes a third of the gap per call: from 0 toward 30 it shows 10, 16, 20, 23, 25,
            // 26, 27, then the gap is under 4 and it snaps to 30. A lower score gives a negative
            // gap, always under 4, so decreases snap at once.
            if (this.displayValue != getValue()) {
                this.displayValue = ((this.displayValue + this.displayValue) + getValue()) / 3;
                if (getValue() - this.displayValue < 4) {
                    this.displayValue = getValue();
                }
            }
            updateEffects();
        }
    }

    public final void addValue(int delta) {
        setValue(getValue() + delta);
    }

    public final ItemInfo getCurrentItem() {
        return this.currentItem;
    }

    /**
     * Starts a pause of the given length and marks effectType 0; its icon shows until
     * updateEffects counts that many whole seconds.
     */
    public final void pause(int seconds) {
        this.pauseStart = System.currentTimeMillis();
        this.paused = true;
        this.pauseSeconds = seconds;
        this.effectType = 0;
        Renderer.logDebug(new StringBuffer().append("bePause:").append(seconds).toString());
    }

    @Override
    public final Object clone() {
        BattlePanel panel = new BattlePanel();
        panel.currentItem = this.currentItem;
        panel.value = this.value;
        return panel;
    }

    public final void startAnimation() {
        this.animStep = 0;
        this.animating = true;
    }

    /**
     * Clears the score, the shown score, the combo and the pause effect, but leaves any slow or
     * freeze effect and its timer running.
     */
    public final void reset() {
        this.displayValue = 0;
        setValue(0);
        this.charged = false;
        this.paused = false;
        this.pauseStart = 0;
        this.comboCount = 0;
    }

    /**
     * Slow and freeze use fixed lengths of 3 and 2 seconds and mark effectType 1 and 2.
     */
    public final void startSlow() {
        this.slowStart = System.currentTimeMillis();
        this.slowed = true;
        this.slowSeconds = 3;
        this.effectType = 1;
    }

    public final void startFreeze() {
        this.frozenStart = System.currentTimeMillis();
        this.frozen = true;
        this.frozenSeconds = 2;
        this.effectType = 2;
    }

    /**
     * Each effect ends once elapsed milliseconds divided by 1000 reach its length, so a 3-second
     * slow clears on the first check at least 3000 ms after it began.
     */
    public final void updateEffects() {
        if (this.paused && ((int) ((System.currentTimeMillis() - this.pauseStart) / 1000)) >= this.pauseSeconds) {
            this.pauseSeconds = 0;
            this.pauseStart = 0;
            this.paused = false;
        }
        if (this.slowed && ((int) ((System.currentTimeMillis() - this.slowStart) / 1000)) >= this.slowSeconds) {
            this.slowSeconds = 0;
            this.slowStart = 0;
            this.slowed = false;
        }
        if (this.frozen && ((int) ((System.currentTimeMillis() - this.frozenStart) / 1000)) >= this.frozenSeconds) {
            this.frozenSeconds = 0;
            this.frozenStart = 0;
            this.frozen = false;
        }
    }

    /**
     * Variant driven by the puzzle board's levelGoal, which must be nonzero: it sets a bar width
     * proportional to the shown score (200 * 45 / 90 = 100 with a goal of 90) and prints the shown
     * score over the goal, then applies the same easing and effect expiry as draw.
     */
    public final void drawStats() {
        if (this.currentItem != null) {
            Canvas2.reset();
            Canvas2.setTextSize(32);
            Canvas2.setColor(16766976);
            int total = PuzzleBoardScreen.getInstance().levelGoal;
            int val = this.displayValue > total ? total : this.displayValue;
            Canvas2.setColor(15658734);
            Canvas2.setWidth(200);
            Canvas2.setColor(65520);
            Canvas2.setWidth((200 * val) / total);
            Canvas2.setTextSize(26);
            Renderer.drawOutlinedText(new StringBuffer().append(this.displayValue).append("/").append(total).toString(), 267, 93, 16777215);
            if (this.displayValue != getValue()) {
                this.displayValue = ((this.displayValue + this.displayValue) + getValue()) / 3;
                if (getValue() - this.displayValue < 4) {
                    this.displayValue = getValue();
                }
            }
            updateEffects();
        }
    }
}
