package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

/**
 * The main view (1), the hub: Inbox, Trash (when supported), Greetings, Settings, About and Exit.
 * Its rows are commands; Open (or Enter on a row) runs the selected one.
 */
class MainView extends ViewBase implements ControlList.ListListener, ControlList.ItemRecognizer
{
    private static final int ENTRY_INBOX = 0;
    private static final int ENTRY_TRASH = 1;
    private static final int ENTRY_GREETINGS = 2;
    private static final int ENTRY_SETTINGS = 3;
    private static final int ENTRY_ABOUT = 4;
    private static final int ENTRY_EXIT = 5;

    private static final int MENU_OPEN = 100;
    private static final int MENU_HELP = 101;
    private static final int MENU_EXIT = 102;

    private final MenuItemWrapper[] entries = {
            new MenuItemWrapper(1, ENTRY_INBOX, ResourceBundle.getString("TXT_TAB_SERVERMSGS"), "inbox"),
            new MenuItemWrapper(1, ENTRY_TRASH, ResourceBundle.getString("TXT_TAB_TRASH"), "trash"),
            new MenuItemWrapper(1, ENTRY_GREETINGS, ResourceBundle.getString("TXT_GREETINGS"), "greetings"),
            new MenuItemWrapper(1, ENTRY_SETTINGS, ResourceBundle.getString("TXT_CMDSETTINGS"), "settings"),
            new MenuItemWrapper(1, ENTRY_ABOUT, ResourceBundle.getString("TXT_CMD_ABOUT"), "about"),
            new MenuItemWrapper(1, ENTRY_EXIT, ResourceBundle.getString("TXT_CMDEXIT"), "exit") };

    private final MenuItemWrapper[] menu = {
            new MenuItemWrapper(0x1004, MENU_OPEN, ResourceBundle.getString("TXT_CMDOPEN"), "ic_menu_view"),
            new MenuItemWrapper(0x41, MENU_HELP, ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
            new MenuItemWrapper(2, MENU_EXIT, ResourceBundle.getString("TXT_CMDEXIT"), "ic_menu_close") };

    private ControlList list;

    @Override
    public ControlBase getControl()
    {
        return list;
    }

    @Override
    public int getId()
    {
        return 1;
    }

    @Override
    public void onActivate(Object params)
    {
        list = getUIManager().createControlList(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"), this, this);
        Vector<MenuItemWrapper> rows = new Vector<MenuItemWrapper>();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].id != ENTRY_TRASH || VVMApp.trashSupported()) {
                rows.addElement(entries[i]);
            }
        }
        list.setItems(rows.toArray());
    }

    @Override
    public void onDeactivate()
    {
        list = null;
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
    public void onMenu(int id, Object context)
    {
        VVMApp app = VVMApp.getVVMApp();
        if (id == MENU_OPEN && context != null) {
            id = ((MenuItemWrapper)((ControlList.ListEntry)context).getItem()).id;
        }
        switch (id) {
        case ENTRY_INBOX:
            app.jumpSetView(2, Boolean.FALSE);
            break;
        case ENTRY_TRASH:
            app.jumpSetView(2, Boolean.TRUE);
            break;
        case ENTRY_GREETINGS:
            TheApp.getAppBase().setView(3, new VVMApp.GreetingsViewParams());
            break;
        case ENTRY_SETTINGS:
            TheApp.getAppBase().setView(4, null);
            break;
        case ENTRY_ABOUT:
            app.showAbout();
            break;
        case MENU_HELP:
            TheApp.getAppBase().setView(10, "TXT_HELP_MAIN");
            break;
        case ENTRY_EXIT:
        case MENU_EXIT:
            app.exitProcess();
            break;
        }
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

    @Override
    public void onListEntrySelected(ControlList.ListEntry entry)
    {
    }

    // Rows: one command each, in the given order, without headers.

    @Override
    public int compare(Object first, Object second)
    {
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
        return first == second;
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
        return iconId == 0 ? ((MenuItemWrapper)item).iconName : null;
    }

    @Override
    public String getItemText(Object item, int textId)
    {
        return textId == 0 ? ((MenuItemWrapper)item).text : null;
    }
}
