/*
 * Runs the puzzle board's short-lived animations and overlays: a piece swap that checks for
 * matches, the ready/go intro, a sliding combo panel, a pause overlay, hit flashes and a plain
 * frame timer. Each instance adds itself to the shared PuzzleBoardScreen.effects list and advances
 * one frame per update call. The type field selects the branch, and step counts frames since
 * creation. An effect ends by removing itself from that list. Swaps write to game.cells and to the
 * pieces' indices, and the locked flags mark both pieces until the swap finishes.
 */
package app.screen;

import app.audio.DebugLog;
import app.engine3.Renderer;
import app.engine.Assets;
import app.engine.Monster;
import java.util.Iterator;
import java.util.Vector;
import app.platform.AppUtil;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;

final class BoardAction {
   Monster firstPiece;
   Monster secondPiece;
   /**
    * Selects the branch in update: 1 swap, 2 ready/go, 3 combo panel, 4 pause, 5 and 6 hit
    * flashes, 9 timer. Types 7, 8 and any other value draw nothing and are never removed by
    * update.
    */
   int type;
   /**
    * When false, a finished swap is not checked for matches. The swap-back after a failed move
    * clears it, so the swap-back cannot start yet another swap-back.
    */
   boolean checkMatches;
   /**
    * Frame counter, incremented at the end of every update. The combo panel also jumps it to 99
    * when its slide ends.
    */
   int step;
   int slideX;
   int slideY;
   int comboNumber;
   Bitmap2 pauseImage;
   final PuzzleBoardScreen game;

   /**
    * Queues a swap only while play is running and the board is not dirty. Otherwise the object
    * keeps type 0 and null pieces and is never added to effects, so update never runs for it.
    */
   public BoardAction(PuzzleBoardScreen game, Monster firstPiece, Monster secondPiece) {
      this.game = game;
      if(game.state == game.STATE_PLAY && !game.boardDirty) {
         this.type = 1;
         DebugLog.play("drag");
         this.firstPiece = firstPiece;
         this.secondPiece = secondPiece;
         game.selectedCell = null;
         this.checkMatches = true;
         PuzzleBoardScreen.effects.add(this);
         this.firstPiece.locked = true;
         this.secondPiece.locked = true;
      }
   }

   /**
    * Queues any effect other than a swap. The combo panel (type 3) starts at x equal to the screen
    * width, 160 pixels down, and slides in from there.
    */
   public BoardAction(PuzzleBoardScreen game, int type) {
      this.game = game;
      this.type = type;
      PuzzleBoardScreen.effects.add(this);
      this.step = 0;
      this.slideX = 0;
      this.slideY = 0;
      if(this.type == 3) {
         this.slideX = Renderer.screenWidth;
         this.slideY = 160;
      }

   }

   public final void update() {
      boolean done = false;
      Canvas2.restore();
      switch(this.type) {
      case 1:
         // Move both pieces toward each other's cell and swap them once they arrive
         this.firstPiece.setX((this.firstPiece.getX() + Monster.xOffsets[this.secondPiece.index] * 4) / 5);
         // Each axis moves four fifths of the remaining distance toward the other piece's cell per
         // frame, so from 0 toward 100 it goes 80, 96, 99. Indices are not exchanged yet, so each
         // piece aims at the other's original cell.
         this.firstPiece.setY((this.firstPiece.getY() + Monster.yOffsets[this.secondPiece.index] * 4) / 5);
         this.secondPiece.setX((this.secondPiece.getX() + Monster.xOffsets[this.firstPiece.index] * 4) / 5);
         this.secondPiece.setY((this.secondPiece.getY() + Monster.yOffsets[this.firstPiece.index] * 4) / 5);
         // The swap completes once the first piece is within the -4..4 range of its target on both
         // axes. The second piece moves by the same rule, so it is equally close.
         int dx = this.firstPiece.getX() - Monster.xOffsets[this.secondPiece.index];
         int dy = this.firstPiece.getY() - Monster.yOffsets[this.secondPiece.index];
         if(Renderer.isInRange(dx, -4, 4) && Renderer.isInRange(dy, -4, 4)) {
            // Exchanges the board slots and the stored indices together, then snaps both pieces
            // exactly onto their new cells.
            this.game.cells[this.firstPiece.index] = this.secondPiece;
            this.game.cells[this.secondPiece.index] = this.firstPiece;
            int swapIndex = this.firstPiece.index;
            this.firstPiece.index = this.secondPiece.index;
            this.secondPiece.index = swapIndex;
            this.firstPiece.updatePosition();
            this.secondPiece.updatePosition();
            done = true;
            this.firstPiece.locked = false;
            this.secondPiece.locked = false;
            if(this.checkMatches) {
               // Each moved piece may complete its own group. Every member starts its attack, each
               // group is scored through scoreCombo, and the sizes of both groups are added up.
               Vector group = this.game.findMatchGroup(this.firstPiece);
               int matched;
               Iterator iterator;
               Monster piece;
               if(group != null) {
                  iterator = group.iterator();

                  while(iterator.hasNext()) {
                     piece = (Monster)iterator.next();
                     this.game.cells[piece.index].startAttack();
                  }

                  matched = group.size();
                  this.game.scoreCombo(this.firstPiece, matched);
               } else {
                  matched = 0;
               }

               group = this.game.findMatchGroup(this.secondPiece);
               if(group != null) {
                  iterator = group.iterator();

                  while(iterator.hasNext()) {
                     piece = (Monster)iterator.next();
                     this.game.cells[piece.index].startAttack();
                  }

                  int secondMatched = group.size();
                  this.game.scoreCombo(this.secondPiece, secondMatched);
                  matched += secondMatched;
               }

               // Too few matches: swap the pieces back
               if(matched < 3) {
                  // The reverse swap passes the pieces in opposite order and has checkMatches
                  // turned off. Like any swap, it is queued only if the constructor's play-state
                  // check passes.
                  DebugLog.play("wrong");
                  (new BoardAction(this.game, this.secondPiece, this.firstPiece)).checkMatches = false;
               } else {
                  // A valid move clears the highlight on every cell.
                  Monster[] cells = this.game.cells;
                  int length = cells.length;

                  for(int cellIndex = 0; cellIndex < length; ++cellIndex) {
                     cells[cellIndex].highlighted = false;
                  }
               }
            }
         }

         // Until the pieces arrive, the action stays in effects and runs again each frame.
         if(done) {
            PuzzleBoardScreen.effects.remove(this);
         }
         break;
      case 2:
         // "ready" for a few frames, then "go" stretching out before play starts
         if(this.step == 0) {
            DebugLog.play("ready");
            Canvas2.drawImage(Assets.readyImage.get(), 999, 999);
         } else if(Renderer.isInRange(this.step, 1, 10)) {
            Canvas2.drawImage(Assets.readyImage.get(), 999, 999);
         } else if(this.step == 11) {
            DebugLog.play("go");
            Canvas2.drawImage(Assets.goImage.get(), 999, 999);
         } else if(Renderer.isInRange(this.step, 12, 16)) {
            // At step 12 the scale is 1.1 wide by 0.9 tall, and each frame adds 0.1 width and
            // removes 0.1 height, reaching 1.5 by 0.5 at step 16.
            float scaleX = 1.0F + (this.step - 11) / 10.0F;
            float scaleY = 1.0F - (this.step - 11) / 10.0F;
            Canvas2.drawImageStretched(Assets.goImage.get(), Renderer.screenWidth / 2, Renderer.screenHeight / 2, scaleX, scaleY);
            if(this.step == 16) {
               // Play begins only here, so gameStartTime and elapsedSeconds count from the end of
               // the intro.
               this.game.state = this.game.STATE_PLAY;
               PuzzleBoardScreen.effects.remove(this);
               this.game.gameStartTime = System.currentTimeMillis();
               this.game.elapsedSeconds = 0;
            }
         }
         break;
      case 3:
         // Slide the panel in, then keep it on screen for a few more frames
         if(this.step >= 100) {
            Canvas2.drawImage(Assets.comboImage2, this.slideX, this.slideY);
            Renderer.drawScaledNumber(this.comboNumber, this.slideX + 170, this.slideY, 2, 1.4F);
            if(this.step > 106) {
               PuzzleBoardScreen.effects.remove(this);
            }
         } else {
            // Halves the distance to x 30 each frame. From 480 it goes 255, 142, 86, 58, 44, 37,
            // 33, 31, then snaps to 30 because it is within 2. Setting step to 99 makes the next
            // frame step 100.
            this.slideX = (this.slideX + 30) / 2;
            Canvas2.drawImage(Assets.comboImage2, this.slideX, this.slideY);
            Renderer.drawScaledNumber(this.comboNumber, this.slideX + 170, this.slideY, 2, 1.4F);
            if(this.slideX - 30 < 2) {
               this.slideX = 30;
               this.step = 99;
            }
         }

         // Drop any other panel of the same type still showing
         if(this.step == 4) {
            // This runs only if the slide is still moving at step 4, because a finished slide has
            // already jumped to step 99. Decrementing index after a removal keeps the loop on the
            // element that shifted into the freed slot.
            int index = 0;

            while(index < PuzzleBoardScreen.effects.size()) {
               BoardAction other = PuzzleBoardScreen.effects.get(index);
               if(other.type == 3 && other != this) {
                  PuzzleBoardScreen.effects.remove(index);
                  --index;
               }

               ++index;
            }
         }
         break;
      case 4:
         // Steps 0 to 6 load pause_0 to pause_6, one per frame. After that, the last loaded image
         // stays on screen until the score leaves pause.
         if(this.step < 7) {
            this.pauseImage = AppUtil.loadImage("game/pause_" + this.step + ".png");
         }

         Canvas2.drawImage(this.pauseImage, 999, 999);
         if(!this.game.score.paused) {
            PuzzleBoardScreen.effects.remove(this);
         }
         break;
      case 5:
         // Three frames, hit0 to hit2, drawn at a fixed spot, then the effect is removed at step
         // 3. Type 6 does the same at x 56 instead of x 440.
         if(this.step < 3) {
            Canvas2.drawImage(AppUtil.loadImage("game/hit" + this.step + ".png"), 440, -24);
         } else {
            PuzzleBoardScreen.effects.remove(this);
         }
         break;
      case 6:
         if(this.step < 3) {
            Canvas2.drawImage(AppUtil.loadImage("game/hit" + this.step + ".png"), 56, -24);
         } else {
            PuzzleBoardScreen.effects.remove(this);
         }
         break;
      case 7:
      case 8:
      default:
         break;
      case 9:
         // Draws nothing. It lasts 32 frames and is removed when step reaches 31.
         if(this.step > 30) {
            PuzzleBoardScreen.effects.remove(this);
         }
      }

      // Counts every frame, including the frame in which the effect removes itself.
      ++this.step;
   }
}
