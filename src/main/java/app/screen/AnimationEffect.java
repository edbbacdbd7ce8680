/*
 * Queues and draws short overlay effects for the board screen, all kept in the shared
 * GameScreen.pendingPopups list. A constructor adds the effect to that list. Each call to update
 * draws one step for the effect's kind, advances age, and takes the effect out of the list when
 * its animation ends. Kind 1 moves two cells toward each other's grid slots, commits the swap into
 * board.cells, then asks the board for matching lines and queues a reverse swap when too few cells
 * matched. The other kinds draw images, numbers or text for a set number of frames, or until a
 * board flag changes.
 */
package app.screen;

import app.audio.DebugLog;
import app.engine.Assets;
import app.engine.ItemInfo;
import app.engine.Monster;
import app.engine3.Renderer;
import app.platform.AppUtil;
import app.platform.graphics.Canvas2;
import java.util.Vector;

/**
 * Animated overlay effect displayed during gameplay, including the swap of two board cells.
 */
final class AnimationEffect {
    /**
     * Number of face animation frames. Kinds 7 and 8 use it as a modulus, so it must be nonzero
     * before their first update.
     */
    int frameCount;

    /**
     * Selects the switch branch in update. An effect left at 0 by a rejected swap constructor
     * matches no branch and draws nothing.
     */
    int kind;

    /**
     * Frames drawn so far. It goes up by one at the end of every update and is set back to 0 by
     * reset.
     */
    int age;

    /**
     * Number drawn by kind 3; kind 11 maps it to a pointer column instead.
     */
    int scoreCode;

    /**
     * Combined with the frame index to build the face image path for kinds 7 and 8.
     */
    int faceId;
    /**
     * Text that kind 11 centres horizontally.
     */
    String label;

    // Effect state
    int posX;
    /**
     * posX/posY are the slide position for kind 3 and the cursor position for kind 10, and reset
     * can move them.
     */
    int posY;
    /**
     * Cells swapped by kind 1. Each one eases toward the other's grid slot.
     */
    Monster fromCell;
    Monster toCell;
    /**
     * Read only by kind 1: true makes the finished swap run the match check.
     */
    boolean checkMatches;
    final GameScreen board;


    /**
     * Constructor for simple block swap effects (kind=1).
     */
    public AnimationEffect(GameScreen board, Monster from, Monster to) {
        this.board = board;
        // The swap is queued only while the board is in play and no scan is pending. Otherwise the
        // effect stays kind 0, is never added to the list, and the cells are not locked.
        if (board.state == board.STATE_PLAYING && !board.needsScan) {
            this.kind = 1;
            DebugLog.play("drag");
            this.fromCell = from;
            this.toCell = to;
            board.selectedCell = null;
            this.checkMatches = true;
            GameScreen.pendingPopups.add(this);
            // Both cells stay locked until update finishes the animation and commits the swap.
            this.fromCell.locked = true;
            this.toCell.locked = true;
        }
    }

    /**
     * Constructor for other effect types.
     */
    public AnimationEffect(GameScreen board, int kind) {
        this.board = board;
        this.kind = kind;

        if (this.kind == 4) {
            // Only one effect of kind 4 is kept at a time
            for (int i = 0; i < GameScreen.pendingPopups.size(); i++) {
                AnimationEffect effect = (AnimationEffect) GameScreen.pendingPopups.get(i);
                if (effect != null && effect.kind == 4) {
                    // The loop stops after the first removal. That is enough because this same
                    // check keeps at most one kind-4 effect queued.
                    GameScreen.pendingPopups.remove(effect);
                    break;
                }
            }
        }

        // Every effect from this constructor is queued, whatever its kind. scoreCode, faceId,
        // frameCount and label are not set here and keep their defaults until assigned.
        GameScreen.pendingPopups.add(this);


        this.age = 0;
        this.posX = 0;
        this.posY = 0;
        if (this.kind == 3) {
            // Kind 3 starts at x = Renderer.screenWidth and slides left toward x = 30.
            this.posX = Renderer.screenWidth;
            this.posY = 160;
        }
    }

    public final void update() {
        int i = 0;
        Canvas2.restore();

        switch (this.kind) {
            case 1: // Block swap animation
                int index;

                // Each axis moves 4/5 of the remaining distance per frame: new = (old + 4 *
                // target) / 5. With old 0 and target 100, the cell goes to 80, then 96, where the
                // distance of 4 ends the animation. fromCell heads for toCell's slot and toCell
                // for fromCell's, so the two cross.
                fromCell.setX((fromCell.getX() + 4 * Monster.xOffsets[toCell.index]) / 5);
                fromCell.setY((fromCell.getY() + 4 * Monster.yOffsets[toCell.index]) / 5);

                toCell.setX((toCell.getX() + 4 * Monster.xOffsets[fromCell.index]) / 5);
                toCell.setY((toCell.getY() + 4 * Monster.yOffsets[fromCell.index]) / 5);

                // Only fromCell's remaining distance decides when both cells stop.
                int dx = fromCell.getX() - Monster.xOffsets[toCell.index];
                int dy = fromCell.getY() - Monster.yOffsets[toCell.index];

                boolean finished = Renderer.isInRange(dx, -4, 4) &&
                        Renderer.isInRange(dy, -4, 4);

                if (finished) {
                    // Complete swap
                    board.cells[fromCell.index] = toCell;
                    board.cells[toCell.index] = fromCell;

                    // Swap grid positions
                    index = fromCell.index;
                    fromCell.index = toCell.index;
                    toCell.index = index;

                    // Called after the index swap, so each cell is placed from its new slot.
                    fromCell.updatePosition();
                    toCell.updatePosition();

                    fromCell.locked = false;
                    toCell.locked = false;

                    if (checkMatches) {
                        int matchCount;
                        // findLine returns null when the cell forms no line. Otherwise every
                        // matched cell starts its attack, and onMatch gets the cell and the count.
                        Vector matches = board.findLine(this.fromCell);
                        if (matches != null) {
                            for (Monster cell : (Vector<Monster>) matches) {
                                board.cells[cell.index].startAttack();
                            }

                            matchCount = matches.size();
                            board.onMatch(this.fromCell, matchCount);
                        } else {
                            matchCount = 0;
                        }

                        matches = board.findLine(this.toCell);
                        if (matches != null) {

                            for (Monster cell : (Vector<Monster>) matches) {
                                board.cells[cell.index].startAttack();
                            }

                            int count = matches.size();
                            board.onMatch(this.toCell, count);
                            // matchCount adds both lines. For example, a line of 3 at fromCell and
                            // none at toCell gives 3, which is enough to keep the swap.
                            matchCount += count;
                        }

                        // A combined total under 3 counts as no match, so the cells swap back.
                        // checkMatches is false on the return trip, so it is not checked again. The
                        // swap-back runs only if the constructor's play check passes at this
                        // moment.
                        if (matchCount < 3) {
                            DebugLog.play("wrong");
                            // Swap back if no matches found
                           (new AnimationEffect(this.board, this.toCell, this.fromCell)).checkMatches = false;
                        } else {
                            // When the swap is kept, every cell's highlight is cleared.
                            for (Monster cell: this.board.cells) {
                                cell.highlighted = false;
                            }
                        }
                    }
                }

                if (finished) {
                    // Removal comes after the match handling, so a queued swap-back is already in
                    // the list when this effect leaves it.
                    GameScreen.pendingPopups.remove(this);
                }

                break;

            case 2: // READY/GO animation
                // Timeline: age 0 plays the ready sound, ages 0 to 10 show the ready image, age 11
                // plays the go sound, and ages 12 to 16 stretch the go image.
                if (this.age == 0) {
                    DebugLog.play("ready");
                    Canvas2.drawImage(Assets.readyImage.get(), 999, 999);
                } else if (Renderer.isInRange(this.age, 1, 10)) {
                    Canvas2.drawImage(Assets.readyImage.get(), 999, 999);
                } else if (this.age == 11) {
                    DebugLog.play("go");
                    Canvas2.drawImage(Assets.goImage.get(), 999, 999);
                } else if (Renderer.isInRange(this.age, 12, 16)) {
                    // Zoom animation for "GO!"
                    int step = this.age - 11;
                    float scaleX = 1f + step / 10f;
                    float scaleY = 1f - step / 10f;
                    Canvas2.drawImageStretched(Assets.goImage.get(), Renderer.screenWidth / 2, Renderer.screenHeight / 2,
                            scaleX, scaleY);
                    if (this.age == 16) {
                        // Play starts only when the countdown ends. gameStartTime is taken at that
                        // moment, so the countdown is not counted.
                        this.board.state = this.board.STATE_PLAYING;
                        GameScreen.pendingPopups.remove(this);
                        this.board.gameStartTime = System.currentTimeMillis();
                    }
                }
                break;

            case 3: // Bonus display
                // After the slide snaps, age is forced to 99 and becomes 100 at the end of that
                // update. This branch then draws the resting image for ages 100 to 107 and removes
                // the effect at 107.
                if (this.age >= 100) {
                    Canvas2.drawImage(Assets.comboImage2, this.posX, this.posY);
                    Renderer.drawScaledNumber(this.scoreCode, this.posX + 170, this.posY, 2, 1.4F);
                    if (this.age > 106) {
                        GameScreen.pendingPopups.remove(this);
                    }
                } else {
                    // Halves the gap to x = 30 on each frame. Starting from 480, the steps are
                    // 255, 142, 86, 58, 44, 37, 33, 31; at 31 the gap of 1 snaps it to 30.
                    this.posX = (this.posX + 30) / 2;
                    Canvas2.drawImage(Assets.comboImage2, this.posX, this.posY);
                    Renderer.drawScaledNumber(this.scoreCode, this.posX + 170, this.posY, 2, 1.4F);
                    if (this.posX - 30 < 2) {
                        this.posX = 30;
                        this.age = 99;
                    }
                }

                // When this effect reaches age 4 while still sliding, it deletes every other
                // kind-3 effect, so a newer bonus replaces older ones. An effect that snapped
                // before age 4 skips this, because age jumps to 99.
                if (this.age == 4) {
                    for (i = 0; i < GameScreen.pendingPopups.size(); i++) {
                        AnimationEffect other = (AnimationEffect) GameScreen.pendingPopups.get(i);
                        if (other.kind == 3 && other != this) {
                            GameScreen.pendingPopups.remove(i);
                            // Steps back so the element that shifted into slot i is not skipped.
                            i--;
                        }
                    }
                }
                break;

            case 4: // Item attack warning
                int shoutFrame = this.age;
                // The frame index rises with age and holds at 7, so pauseFrames needs at least 8
                // images.
                if (shoutFrame > 7) {
                    shoutFrame = 7;
                }

                Canvas2.drawImage(Assets.pauseFrames[shoutFrame].get(), 999, 999);
                ItemInfo item = this.board.opponentState.getCurrentItem();
                StringBuffer text = new StringBuffer();
                // The opponent's item name is put in front, in parentheses, only when one is set.
                if (item != null) {
                    text.append("(");
                    text.append(item.name);
                    text.append(")");
                }

                text.append("攻击你了，快反击！");
                String message = text.toString();
                Canvas2.setTextSize(30);
                Renderer.drawOutlinedText(message, (Renderer.screenWidth - Canvas2.measureText(message)) / 2, 570, 16711935);
                // tickCount / 4 % 2 switches between the two pointer images every 4 ticks.
                Canvas2.drawImage(this.board.pointImages[Renderer.tickCount / 4 % 2], 25, 700);
                // The warning stays until the player's state is no longer paused.
                if (!this.board.myState.paused) {
                    GameScreen.pendingPopups.remove(this);
                }
                break;

            case 5: // Opponent attack effect
                // Ages 0 to 4 load game/a_0.png to a_4.png at the opponent's position offset by
                // (-35, -30). The effect removes itself at age 5.
                if (this.age < 5) {
                    Canvas2.drawImage(AppUtil.loadImage("game/a_" + this.age + ".png"),
                            this.board.opponentState.getX() - 35, this.board.opponentState.getY() - 30);
                } else {
                    GameScreen.pendingPopups.remove(this);
                }
                break;

            case 6: // My attack effect
                // Same five-frame sequence as kind 5, placed at the player's position.
                if (this.age < 5) {
                    Canvas2.drawImage(AppUtil.loadImage("game/a_" + this.age + ".png"), this.board.myState.getX() - 35,
                            this.board.myState.getY() - 30);
                } else {
                    GameScreen.pendingPopups.remove(this);
                }
                break;

            case 7: { // Face expression
                // Each face image is held for 2 updates. With frameCount 3, ages 0–1 show frame 0,
                // 2–3 frame 1, 4–5 frame 2, and 6–7 frame 0 again. Removal happens at age 21,
                // after 22 draws.
                int frame = this.age / 2 % this.frameCount;
                Canvas2.drawImage(AppUtil.loadImage("face/" + this.faceId + "_" + frame + ".png"), 999, 999);
                if (this.age > 20) {
                    GameScreen.pendingPopups.remove(this);
                }
                break;
            }

            case 8: { // Face expression, scaled down
                int frame = this.age / 2 % this.frameCount;
                // Same timing as kind 7, drawn at a fixed spot at 0.4 scale.
                Canvas2.drawImage(AppUtil.loadImage("face/" + this.faceId + "_" + frame + ".png"), 120, 92, 0.4F);
                if (this.age > 20) {
                    GameScreen.pendingPopups.remove(this);
                }
                break;
            }

            case 10: // Blinking cursor
                // Alternates the two select frames on each update and never removes itself. reset
                // moves it and restarts age.
                Canvas2.drawBitmapDim(Assets.cellSelectFrames[this.age % 2], this.posX, this.posY - 4);
                break;

            case 11: { // Label with pointer
                Canvas2.setTextSize(26);
                Renderer.drawOutlinedText(this.label,
                        (Renderer.screenWidth - Canvas2.measureText(this.label)) / 2,
                        676, 16711935);
                int column = 4;
                // Codes 0/5, 1/6 and 2/7 map to columns 0, 1 and 2, and any other code to 4. The
                // pointer x is column * 96 + 25, so code 6 gives 121 and code 3 gives 409.
                if (this.scoreCode == 0 || this.scoreCode == 5) {
                    column = 0;
                } else if (this.scoreCode == 6 || this.scoreCode == 1) {
                    column = 1;
                } else if (this.scoreCode == 7 || this.scoreCode == 2) {
                    column = 2;
                }

                Canvas2.drawImage(this.board.pointImages[Renderer.tickCount / 4 % 2], column * 96 + 25, 700);
                if (this.age > 20) {
                    GameScreen.pendingPopups.remove(this);
                }
                break;
            }
        }

        // age still advances on the update that removed the effect.
        this.age++;
    }

    /**
     * Moves the effect and restarts its age-driven timeline. Kind 10 draws 4 pixels above posY.
     */
    public final void reset(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.age = 0;
    }
}
