/*
 * Builds a text item from a layout XML element, mapping attribute words to font, alignment,
 * edit-button and flag codes and passing colours, margins and limits straight to the underlying
 * item. When an ACTION is given, a press posts codes 0 and 4 and starts a timer that keeps posting
 * 4, re-armed at 250 each time, until the touch is released or cancelled; a release inside the
 * item posts 2. keyCode -5 on a focused item posts 0 and 2 the same way.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.SCTimer;
import com.lanretec.framework.utils.XMLParser;

public class LayoutTextItem extends LayoutItem implements SCTimer.SCTimerListener {

	/**
	 * Literal and value arrays are paired by index, e.g. "medium" is 5 and the "locale" alignment
	 * is 0; keep each pair the same length and order.
	 */
	final static String[] FONT_LITERALS = new String[] { "normal", "small", "large", "tiny", "nanotiny" , "medium"};
	final static int[] FONT_VALUES = new int[] { 0, 1, 2, 3, 4 , 5};
	final static String[] ALIGN_LITERALS = new String[] { "left", "right", "center", "locale" };
	final static int[] ALIGN_VALUES = new int[] { 1, 2, 3, 0 };
	final static String[] FLAG_LITERALS = new String[] { "shadow", "wrap", "ticker", "underline", "bold", "resizetotext", "edittext", "editnumber", "editphone", "secretediting", "strike" };
	/**
	 * Values are distinct bits; "shadow" is 2 and "ticker" is 1, not in listing order.
	 */
	final static int[] FLAG_VALUES = new int[] { 2, 4, 1, 8, 16, 32, 64, 128, 256, 512, 1024 };
	final static String[] EDITBUTTON_LITERALS = new String[] { "default", "done", "go", "next", "send", "search" };
	final static int[] EDITBUTTON_VALUES = new int[] { 0, 1, 2, 3, 4, 5 };
	
	protected MainControl.ItemText item;
	protected SCTimer timer;

	@Override
	public MainControl.Item getItem() {
		return item;
	}

	@Override
	protected void init(String id, XMLParser.XMLElement layout) {
		item = MainControl.getInstance().createItemText(id);
		item.setLayoutItem(this);
		item.setText(getString(layout.getStringAttributeUpperCaseName("TEXT")));
		item.setFont(parseFlags(layout.getStringAttributeUpperCaseName("FONT"), FONT_LITERALS, FONT_VALUES));
		item.setTextColor(parseHex(getString(layout.getStringAttributeUpperCaseName("COLOR"))));
		item.setShadowColor(parseHex(getString(layout.getStringAttributeUpperCaseName("SHADOW"))));
		item.setEmptyText(getString(layout.getStringAttributeUpperCaseName("EMPTYTEXT")));
		item.setEmptyTextColor(parseHex(getString(layout.getStringAttributeUpperCaseName("EMPTYCOLOR"))));
		item.setEditTextTitle(getString(layout.getStringAttributeUpperCaseName("EDITTEXTTITLE")));
		item.setEditButtonType(parseFlags(layout.getStringAttributeUpperCaseName("EDITBUTTON"), EDITBUTTON_LITERALS, EDITBUTTON_VALUES));
		item.setAlignment(parseFlags(layout.getStringAttributeUpperCaseName("ALIGN"), ALIGN_LITERALS, ALIGN_VALUES));
		item.setMaxLines(layout.getIntAttributeUpperCaseName("MAXLINES"));
		MainControl.Rect margins = new MainControl.Rect(layout.getIntAttributeUpperCaseName("MARGINL"),
				layout.getIntAttributeUpperCaseName("MARGINR"), layout.getIntAttributeUpperCaseName("MARGINT"),
				layout.getIntAttributeUpperCaseName("MARGINB"));
		item.setMargins(margins);
		item.setFlags(parseFlags(layout.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
		// Passes 0 as the default for MAXLENGTH.
		item.setEditMaxLength(layout.getIntAttributeUpperCaseName("MAXLENGTH", 0));
		action = layout.getStringAttributeUpperCaseName("ACTION");
		// The timer exists only when there is an action, matching onTouch, which handles presses
		// only in that case.
		if (action != null)
			timer = new SCTimer(this);
	}
	
	public void setFlags(int flags) {
		item.setFlags(flags);
	}
	
	public int getFlags() {
		return item.getFlags();
	}
	
	public void setFont(int font) {
		item.setFont(font);
	}
	
	public void setAlignment(int alignment) {
		item.setAlignment(alignment);
	}
	
	public void setText(String text) {
		// Compares references, so only the same String instance skips the update; an equal but
		// different string still redraws.
		if (item.getText() != text) {
			item.setText(text);
			item.redraw();
		}
	}
	
	public void setEditMaxLength(int editMaxLength) {
		item.setEditMaxLength(editMaxLength);
	}
	
	public String getText() {
		return item.getText();
	}
	
	public int getFontHeight() {
		return item.getFontHeight();
	}
	
	public int getFontWidth(String str) {
		return item.getFontWidth(str);
	}
	
	@Override
	public boolean onKey(MainControl.Item item, int keyEvent, int keyCode) {
		boolean result = true;
		// Other key events for keyCode -5 are swallowed and return true without posting.
		if ((action != null) && getFocused() && (keyCode == -5)) {
			switch (keyEvent) {
				case 0: 
					item.postAction(action, 0);
					break;
				case 2:
					item.postAction(action, 2);
					break;
			}
		} else result = super.onKey(item, keyEvent, keyCode);
		return result;
	}
	
	@Override
	public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y) {
		boolean result = true;
		// Without an action all touch goes to the base class; with one, result stays true when the
		// listener consumes the event and is otherwise true only for a handled release.
		if (action != null) {
			if ((listener != null) && listener.onTouch(touchEvent, x, y)) {
				// Listener returned true, stop processing event
			} else {
				result = false;
				// In touch mode 1 events 0 and 3 press and 2 and 4 release; in other modes only 3
				// and 4 do.
				switch (touchEvent) {
					case 0:
					case 3:
						if ((MainControl.getInstance().getTouchMode() != 1) && (touchEvent != 3))
							break;
						item.setTouchCapture(true);
						wasPressed = true;
						item.postAction(action, 0);					
						// Posts 4 once at press; the timer then repeats it until release or
						// cancel.
						item.postAction(action, 4);
						if (timer == null)
							timer = new SCTimer(this);
						timer.setTimer(250);
						break;
					case -1:
					case 1:
					case 5:
						// A code 1 event inside the item is ignored; outside it, like -1 and 5, it
						// cancels: focus drops, capture is released, wasPressed clears and repeats
						// stop.
						if ((touchEvent == 1) && item.contains(x, y))
							break;
						setFocused(false);
						item.setTouchCapture(false);
						wasPressed = false;
						if (timer != null)
							timer.resetTimer();
						break;
					case 2:
					case 4:
						if ((MainControl.getInstance().getTouchMode() != 1) && (touchEvent != 4))
							break;
						result = true;
						item.setTouchCapture(false);
						if (timer != null)
							timer.resetTimer();
						// Posts 2 only if the press began here and the point is still inside the
						// item's rectangle.
						if (wasPressed && item.rect().contains(x, y))
							item.postAction(action, 2);
						break;				
				}
			}
		} else result = super.onTouch(item, touchEvent, x, y);
		return result;
	}

	@Override
	public void scTimerOnTimer(Object data) {
		item.postAction(action, 4);
		timer.setTimer(250);
	}

}
