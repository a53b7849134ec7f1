package com.lanretec.vvm.ui;

import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;

/**
 * A view with a fixed menu, whose items that need a context are dimmed without one, and no key,
 * touch or menu opening handling of its own.
 */
abstract class PlainView extends ViewBase
{
    private final MenuItemWrapper[] menu;

    PlainView(MenuItemWrapper... menu)
    {
        this.menu = menu;
    }

    @Override
    public MenuItemWrapper[] getMenu(Object context)
    {
        resetMenu(menu, false, context != null);
        return menu;
    }

    @Override
    public void onMenuOpened()
    {
    }

    @Override
    public void onMenuClosed()
    {
    }

    @Override
    public boolean onKey(int keyEvent, int keyCode)
    {
        return false;
    }

    @Override
    public boolean onTouch(int touchEvent, int x, int y)
    {
        return false;
    }
}
