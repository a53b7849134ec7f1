/*
 * Starts the app on a list of command rows, built from the fixed entries array each time the view
 * is activated, with Trash left out when VVMApp reports no trash support. onMenu serves both the
 * menu commands and the rows: Open turns the selected row into that row's id, and one switch then
 * picks the target view, the about dialog or exit. Inbox and Trash open the same message view with
 * a Boolean telling which list to show. getItemIcon and getItemText give the list the row's icon
 * name and text.
 */
package com.lanretec.vvm.ui;

import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.resource.ResourceBundle;

import java.util.Vector;

/**
 * The main view (1), the hub: Inbox, Trash (when supported), Greetings, Settings, About and Exit.
 * Its rows are commands; Open (or Enter on a row) runs the selected one.
 */
class MainView extends PlainListView
{
    /**
     * Row ids double as menu ids in onMenu's switch, so they must stay clear of the menu ids from
     * 100 up.
     */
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

    MainView()
    {
        super(new MenuItemWrapper(0x1004, MENU_OPEN, ResourceBundle.getString("TXT_CMDOPEN"), "ic_menu_view"),
                new MenuItemWrapper(0x41, MENU_HELP, ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
                new MenuItemWrapper(2, MENU_EXIT, ResourceBundle.getString("TXT_CMDEXIT"), "ic_menu_close"));
    }

    @Override
    public int getId()
    {
        return 1;
    }

    @Override
    public void onActivate(Object params)
    {
        // The list is built again on each activation, so the Trash row follows the current trash
        // support.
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
    public void onMenu(int id, Object context)
    {
        VVMApp app = VVMApp.getVVMApp();
        // Open with a selected row becomes that row's id; Open with no selection keeps id 100,
        // which no case handles, so nothing happens.
        if (id == MENU_OPEN && context != null) {
            id = ((MenuItemWrapper)((ControlList.ListEntry)context).getItem()).id;
        }
        switch (id) {
        case ENTRY_INBOX:
            // View 2 shows the inbox for FALSE and the trash for TRUE.
            app.jumpSetView(2, Boolean.FALSE);
            break;
        case ENTRY_TRASH:
            app.jumpSetView(2, Boolean.TRUE);
            break;
        case ENTRY_GREETINGS:
            // Each visit starts from a new parameter object.
            app.setView(3, new VVMApp.GreetingsViewParams());
            break;
        case ENTRY_SETTINGS:
            app.setView(4, null);
            break;
        case ENTRY_ABOUT:
            app.showAbout();
            break;
        case MENU_HELP:
            // Opens the help view with the main help text's resource key.
            app.setView(10, "TXT_HELP_MAIN");
            break;
        // The Exit row and the Exit menu item both end the process.
        case ENTRY_EXIT:
        case MENU_EXIT:
            app.exitProcess();
            break;
        }
    }

    // Rows: one command each, with its icon.

    @Override
    public String getItemIcon(Object item, int iconId)
    {
        // Only icon slot 0 is filled; any other slot gets null.
        return iconId == 0 ? ((MenuItemWrapper)item).iconName : null;
    }

    @Override
    public String getItemText(Object item, int textId)
    {
        // Only text slot 0 is filled, with the row's caption.
        return textId == 0 ? ((MenuItemWrapper)item).text : null;
    }
}
