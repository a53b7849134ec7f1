/*
 * Shows wrapped text in a container that scrolls it vertically. Dragging and the up and down keys
 * go through scrollBy, which clamps the container's vertical scroll offset. A press sets dragging
 * and captures the touch, so the moves that follow arrive here; any other event ends the drag.
 */
package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

/**
 * Wrapped text, set by setText, that scrolls vertically by dragging, or with up and down while
 * focused.
 */
public class LayoutTextViewItem extends LayoutItem {

    protected MainControl.ItemContainer item;
    protected MainControl.ItemText text;
    protected boolean dragging;
    protected int lastY;

    public MainControl.Item getItem() {
        return item;
    }

    protected void init(String name, XMLParser.XMLElement xe) {
        item = MainControl.getInstance().createItemContainer(name);
        item.setLayoutItem(this);
        item.setFlags(3);
        text = MainControl.getInstance().createItemText(name);
        text.setFlags(4);
        // Type 5 stretches the text across the container. Type 2 pins its top and takes its height
        // from prefHeight at that width, which flag 4 wraps.
        item.appendItem(text, item.newHorizLayout(5), item.newVertLayout(2), 0, 0, null, 0);
    }

    /** Shows the text from its top. */
    public void setText(String s) {
        text.setText(s);
        item.setScrollOffset(0, 0);
        // Laying out again sizes the text to its new line count, which sets the scroll limit.
        item.layoutItems();
    }

    /** Keeps the text within the view; returns true if it moved. */
    protected boolean scrollBy(int dy) {
        // With a view 200 high and text 500 high, min is -300, so the offset stays in -300..0;
        // shorter text gives 0.
        int min = Math.min(0, item.getHeight() - text.getHeight());
        int y = Math.max(min, Math.min(0, item.getYScrollOffset() + dy));
        boolean moved = y != item.getYScrollOffset();
        item.setScrollOffset(0, y);
        return moved;
    }

    public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y) {
        if ((touchEvent == 3 || touchEvent == 0 && MainControl.getInstance().getTouchMode() == 1)) {
            dragging = true;
            item.setTouchCapture(true);
        } else if (touchEvent == 1 && dragging) {
            // A drag 10 pixels down adds 10 to the offset, so the text follows the finger.
            scrollBy(y - lastY);
        } else if (touchEvent != 1) {
            dragging = false;
            item.setTouchCapture(false);
        }
        lastY = y;
        return true;
    }

    public boolean onKey(MainControl.Item item, int keyEvent, int keyCode) {
        if (getFocused() && keyEvent != 2 && (keyCode == -3 || keyCode == -4)
                && scrollBy(keyCode == -3 ? text.getFontHeight() : -text.getFontHeight())) {
            return true;
        }
        return super.onKey(item, keyEvent, keyCode);
    }
}
