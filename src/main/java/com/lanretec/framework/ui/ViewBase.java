package com.lanretec.framework.ui;

import com.lanretec.framework.ui.impl.FactoryUIManager;

/**
 * A screen of the application. TheApp activates one view at a time; the main window shows its
 * control, offers its menu on the left soft key and hands it keys and touches first.
 */
public abstract class ViewBase
{
    public abstract ControlBase getControl();

    public abstract int getId();

    public abstract void onActivate(Object params);

    public abstract void onDeactivate();

    /** context is the selected ControlList.ListEntry of a list view, otherwise null. */
    public abstract MenuItemWrapper[] getMenu(Object context);

    public abstract void onMenuOpened();

    public abstract void onMenuClosed();

    public abstract void onMenu(int id, Object context);

    /** keyEvent 0 press, 1 held (once right after the press, then repeated), 2 release. */
    public abstract boolean onKey(int keyEvent, int keyCode);

    /** touchEvent 3 press, 1 move, 4 release; x, y in the control's coordinates. */
    public abstract boolean onTouch(int touchEvent, int x, int y);

    /** Called before the view is deactivated because the application goes to the background. */
    public void onPause()
    {
    }

    public UIManager getUIManager()
    {
        return FactoryUIManager.getUIManager();
    }

    /**
     * Sets every item to dimmed; items that need a context (flag 0x1000) are dimmed as well when
     * there is none.
     */
    protected void resetMenu(MenuItemWrapper[] menu, boolean dimmed, boolean hasContext)
    {
        for (int i = 0; i < menu.length; i++) {
            if (menu[i] != null) {
                menu[i].dimmed = dimmed || ((menu[i].flags & 0x1000) != 0 && !hasContext);
            }
        }
    }

    /** The item is found by its id, not its position: menus may be reordered or hold null slots. */
    protected void setMenuDimmed(MenuItemWrapper[] menu, int id, boolean dimmed)
    {
        for (int i = 0; i < menu.length; i++) {
            if (menu[i] != null && menu[i].id == id) {
                menu[i].dimmed = dimmed;
            }
        }
    }

    /** Runs the first enabled default command (flag 4) of the menu for this context. */
    void runDefaultMenu(Object context)
    {
        MenuItemWrapper[] menu = getMenu(context);
        for (int i = 0; menu != null && i < menu.length; i++) {
            if (menu[i] != null && (menu[i].flags & 4) != 0 && !menu[i].dimmed) {
                onMenu(menu[i].id, context);
                return;
            }
        }
    }
}
