package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

/**
 * An image: IMAGE (a name or a list such as "picture,mask"), FLAGS and ACTION (posted on touch
 * as by LayoutItem.onTouch).
 */
public class LayoutImageItem extends LayoutItem {

    /** 0x10 tiles the image instead of scaling it. */
    static final String[] FLAG_LITERALS = { "tile" };
    static final int[] FLAG_VALUES = { 0x10 };

    protected MainControl.ItemImage item;

    public MainControl.Item getItem() {
        return item;
    }

    protected void init(String name, XMLParser.XMLElement xe) {
        item = MainControl.getInstance().createItemImage(name);
        item.setLayoutItem(this);
        item.setFlags(parseFlags(xe.getStringAttributeUpperCaseName("FLAGS"), FLAG_LITERALS, FLAG_VALUES));
        item.setImage(xe.getStringAttributeUpperCaseName("IMAGE"));
        action = xe.getStringAttributeUpperCaseName("ACTION");
    }

    public String getImage() {
        return item.name;
    }

    public void setImage(String image) {
        item.setImage(image);
    }
}
