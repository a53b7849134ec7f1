/*
 * Builds a scrollbar from a layout XML element: a container item holding a background image, a
 * foreground image whose source rectangle is cut to show the thumb, and an optional image swapped
 * in when the item gains focus. setScroll is the one place that clamps the from/to/total range and
 * turns it into the foreground's source rectangle, with fixScrollSpan enforcing a minimum thumb
 * length; layout changes and drags both go back through it. Touch dragging maps the pointer onto
 * the track, keeps the thumb length, and posts the action with code 0 when a drag starts, 3 on
 * each move and 2 when it ends. The shared flags word decides axis, inversion, tiling and whether
 * touch is ignored.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

public class LayoutScrollItem extends LayoutItem {

	/**
	 * Container that owns back, fore and the optional focus image; it is what getItem returns to
	 * the layout.
	 */
	protected MainControl.ItemContainer item;
	protected MainControl.ItemImage back;
	/**
	 * Only the part selected by this image's source rectangle is drawn, which is how the thumb
	 * position and length appear.
	 */
	protected MainControl.ItemImage fore;
	protected MainControl.ItemImage imageItem;
	
	// Whether the scroll thumb is currently being dragged
	protected boolean isDragged;
	
	/**
	 * Combined SCROLLFLAG_* bits and image flag bits from the FLAGS attribute; setFlags also
	 * passes the whole word to back and fore.
	 */
	protected int flags;

	// Image shown while the item is focused
	protected String focused;

	// Current scroll position (from, to, total)
	protected int from, to, total;

	public static final int SCROLLFLAG_VERTICAL = 0x200;
	public static final int SCROLLFLAG_HORIZONTAL = 0x100;
	public static final int SCROLLFLAG_NO_TOUCH = 0x400;
	public static final int SCROLLFLAG_TILEDBAR = 0x800;
	public static final int SCROLLFLAG_INVERT = 0x1000;
	
	/**
	 * Paired by index with FLAG_VALUES, so "horiz" maps to 0x100 and "invert" to 0x1000; both
	 * arrays must be reordered together.
	 */
	final static String[] FLAG_LITERALS = { "horiz", "vert", "notouch", "tiledbar", "invert" };
	final static int[] FLAG_VALUES = new int[] { SCROLLFLAG_HORIZONTAL, SCROLLFLAG_VERTICAL, SCROLLFLAG_NO_TOUCH, SCROLLFLAG_TILEDBAR, SCROLLFLAG_INVERT };
	
	@Override
	public MainControl.Item getItem() {
		return item;
	}

	@Override
	protected void init(String id, XMLParser.XMLElement layout) {
		item = MainControl.getInstance().createItemContainer(id);
		item.setLayoutItem(this);
		item.setFlags(3);
		
		// The same FLAGS string is parsed against both tables and ORed, so one attribute can mix
		// scroll words with image item words.
		flags = parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES)
				| parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), LayoutImageItem.FLAG_LITERALS, LayoutImageItem.FLAG_VALUES);
		MainControl.Rect frame = new MainControl.Rect(layout.getIntAttributeUpperCaseName("FRAMEL"),
				layout.getIntAttributeUpperCaseName("FRAMER"), layout.getIntAttributeUpperCaseName("FRAMET"),
				layout.getIntAttributeUpperCaseName("FRAMEB"));
		back = MainControl.getInstance().createItemImage("back");
		back.setImage(layout.getStringAttributeUpperCaseName("BACK"));
		fore = MainControl.getInstance().createItemImage("fore");
		fore.setImage(layout.getStringAttributeUpperCaseName("FORE"));
		action = layout.getStringAttributeUpperCaseName("ACTION");
		MainControl.Rect backMargins = new MainControl.Rect(layout.getIntAttributeUpperCaseName("MARGINL"),
				layout.getIntAttributeUpperCaseName("MARGINR"), layout.getIntAttributeUpperCaseName("MARGINT"),
				layout.getIntAttributeUpperCaseName("MARGINB"));
		
		// Must run after back and fore exist, since it sets their flags, and before setScroll,
		// which reads flags to choose axis and tiling.
		setFlags(flags);
		
		// Frames are applied only when isEmpty reports false, so omitted FRAME attributes leave
		// the images' own frames in place.
		if (!frame.isEmpty()) {
			back.setFrame(frame);
			fore.setFrame(frame);
		}
		// Runs before the images are appended; onChildrenLayout recomputes the span once sizes are
		// known.
		setScroll(layout.getIntAttributeUpperCaseName("FROM"), layout.getIntAttributeUpperCaseName("TO"), layout.getIntAttributeUpperCaseName("TOTAL"));
		item.appendItem(back, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, backMargins, 1);
		item.appendItem(fore, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, backMargins, 1);
		focused = layout.getStringAttributeUpperCaseName("FOCUSED");
		// Without a FOCUSED attribute no focus image is created, and setNormalOrFocused then does
		// nothing.
		if (focused != null) {
			imageItem = MainControl.getInstance().createItemImage(id);
			MainControl.Rect imFrame = new MainControl.Rect(layout.getIntAttributeUpperCaseName("FFRAMEL"),
					layout.getIntAttributeUpperCaseName("FFRAMER"), layout.getIntAttributeUpperCaseName("FFRAMET"),
					layout.getIntAttributeUpperCaseName("FFRAMEB"));
			imageItem.setFrame(imFrame);
			item.appendItem(imageItem, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 1);
		}
	}
	
	public void setFlags(int flags) {
		this.flags = flags;
		// Tiled bars set bit 0x10 on both images and reset their tile counts to 0 by 0; setScroll
		// sets the real count when total changes.
		if ((flags & SCROLLFLAG_TILEDBAR) != 0) {
			back.setFlags(flags | 0x10);
			fore.setFlags(flags | 0x10);
			back.setTiles(0, 0);
			fore.setTiles(0, 0);
		} else {
			back.setFlags(flags & (~0x10));
			fore.setFlags(flags & (~0x10));
		}
	}

	public int getScrollFrom() {
		return from;
	}

	public int getScrollTo() {
		return to;
	}

	public int getScrollTotal() {
		return total;
	}

	/**
	 * Returns 0 here, so the span formulas in setScroll and fixScrollSpan reduce to plain
	 * proportions of the image length.
	 */
	protected int getEdgeSpacing() {
		return 0;
	}
	
	/**
	 * Adjusts the span in place: stretches it to at least four times the bar's cross thickness,
	 * then, if it ends past the image, shifts it back keeping its length. Example: vertical, back
	 * width 10, image height 200, span 190..195 becomes 190..230, then 160..200.
	 */
	protected void fixScrollSpan(MainControl.Rect sourceRect) {
		if ((flags & SCROLLFLAG_VERTICAL) != 0) {
			int minHeight = back.getWidth() * 4;
			int srcHeight = (int) (fore.getHeight() / fore.getScaleY()) - getEdgeSpacing();
			if (sourceRect.bottom - sourceRect.top < minHeight)
				sourceRect.bottom = sourceRect.top + minHeight;
			if (sourceRect.bottom > srcHeight) {
				sourceRect.top = srcHeight - sourceRect.bottom + sourceRect.top;
				sourceRect.bottom = srcHeight;
			}
		} else {
			int minWidth = back.getHeight() * 4;
			int srcWidth = (int) (fore.getWidth() / fore.getScaleX()) - getEdgeSpacing();
			if (sourceRect.right - sourceRect.left < minWidth)
				sourceRect.right = sourceRect.left + minWidth;
			if (sourceRect.right > srcWidth) {
				sourceRect.left = srcWidth - sourceRect.right + sourceRect.left;
				sourceRect.right = srcWidth;
			}
		}
	}
	
	public void setScroll(int from, int to, int total) {
		// A zero total would divide by zero below, so it becomes a full span 0..1 of 1.
		if (total == 0) {
			total = 1;
			from = 0;
			to = 1;
		}
		if (to > total)
			to = total;
		else if (to < 0)
			to = 0;
		if (from > total)
			from = total;
		else if (from < 0)
			from = 0;
		// After both ends are clamped into 0..total, from is capped at to so the span is never
		// negative.
		if (from > to)
			from = to;
		this.from = from;
		this.to = to;
		// Tile counts change only when total changes; since this.total starts at 0 and a zero
		// total was already replaced by 1, the first call on a tiled bar always sets them.
		if (((flags & SCROLLFLAG_TILEDBAR) != 0) && (this.total != total)) {
			this.total = total;
			if ((flags & SCROLLFLAG_VERTICAL) != 0) {
				back.setTiles(1, total);
				fore.setTiles(1, total);
				item.layoutItems();
			} else {
				back.setTiles(total, 1);
				fore.setTiles(total, 1);
				item.layoutItems();
			}
		}
		this.total = total;
		// Unscaled image sizes, because the source rectangle is in image pixels rather than
		// on-screen pixels.
		int srcWidth = (int) (fore.getWidth() / fore.getScaleX());
		int srcHeight = (int) (fore.getHeight() / fore.getScaleY());
		// Mirrors only the local copies used for drawing; this.from and this.to keep the logical
		// values. Example: 10..30 of 100 draws as 70..90.
		if ((flags & SCROLLFLAG_INVERT) != 0) {
			// Invert scrollbar from and to
			int delta = total - to;
			to = total - from;
			from = delta;
		}
		if ((flags & SCROLLFLAG_VERTICAL) != 0) {
			int spanSpacing = getEdgeSpacing();
			// Example: image height 200, span 10..30 of 100 gives source rows 20..60.
			MainControl.Rect sourceRect = new MainControl.Rect(0, srcWidth, (srcHeight - spanSpacing) * from / total, (srcHeight - spanSpacing) * to / total + spanSpacing);
			fixScrollSpan(sourceRect);
			fore.setSourceRect(sourceRect);
		} else {
			int spanSpacing = getEdgeSpacing();
			MainControl.Rect sourceRect = new MainControl.Rect((srcWidth - spanSpacing) * from / total, (srcWidth - spanSpacing) * to / total + spanSpacing, 0, srcHeight);
			fixScrollSpan(sourceRect);
			fore.setSourceRect(sourceRect);
		}
		item.redraw();
	}

	@Override
	public void onChildrenLayout(MainControl.Item item) {
		super.onChildrenLayout(item);
		// Re-runs setScroll with the stored values so the source rectangle follows the new image
		// size.
		setScroll(from, to, total);
	}

	@Override
	public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y) {
		boolean result = true;
		if ((listener != null) && listener.onTouch(touchEvent, x, y)) {
			// Listener returned true, stop processing event
		} else if ((flags & SCROLLFLAG_NO_TOUCH) != 0)
			result = false; // Do nothing if in no-touch mode
		else {
			// Events 0 and 3 start a drag and 2, 4, 5 and -1 end it; in touch mode 1 all apply, in
			// other modes only 3 starts and only 4 ends. Other events fall through to the position
			// update while dragging.
			switch (touchEvent) {
			case 0:
			case 3:
				if ((MainControl.getInstance().getTouchMode() != 1) && (touchEvent != 3))
					break;
				item.setTouchCapture(true);
				isDragged = true;
				item.postAction(action, 0);
				break;
			case -1:
			case 2:
			case 4:
			case 5:
				if ((MainControl.getInstance().getTouchMode() != 1) && (touchEvent != 4))
					break;
				item.setTouchCapture(false);
				if (isDragged)
					item.postAction(action, 2);
				isDragged = false;
				break;
			}
			if (isDragged) {
				int newFrom;
				if ((flags & SCROLLFLAG_VERTICAL) != 0) {
					// The track is the item's length minus one thickness at each end, and the span
					// is centred on the pointer. Example: top 0, width 20, height 240, total 100,
					// span 20, y 120 gives 100*100/200 - 10 = 40, so the span becomes 40..60.
					newFrom = ((y - item.top() - item.getWidth()) * total) / (item.getHeight() - item.getWidth() * 2) - (to - from) / 2;
					// Clamping keeps the span length fixed and inside 0..total.
					if (newFrom < 0)
						newFrom = 0;
					else if (to - from + newFrom > total)
						newFrom = total - (to - from);
					to += newFrom - from;
					from = newFrom;
					if ((flags & SCROLLFLAG_INVERT) != 0) {
						// Mirrors the drawn span back, as setScroll mirrors it for drawing.
						int delta = total - to;
						to = total - from;
						from = delta;
					}
					item.redraw();
				} else {
					newFrom = ((x - item.left() - item.getHeight()) * total) / (item.getWidth() - item.getHeight() * 2) - (to - from) / 2;
					if (newFrom < 0)
						newFrom = 0;
					else if (to - from + newFrom > total)
						newFrom = total - (to - from);
					to += newFrom - from;
					from = newFrom;
					if ((flags & SCROLLFLAG_INVERT) != 0) {
						// Mirrors the drawn span back, as setScroll mirrors it for drawing.
						int delta = total - to;
						to = total - from;
						from = delta;
					}
					item.redraw();
				}
				// Stores the new span and recomputes the drawn rectangle; the action is then
				// posted with code 3 on every move.
				setScroll(from, to, total);
				if (action != null) {
					item.postAction(action, 3);
				}
			}
		}
		return result;
	}

	@Override
	public boolean onKey(MainControl.Item item, int keyEvent, int keyCode) {
		boolean result = true;
		// keyCode -5 on a focused item with an action is handled here; event 0 sets wasPressed,
		// and codes 4 and 2 are posted only after it. Other key input goes to the base class.
		if ((action != null) && getFocused() && (keyCode == -5)) {
			switch (keyEvent) {
			case 0: 
				item.postAction(action, 0);
				wasPressed = true;
				break;
			case 1:
				if (wasPressed)
					item.postAction(action, 4);
				break;
			case 2:
				if (wasPressed)
					item.postAction(action, 2);
				break;
			}
		} else result = super.onKey(item, keyEvent, keyCode);
		return result;
	}
	
	/**
	 * Shows the FOCUSED image while the container has focus and clears it otherwise; does nothing
	 * when no focus image was built.
	 */
	private void setNormalOrFocused() {
		if (imageItem != null) {
			if ((focused != null) && item.getFocused())
				imageItem.setImage(focused);
			else
				imageItem.clean();
			item.redraw();
		}
	}
	
	@Override
	public boolean onFocusedChanged(MainControl.Item item) {
		setNormalOrFocused();
		return super.onFocusedChanged(item);
	}
	
}
