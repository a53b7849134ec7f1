package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

/**
 * A button with an image per state: attributes NORMAL, PRESSED and DIMMED. A state
 * image "a|b" shows a while the value is true and b while it is false. TOGGLE="true" flips
 * the value on each click before ACTION is posted. State 2 (dimmed) ignores touches and keys.
 */
public class LayoutButtonItem extends LayoutItem {

    static final String[] STATE_NAMES = { "normal", "pressed", "dimmed" };

    protected MainControl.ItemContainer item;
    protected MainControl.ItemImage image;
    protected String[] stateImages = new String[STATE_NAMES.length];
    protected boolean toggle;
    protected boolean value = true;
    protected int state;

    public MainControl.Item getItem() {
        return item;
    }

    protected void init(String name, XMLParser.XMLElement xe) {
        item = MainControl.getInstance().createItemContainer(name);
        item.setLayoutItem(this);
        item.setFlags(3);
        for (int i = 0; i < STATE_NAMES.length; i++) {
            stateImages[i] = xe.getStringAttributeUpperCaseName(STATE_NAMES[i].toUpperCase());
        }
        toggle = TRUE.equals(xe.getStringAttributeUpperCaseName("TOGGLE"));
        action = xe.getStringAttributeUpperCaseName("ACTION");
        image = MainControl.getInstance().createItemImage(name);
        item.appendItem(image, item.newHorizLayout(5), item.newVertLayout(5), 0, 0, null, 0);
        showState();
    }

    public boolean getValue() {
        return value;
    }

    public void setValue(boolean value) {
        this.value = value;
        showState();
    }

    /** 0 normal, 2 dimmed. */
    public void setState(int state) {
        this.state = state;
        wasPressed = false;
        showState();
    }

    /** The image the state shows for the current value, null when the layout gives none. */
    public String getButtonStateImage(String stateName) {
        for (int i = 0; i < STATE_NAMES.length; i++) {
            if (STATE_NAMES[i].equals(stateName) && stateImages[i] != null) {
                String s = stateImages[i];
                int bar = s.indexOf('|');
                return bar < 0 ? s : value ? s.substring(0, bar) : s.substring(bar + 1);
            }
        }
        return null;
    }

    protected void showState() {
        String name = state == 2 ? getButtonStateImage("dimmed")
                : wasPressed ? getButtonStateImage("pressed") : null;
        image.setImage(name != null ? name : getButtonStateImage("normal"));
    }

    public boolean onTouch(MainControl.Item item, int touchEvent, int x, int y) {
        if (state == 2) {
            return false;
        }
        boolean release = wasPressed && action != null
                && (touchEvent == 4 || touchEvent == 2 && MainControl.getInstance().getTouchMode() == 1);
        if (release && toggle) {
            value = !value;
        }
        boolean handled = super.onTouch(item, touchEvent, x, y);
        showState();
        return handled;
    }

    /** Key -5 on the focused button: press posts 0, release posts 2. */
    public boolean onKey(MainControl.Item item, int keyEvent, int keyCode) {
        if (state != 2 && action != null && getFocused() && keyCode == -5
                && (keyEvent == 0 || keyEvent == 2 && wasPressed)) {
            wasPressed = keyEvent == 0;
            if (keyEvent == 2 && toggle) {
                value = !value;
            }
            showState();
            item.postAction(action, keyEvent);
            return true;
        }
        return super.onKey(item, keyEvent, keyCode);
    }

    public boolean onFocusedChanged(MainControl.Item item) {
        boolean handled = super.onFocusedChanged(item);
        showState();
        return handled;
    }
}
