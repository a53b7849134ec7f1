package com.lanretec.framework.ui.layout;

import com.lanretec.framework.utils.XMLParser;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A container whose children come from the XML: each child element is an item wrapper (NAME,
 * HORIZ, VERT, WIDTH, ... as read by LayoutItem.addChildItem) holding the item's own element.
 */
public class LayoutContainerItem extends LayoutItem {

    protected MainControl.ItemContainer item;

    protected Vector children = new Vector();

    public MainControl.Item getItem() {
        return item;
    }

    protected void init(String name, XMLParser.XMLElement xe) {
        item = MainControl.getInstance().createItemContainer(name);
        item.setLayoutItem(this);
        Enumeration e = xe.enumerateChildren();
        while (e.hasMoreElements()) {
            XMLParser.XMLElement itemXe = (XMLParser.XMLElement) e.nextElement();
            LayoutItem child = addChildItem(item, itemXe, itemXe.getStringAttributeUpperCaseName("NAME"));
            if (child != null) {
                children.addElement(child);
            }
        }
    }

    /** Searches the children and, depth first, nested containers. Null when absent. */
    public LayoutItem findItem(String name) {
        for (int i = 0; i < children.size(); i++) {
            LayoutItem child = (LayoutItem) children.elementAt(i);
            if (name.equals(child.getId())) {
                return child;
            }
            if (child instanceof LayoutContainerItem) {
                LayoutItem found = ((LayoutContainerItem) child).findItem(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
