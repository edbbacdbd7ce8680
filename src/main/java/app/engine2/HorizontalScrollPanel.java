/*
 * Lays out entries side by side in a clipped strip, scrolls them by horizontal drags with a
 * decaying fling, and moves a focus highlight on a short tap. onTouchDown starts a drag and
 * records the touched entry, onDrag stores the distance from TouchInput.pressX, and onTouchUp sets
 * focus and ends the drag, folding dragDelta into scrollOffset and possibly starting a fling. draw
 * paints each entry at left + i*(width+gap) - dragDelta - scrollOffset, eases the strip back when
 * it overshoots either end, advances any fling, and swaps in pendingEntries. Scrolling only
 * happens with more than six entries.
 */
package app.engine2;

import app.engine3.Renderer;
import app.input.TouchInput;
import app.platform.graphics.Bitmap2;
import app.platform.graphics.Canvas2;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示列表项
 */
public final class HorizontalScrollPanel extends Widget {

	public int					scrollOffset, entryGap;
	/**
	 * dragDelta is the offset not yet committed to scrollOffset, either the live drag or the
	 * current fling step; flingVelocity is the step queued for the next frame.
	 */
	private int					dragDelta, flingVelocity;
	public boolean				dragging, scrolling;
	List						entries, pendingEntries;
	private long				dragStartTime;
	private Bitmap2				highlightImage, normalImage;
	private int					focusIndex = 0, pressedIndex;

	public HorizontalScrollPanel() {
		entries = new ArrayList();
	}

	/**
	 * Starting a drag clears fling and delta and stamps the start time. Ending one turns a quick,
	 * long drag (over 40 px in under 300 ms) into a fling of 100 * px/ms, e.g. 60 px in 150 ms
	 * gives 40. The delta is then committed into scrollOffset.
	 */
	private void setDragging(boolean val) {
		dragging = val;
		if (dragging) {
			flingVelocity = 0;
			scrolling = false;
			dragDelta = 0;
			dragStartTime = System.currentTimeMillis();
		} else {
			scrolling = false;
			long timeDelta = System.currentTimeMillis() - dragStartTime;
			dragStartTime = 0;
			int deltaAmt = Math.abs(dragDelta);
			if (timeDelta < 300 && deltaAmt > 40) {
				flingVelocity = (int) (100 * ((float) dragDelta / timeDelta));
				Renderer.logDebug("dragTime:" + (((float) dragDelta / timeDelta)) + " " + flingVelocity);
			}
			scrollOffset += dragDelta;
			dragDelta = 0;
		}
	}

	public final void setDefaultSize() {
		width2 = 380;
		height2 = 190;
	}

	/**
	 * difference is measured from the press point, so dragDelta holds the whole drag so far rather
	 * than a per-move step; a positive value moves the entries left.
	 */
	public final void onDrag(int x) {
		int difference = TouchInput.pressX - x;
		if (dragging) {
			scrolling = true;
			if (entries.size() > 6) {
				dragDelta = difference;
			}
			if (dragStartTime == 0) {
				dragStartTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Only a press inside the panel starts a drag; pressedIndex becomes the first entry whose
	 * button area holds the point, or -1.
	 */
	public final void onTouchDown(int x, int y) {
		boolean contains = Renderer.isPointInRect(left, top, getWidth(), getHeight(), x, y);
		if (contains) {
			setDragging(contains);
			pressedIndex = -1;
			for (int i = 0; i < entries.size(); i++) {
				if (Renderer.hitsButton((Widget) entries.get(i), x, y)) {
					pressedIndex = i;
					break;
				}
			}
		}
	}

	public final void addEntry(Widget entry) {
		entries.add(entry);
	}

	public final void setHighlightImage(Bitmap2 highlightImage) {
		this.highlightImage = highlightImage;
	}

	@Override
	public final void draw() {
		Canvas2.setColor(0xff0000);
		Canvas2.clipRect(left, top - 10, width2, height2);
		int itemX;
		for (int i = 0; i < entries.size(); i++) {
			Widget entry = (Widget) entries.get(i);
			// Uses each entry's own width, e.g. i=2, width 100, gap 10, left 0 and no offset gives
			// x=220.
			itemX = left + i * (entry.getWidth() + entryGap) - dragDelta - scrollOffset;
			if (i == focusIndex) {
				if (highlightImage != null) {
					Canvas2.drawImage(highlightImage, itemX - 20, top - 10);
				}
			} else {
				if (normalImage != null) {
					Canvas2.drawImage(normalImage, itemX - 20, top - 10);
				}
			}
			entry.drawAt(itemX, top);
		}
		// With no scroll in progress, if the first entry starts right of the left edge, halve
		// scrollOffset each frame to ease back. If instead the last entry ends short of the right
		// edge, move scrollOffset halfway toward the offset that right-aligns it. Positions come
		// from the drawAt calls just made.
		boolean adjust = false;
		if (!scrolling && entries.size() > 6) {
			Widget w = (Widget) entries.get(0);
			if (w.getX() > left) {
				scrollOffset /= 2;
				adjust = true;
			} else {
				w = (Widget) entries.get(entries.size() - 1);
				if (w.getX() + w.getWidth() < left + width2) {
					scrollOffset = (w.getWidth() * entries.size() + scrollOffset + (entries.size() - 1) * entryGap - width2) / 2;
					adjust = true;
				}
			}
		}
		// Each frame commits the previous step, takes the velocity as this step and halves it.
		// Starting from 40, steps of 40, 20, 10 and 5 are committed until isInRange(-1,1) stops it
		// and drops the pending step.
		if (entries.size() > 6 && !dragging && flingVelocity != 0 && !adjust) {
			scrolling = true;
			scrollOffset += dragDelta;
			dragDelta = flingVelocity;
			flingVelocity = flingVelocity / 2;
			if (Renderer.isInRange(flingVelocity, -1, 1)) {
				flingVelocity = 0;
				scrolling = false;
				dragDelta = 0;
			}
		} else if (adjust) {
			flingVelocity = 0;
			scrolling = false;
			dragDelta = 0;
		}
		// The swap happens after drawing, so the list never changes during the loop. For example,
		// 8 entries 50 wide with gap 10 in a 380-wide panel get offset 400+70-380=90.
		if (pendingEntries != null) {
			entries = pendingEntries;
			pendingEntries = null;
			if (!scrolling && entries.size() > 6) {
				Widget w = (Widget) entries.get(entries.size() - 1);
				if (w.getX() + w.getWidth() < left + width2) {
					scrollOffset = w.getWidth() * entries.size() + (entries.size() - 1) * entryGap - width2;
				}
			}
		}
	}

	public final void setFocusIndex(int focusIndex) {
		this.focusIndex = focusIndex;
	}

	public final void setNormalImage(Bitmap2 normalImage) {
		this.normalImage = normalImage;
	}

	/**
	 * The timing check must run before setDragging(false), which clears dragStartTime.
	 */
	public final void onTouchUp() {
		if (dragging) {
			if (pressedIndex != -1) {
				// only a short tap moves the focus
				if (System.currentTimeMillis() - dragStartTime < 100) {
					focusIndex = pressedIndex;
				}
			}
			setDragging(false);
		}
	}

	public final int getFocusIndex() {
		return focusIndex;
	}

}
