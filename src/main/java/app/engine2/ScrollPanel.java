/*
 * Vertical list that drags and flings like HorizontalScrollPanel, but with visibleCount as the
 * threshold for scrolling. Entries outside the viewport are positioned but not drawn.
 * selectedIndex marks the pressed entry; it is cancelled by a drag over 6 px or by a release off
 * that entry, so after onTouchUp it names a tapped entry or -1. setEntries queues a list that
 * replaces entries at the end of the next draw, followed by clampScroll.
 */
package app.engine2;

import app.engine3.Renderer;
import app.input.TouchInput;
import app.platform.graphics.Canvas2;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示列表项
 */
public final class ScrollPanel extends Widget {
	public int		visibleCount	= 4;
	List	entries, pendingEntries;

	private int		selectedIndex;
	public int		scrollOffset, entryGap;
	private int		dragDelta, flingVelocity;
	public boolean	dragging, scrolling;
	public long dragStartTime;

	public ScrollPanel() {
		entries = new ArrayList();
	}

	/**
	 * Ending a drag over 40 px within 300 ms becomes a fling of 100 * px/ms, e.g. -90 px in 180 ms
	 * gives -50. The live delta is then committed to scrollOffset.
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
				Renderer.logDebug("dragTime:"+(((float)dragDelta/timeDelta))+" "+flingVelocity);
			}
			
			scrollOffset += dragDelta;
			dragDelta = 0;
		}
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * The distance is measured from TouchInput.pressY, so dragDelta is the total drag so far; a
	 * positive value moves the content up.
	 */
	public final void onDrag(int y) {
		
		int difference = TouchInput.pressY - y;
		if (dragging) {
			scrolling = true;
			if (entries.size() > visibleCount)
			{
				dragDelta = difference;
			}
			if (dragStartTime == 0) {
				dragStartTime = System.currentTimeMillis();
			}

			if (Math.abs(difference) > 6) {
				// a real drag cancels the pressed entry
				selectedIndex = -1;
			}
		}
	}

	public final void onTouchDown(int x, int y) {
		boolean contains = Renderer.isPointInRect(left, top, getWidth(), getHeight(), x, y);
		if (contains) {
			setDragging(contains);
			selectedIndex = -1;
			for (int i = 0; i < entries.size(); i++) {
				if (Renderer.hitsButton((Widget) entries.get(i), x, y)) {
					selectedIndex = i;
					break;
				}
			}
		}
	}

	public final void addEntry(Widget entry) {
		entries.add(entry);
	}

	public final void setEntries(List pendingEntries) {
		this.pendingEntries = pendingEntries;
	}

	@Override
	public final void draw() {
		Canvas2.setColor(0xff0000);
		Canvas2.clipRect(left, top, width2, height2);
		int itemY;
		for (int i = 0; i < entries.size(); i++) {
			Widget entry = (Widget) entries.get(i);
			itemY = top + i * (entry.getHeight() + entryGap) - dragDelta - scrollOffset;
			// Off-screen entries are still given their scrolled position, so getY stays current
			// for hit tests and the overshoot checks below.
			if (itemY + entry.getHeight() >= top && itemY <= top + height2) {
				entry.drawAt(left, itemY);
			} else {
				entry.setPosition(left, itemY);
			}
		}
		// If the first entry sits below the top edge, halve scrollOffset. Otherwise, if the last
		// entry ends above the bottom, move halfway to the bottom-aligned offset. For 6 entries 60
		// high with gap 4 in a 300-high panel, that target is 360+20-300=80, so offset 40 becomes
		// 60.
		boolean adjust = false;
		if (!scrolling && entries.size() > visibleCount) {
			Widget w = (Widget) entries.get(0);
			if (w.getY() > top) {
				scrollOffset /= 2;
				adjust = true;
			} else {
				w = (Widget) entries.get(entries.size() - 1);
				if (w.getY() + w.getHeight() < top + height2) {
					scrollOffset = (w.getHeight() * entries.size() + scrollOffset + (entries.size() - 1) * entryGap - height2) / 2;
					adjust = true;
				}
			}
		}
		// Same decaying fling as the horizontal panel: commit the last step, step by the velocity,
		// halve it, and stop within -1..1.
		if (entries.size() > visibleCount && !dragging && flingVelocity != 0 && !adjust) {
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
		if (pendingEntries != null) {
			entries = pendingEntries;
			pendingEntries = null;
			clampScroll();
		}
	}

	public final void setSize(int width, int height) {
		this.width2 = width;
		this.height2 = height;
	}

	public final List getEntries() {
		return entries;
	}

	/**
	 * The selection survives only if the release lands on the entry that was pressed.
	 */
	public final void onTouchUp(int x, int y) {
		if (dragging) {
			setDragging(false);
			int entryId = -1;
			if (selectedIndex != -1) {
				for (int i = 0; i < entries.size(); i++) {
					Widget item = (Widget) entries.get(i);
					if (Renderer.hitsButton(item, x, y)) {
						entryId = i;
						break;
					}
				}
				if (selectedIndex != entryId)
				{
					selectedIndex = -1;
				}
			}
		}
	}

	/**
	 * Uses the positions from the last draw. It snaps scrollOffset so the last entry's bottom
	 * meets the panel's bottom, e.g. 80 for 6 entries 60 high, gap 4 and height 300.
	 */
	public final void clampScroll() {
		if (!scrolling && entries.size() > visibleCount) {
			Widget w = (Widget) entries.get(entries.size() - 1);
			if (w.getY() + w.getHeight() < top + height2) {
				scrollOffset = 0;
				dragDelta = 0;
				scrollOffset = w.getHeight() * entries.size() + (entries.size() - 1) * entryGap - height2;
			}
		}
	}

	/**
	 * Empties the current list in place and resets the scroll; pendingEntries and selectedIndex
	 * are left as they are.
	 */
	public final void clear() {
		dragDelta = scrollOffset = flingVelocity = 0;
		scrolling = false;
		entries.clear();
	}

}
