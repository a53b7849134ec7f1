/*
 * Base for views showing a list control with no headers, icons or sorting, and no action on
 * selection; subclasses such as SettingsView build the list in onActivate and give the row text.
 * The list lives only while the view is active.
 */
package com.lanretec.vvm.ui;

import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.MenuItemWrapper;

/**
 * A PlainView showing a list (set up in onActivate) of plain rows: in the given order, without
 * headers or icons, nothing done on selection.
 */
abstract class PlainListView extends PlainView implements ControlList.ListListener, ControlList.ItemRecognizer
{
    /**
     * Built by the subclass in onActivate; null while inactive, so later callbacks check it first.
     */
    ControlList list;

    PlainListView(MenuItemWrapper... menu)
    {
        super(menu);
    }

    @Override
    public ControlBase getControl()
    {
        return list;
    }

    @Override
    public void onDeactivate()
    {
        list = null;
    }

    @Override
    public void onListEntrySelected(ControlList.ListEntry entry)
    {
    }

    @Override
    public int compare(Object first, Object second)
    {
        // Every pair compares equal, and with needsSort false the rows keep the order passed to
        // setItems.
        return 0;
    }

    @Override
    public boolean needsHeaders()
    {
        return false;
    }

    @Override
    public boolean needsSort()
    {
        return false;
    }

    @Override
    public boolean sameHeader(Object first, Object second)
    {
        return true;
    }

    @Override
    public boolean sameItems(Object first, Object second)
    {
        // Items match by equals, so SettingsView's Integer rows match by value.
        return first.equals(second);
    }

    @Override
    public String getHeaderIcon(Object item, int iconId, boolean collapsed)
    {
        return null;
    }

    @Override
    public String getHeaderText(Object item, int textId, boolean collapsed)
    {
        return null;
    }

    @Override
    public String getItemIcon(Object item, int iconId)
    {
        return null;
    }
}
