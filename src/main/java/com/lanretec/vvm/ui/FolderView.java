/*
 * Shows the voice mail inbox or its trash as a sorted, grouped list, and turns menu commands, keys
 * and engine events into list updates and MessageHelper calls. The constructor reads VVMSettings
 * once to build the row layout, the allowed sort choices and the menu order. onActivate picks the
 * folder from a Boolean parameter. It loads the entries carrying flag 512 for the trash, or those
 * without it for the inbox, and registers for INBOX engine events. onDeactivate saves the list
 * state and, unless impared_performance is "true", drops the list so the next activation rebuilds
 * it. The inner ListRecognizer sorts, groups and renders rows through the shared sortDescriptor,
 * which the sort dialog changes before asking the list to re-arrange.
 */
package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.FactoryPhonebook;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogInput;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;

import java.util.Vector;

/**
 * One object receives list callbacks, engine events for the INBOX storage and MessageHelper
 * results, so every source of change lands on the same itemsList.
 */
class FolderView extends ViewBase implements ControlList.ListListener, VVMApp.EngineListener,
        MessageHelper.MessageHelperListener
{

    private static final String LOG_TAG = "APP";

    /**
     * True while showing the trash, whose entries have flag 0x200 (512) set. Set from the
     * activation parameter and compared with each entry's flag to decide whether the entry belongs
     * in the list.
     */
    private boolean isTrash;
    private MessageHelper messageHelper;
    private ControlList itemsList;
    private ListRecognizer recognizer;
    /**
     * Opaque list state from storeState in onDeactivate. It is handed back to restoreState when a
     * new list is built, so the position survives a rebuild; null until the first deactivation.
     */
    private Object state;
    /**
     * The active sort, always one of the sorts elements. compare, sameHeader and getHeaderText
     * read it, and the sort dialog replaces or flips it. The constructor sets it to the first
     * allowed sort.
     */
    private SortDescriptor sortDescriptor;
    private static final int SORT_ASCENDING = 0;
    private static final int SORT_DESCENDING = 1;
    private static final int SORT_BY_DATE = 0;
    private static final int SORT_BY_NAME = 1;
    private static final int SORT_BY_TYPE = 2;

    // The entry layout is a comma separated list of slot=detail pairs, e.g. ImageLeft=Icon.
    // Slots come from LIST_IMAGE_ITEMS / LIST_TEXT_ITEMS, details from ENTRY_DETAILS;
    // each detail is rendered by the ListRecognizer (getItemIcon/getItemText).

    private static final String VVM_FOLDER_VIEW_ENTRY_LAYOUT = "VVM_FOLDER_VIEW_ENTRY_LAYOUT";
    private static final String VVM_FOLDER_VIEW_ENTRY_LAYOUT_DEFAULT = "ImageLeft=Icon,TextUpper=Title,TextLowerLeft=Length,TextLowerRight=Time";
    private static final String[] LIST_IMAGE_ITEMS = { "ImageLeft", "ImageRight" };
    private static final String[] LIST_TEXT_ITEMS = { "TextUpper", "TextUpperRight",
            "TextMid", "TextLowerLeft", "TextLowerRight" };

    /**
     * Index 0 is empty so that the slot arrays, which start at 0 for every slot, mean "no detail"
     * until the layout assigns one. The ENTRY_DETAIL_ constants are indexes into this array.
     */
    private static final String[] ENTRY_DETAILS = { "", "Thumb", "Icon", "Title", "Text", "Length", "Time" };
    private static final int ENTRY_DETAIL_THUMB = 1;
    private static final int ENTRY_DETAIL_ICON = 2;
    private static final int ENTRY_DETAIL_TITLE = 3;
    private static final int ENTRY_DETAIL_TEXT = 4;
    private static final int ENTRY_DETAIL_LENGTH = 5;
    private static final int ENTRY_DETAIL_TIME = 6;

    private static final String VVM_ALLOWED_INBOX_SORT = "VVM_ALLOWED_INBOX_SORT";
    /**
     * Sort types are written as their numeric codes, so the default reads "0,1,2": date, name,
     * type, in that order.
     */
    private static final String VVM_ALLOWED_INBOX_SORT_DEFAULT = SORT_BY_DATE + "," + SORT_BY_NAME + "," + SORT_BY_TYPE; 

    // Menu
    private static final String VVM_FOLDER_MENU_SORT = "VVM_FOLDER_MENU_SORT";
    /**
     * Menu ids; each equals the position of its item in full_menu, which is what the menu-order
     * setting indexes into.
     */
    private static final int MENU_EXPAND = 0;
    private static final int MENU_COLLAPSE = 1;
    private static final int MENU_PLAY = 2;
    private static final int MENU_OPEN_FAX = 3;
    private static final int MENU_OPEN = 4;
    private static final int MENU_CALL_BACK = 5;
    private static final int MENU_REPLY = 6;
    private static final int MENU_FORWARD = 7;
    private static final int MENU_SAVE_CONTACT = 8;
    private static final int MENU_OPEN_CONTACT = 9;
    private static final int MENU_SAVE = 10;
    private static final int MENU_UNSAVE = 11;
    private static final int MENU_RESTORE = 12;
    private static final int MENU_DELETE = 13;
    private static final int MENU_SORT = 14;
    private static final int MENU_SETTINGS = 15;
    private static final int MENU_HELP = 16;
    private static final int MENU_ABOUT = 17;
    private static final int MENU_BACK = 18;

    /**
     * Date starts descending (larger DATE values first); name and type start ascending. The dialog
     * changes order in place, while defaultOrder keeps the starting value.
     */
    private final SortDescriptor[] sorts = {
            new SortDescriptor(ResourceBundle.getString("TXT_CMDBYDATE"),
                    SORT_BY_DATE, SORT_DESCENDING, SORT_DESCENDING),
            new SortDescriptor(ResourceBundle.getString("TXT_CMDBYSENDER"),
                    SORT_BY_NAME, SORT_ASCENDING, SORT_ASCENDING),
            new SortDescriptor(ResourceBundle.getString("TXT_CMDBYTYPE"),
                    SORT_BY_TYPE, SORT_ASCENDING, SORT_ASCENDING) };

    /**
     * Choices shown in the sort dialog, one per allowed sort type in the setting's order. Each
     * carries the type code as an Integer value.
     */
    private InputItemWrapper.Choice[] sortChoices;

    /**
     * Every possible command. The first constructor argument of each item is passed through as
     * given; the second is the id that getMenu dims and onMenu dispatches on.
     */
    private MenuItemWrapper[] full_menu = {
            new MenuItemWrapper(4100, MENU_EXPAND,
                    ResourceBundle.getString("TXT_EXPAND"), "ic_menu_expand"),
            new MenuItemWrapper(4100, MENU_COLLAPSE,
                    ResourceBundle.getString("TXT_COLLAPSE"), "ic_menu_collapse"),
            new MenuItemWrapper(4100, MENU_PLAY,
                    ResourceBundle.getString("TXT_CMDPLAY"), "ic_menu_view"),
            new MenuItemWrapper(4100, MENU_OPEN_FAX,
                    ResourceBundle.getString("TXT_OPENFAX"), "ic_menu_view"),
            new MenuItemWrapper(4100, MENU_OPEN,
                    ResourceBundle.getString("TXT_OPENMSG"), "ic_menu_view"),
            new MenuItemWrapper(4097, MENU_CALL_BACK,
                    ResourceBundle.getString("TXT_CALLBACK"), "ic_menu_call"),
            new MenuItemWrapper(4097, MENU_REPLY,
                    ResourceBundle.getString("TXT_REPLY"), "ic_menu_revert"),
            new MenuItemWrapper(4097, MENU_FORWARD,
                    ResourceBundle.getString("TXT_FORWARD"), "ic_menu_forward"),
            new MenuItemWrapper(4097, MENU_SAVE_CONTACT,
                    ResourceBundle.getString("TXT_CMDADD_TO_CONTACTS"), "ic_menu_invite"),
            new MenuItemWrapper(4097, MENU_OPEN_CONTACT,
                    ResourceBundle.getString("TXT_CMDOPEN_CONTACT"), "ic_menu_friendslist"),
            new MenuItemWrapper(4097, MENU_SAVE,
                    ResourceBundle.getString("TXT_CMDSAVE"), "ic_menu_save"),
            new MenuItemWrapper(4097, MENU_UNSAVE,
                    ResourceBundle.getString("TXT_CMDUNSAVE"), null),
            new MenuItemWrapper(4097, MENU_RESTORE,
                    ResourceBundle.getString("TXT_RESTOREMSG"), null),
            new MenuItemWrapper(4097, MENU_DELETE,
                    ResourceBundle.getString("TXT_CMDDELETE"), "ic_menu_delete"),
            new MenuItemWrapper(1, MENU_SORT,
                    ResourceBundle.getString("TXT_CMDSORT"), "ic_menu_sort_by_size"),
            new MenuItemWrapper(1, MENU_SETTINGS,
                    ResourceBundle.getString("TXT_CMDSETTINGS"), "ic_menu_preferences"),
            new MenuItemWrapper(65, MENU_HELP,
                    ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
            new MenuItemWrapper(1, MENU_ABOUT,
                    ResourceBundle.getString("TXT_CMD_ABOUT"), "ic_menu_info_details"),
            new MenuItemWrapper(2, MENU_BACK,
                    ResourceBundle.getString("TXT_CBABACK"), "ic_menu_back") };

    /**
     * Ordered copy of full_menu built by the constructor; because it is static, a later FolderView
     * construction replaces it for all instances.
     */
    private static MenuItemWrapper[] menu;

    /**
     * Read from VVM_ALLOW_SAVED; only the value 1 enables the Save and Unsave commands.
     */
    private boolean isAllowSave;

    /**
     * System property impared_performance; when it equals "true", the list and the engine listener
     * are kept across deactivation.
     */
    private String impairedPerformance;

    FolderView()
    {
        impairedPerformance = System.getProperty("impared_performance");
        // Parses the layout into slot arrays. For example, ImageLeft=Icon gives icons[0] = 2, and
        // TextLowerLeft=Length gives texts[3] = 5. A pair that does not split into exactly two
        // parts is ignored, and image slot names are tried before text slot names.
        String[] entryLayout = CommonUtils.split(VVMSettings.get(VVM_FOLDER_VIEW_ENTRY_LAYOUT, VVM_FOLDER_VIEW_ENTRY_LAYOUT_DEFAULT), ',');
        int[] icons = new int[LIST_IMAGE_ITEMS.length];
        int[] texts = new int[LIST_TEXT_ITEMS.length];
        int i;
        for (i = 0; i < entryLayout.length; i++) {
            String[] pair = CommonUtils.split(entryLayout[i], '=');
            if (pair.length == 2) {
                int itemIndex = CommonUtils.findIndex(LIST_IMAGE_ITEMS, pair[0]);
                int detailIndex = CommonUtils.findIndex(ENTRY_DETAILS, pair[1]);
                if (itemIndex >= 0) {
                    icons[itemIndex] = detailIndex;
                } else {
                    itemIndex = CommonUtils.findIndex(LIST_TEXT_ITEMS, pair[0]);
                    if (itemIndex >= 0) {
                        texts[itemIndex] = detailIndex;
                    }
                }
            }
        }
        // icons and texts map each list slot index to an ENTRY_DETAILS index; the recognizer reads
        // them for every row it draws.
        recognizer = new ListRecognizer(icons, texts);

        isAllowSave = VVMSettings.get("VVM_ALLOW_SAVED", 0) == 1;

        // The order of this list sets both the order of the dialog choices and the initial sort.
        // With "2,0", the choices are type then date, and sortDescriptor starts as the type sort.
        // Codes that match no sort are skipped.
        String[] allowed = CommonUtils.split(VVMSettings.get(VVM_ALLOWED_INBOX_SORT, VVM_ALLOWED_INBOX_SORT_DEFAULT), ',');

        Vector ch = new Vector();
        sortDescriptor = null;
        for (int j = 0; j < allowed.length; j++) {
            for (i = 0; i < sorts.length; i++) {
                if (allowed[j].equals(String.valueOf(sorts[i].type))) {
                    InputItemWrapper.Choice ic = new InputItemWrapper.Choice(sorts[i].name, new Integer(sorts[i].type));
                    ch.addElement(ic);
                    if (sortDescriptor == null) {
                        sortDescriptor = sorts[i];
                    }
                    break;
                }
            }
        }

        sortChoices = new InputItemWrapper.Choice[ch.size()];
        ch.copyInto(sortChoices);

        // When VVM_FOLDER_MENU_SORT is set, it lists full_menu positions so that menu[i] =
        // full_menu[order[i]]; for example, an order starting "18,0" puts Back first. A position
        // not below full_menu.length keeps the default item at that place. Each i reads
        // menuOrder[i], so the setting must list at least as many positions as full_menu has
        // items. Without the setting, menu follows full_menu's own order.
        menu = new MenuItemWrapper[full_menu.length];
        String[] menuOrder = CommonUtils.split(VVMSettings.get(VVM_FOLDER_MENU_SORT, null), ',');
        for (i = 0; i< full_menu.length; i++) {
            if (menuOrder != null && menuOrder.length != 0) {
                int index = Integer.parseInt(menuOrder[i]);
                if (index < full_menu.length) {
                    menu[i] = full_menu[index];
                } else {
                    menu[i] = full_menu[i];
                }
            } else {
                menu[i] = full_menu[i];
            }
        }
    }

    /**
     * Returns null while the view is inactive, unless the list was kept by the impared_performance
     * setting.
     */
    @Override
    public ControlBase getControl()
    {
        return itemsList;
    }

    @Override
    public int getId()
    {
        return 2;
    }

    @Override
    public void onActivate(Object params)
    {
        // wasTrash remembers the folder shown before, so a list kept from the other folder can be
        // detected.
        boolean wasTrash = isTrash;
        // params must be a Boolean: true selects the trash, false the inbox.
        isTrash = ((Boolean)params).booleanValue();
        FactoryLogger.getLogger().write(3, LOG_TAG, "FolderView: onActivate");
        // A list kept from the other folder is dropped, as onDeactivate does, and built anew.
        if (itemsList != null && isTrash != wasTrash) {
            VVMApp.getVVMApp().removeListener("INBOX", this);
            itemsList = null;
        }
        // A fresh helper is made on every activation, even when the list is kept, and the
        // recognizer reaches it through the enclosing instance.
        messageHelper = new MessageHelper("INBOX");
        if(itemsList == null) {
            // The view acts as ListListener and the recognizer as item recognizer; the recognizer
            // is also registered for the extended list customizations such as headers, colors and
            // sorting.
            itemsList = getUIManager().createControlList(ResourceBundle.getString("TXT_TAB_SERVERMSGS"), this, recognizer);
            itemsList.setListExtendedCustomizations(recognizer);
            VVMEntry[] items;
            if(isTrash) {
                itemsList.setTitle(ResourceBundle.getString("TXT_TAB_TRASH"));
                // Trash entries are those with flag 512 (0x200) set; the inbox takes all the
                // others.
                items = messageHelper.getEntriesHaving(512);
            } else {
                items = messageHelper.getEntriesExcluding(512);
            }

            if (itemsList != null) {
                // While the engine is busy the empty list shows a sync notice instead of "no messages"
                if (VVMApp.getVVMApp().isEngineBusy()) {
                    itemsList.setEmptyText(ResourceBundle.getString("TXT_EMPTY_MSG_LIST_MESSAGES_SYNC"));
                } else {
                    itemsList.setEmptyText(ResourceBundle.getString("TXT_EMPTY_MSG_LIST_TEXT"));
                }
            }
            // On the first build there is no saved state. Later builds hand the state from
            // onDeactivate to restoreState, together with the freshly loaded items.
            if(state == null) {
                FactoryLogger.getLogger().write(3, LOG_TAG, "FolderView: onActivate before setItems");
                itemsList.setItems(items);
                FactoryLogger.getLogger().write(3, LOG_TAG, "FolderView: onActivate after setItems");
            } else {
                itemsList.restoreState(state, items);
            }
            // Registered only after the list exists, so engine callbacks arriving from now on find
            // it; it is removed again in onDeactivate or when the folder switches.
            VVMApp.getVVMApp().addListener("INBOX", this);
        } else {
            // Reached only when the list survived deactivation, which happens when
            // impared_performance is "true", and the same folder is shown again. Entries whose
            // deleted flag no longer matches this folder are pruned instead of rebuilding the list.
            for(int i = 0; i < itemsList.getCount(); i++) {
                VVMEntry e = (VVMEntry)itemsList.getItemAt(i);
                if(e != null) {
                    boolean deleted = e.isDeleted();
                    if((isTrash && !deleted) || (!isTrash && deleted)) {
                        itemsList.removeItem(e);
                        // Step back after a removal so that the entry shifted into index i is also
                        // checked.
                        i--;
                    }
                }
            }
        }
        FactoryLogger.getLogger().write(3, LOG_TAG, "FolderView: onActivate end");
    }

    /**
     * The picture and sized-image caches are cleared each time the view leaves the screen. The
     * state is stored even when the list is kept, so a later rebuild starts where the user left
     * off.
     */
    @Override
    public void onDeactivate()
    {
        FactoryPhonebook.getPhonebook().cleanPictureCache();
        getUIManager().cleanupSizedImages();

        if(itemsList != null) {
            state = itemsList.storeState();
        }

        // Dropping the list and the listener here is what makes the next onActivate rebuild it; it
        // also stops engine events while hidden. A null property counts as not "true".
        if (impairedPerformance == null || !impairedPerformance.equals("true")) {
            VVMApp.getVVMApp().removeListener("INBOX", this);
            itemsList = null;
        }
    }

    @Override
    public void onListEntrySelected(ControlList.ListEntry entry)
    {
    }

    // messageHelper listener implementation
    @Override
    public void helperOnEntryDeleted(VVMEntry entry)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "FolderView: helperOnEntryDeleted");
        // itemsList is null while the view is deactivated, so helper results arriving then are
        // ignored.
        if(itemsList != null) {
            itemsList.removeItem(entry);
        }
    }

    @Override
    public void helperOnEntryUpdated(VVMEntry entry)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "FolderView: helperOnEntryUpdated");
        FactoryPhonebook.getPhonebook().cleanPictureCache();
        getUIManager().cleanupSizedImages();
        // An updated entry stays only if its 0x200 flag still matches the folder. A message
        // restored from the trash leaves the trash list, and one just deleted leaves the inbox
        // list.
        boolean deleted = ((entry.getFlags() & 0x200) != 0);
        if(itemsList != null) {
            if(isTrash == deleted) {
                itemsList.updateItem(entry);
            } else {
                itemsList.removeItem(entry);
            }
        }
    }

    // menu implementation
    @Override
    public MenuItemWrapper[] getMenu(Object context)
    {
        // Starting from a reset menu, commands that do not fit are dimmed. Sort is dimmed when
        // there are no items; Settings and About are dimmed when a main view exists. The remaining
        // commands are dimmed based on the row the menu was opened on.
        resetMenu(menu, false, context != null);
        if(itemsList == null || itemsList.getCount() == 0) {
            setMenuDimmed(menu, MENU_SORT, true);
        }
        if (VVMApp.hasMainView()) {
            setMenuDimmed(menu, MENU_SETTINGS, true);
            setMenuDimmed(menu, MENU_ABOUT, true);
        }
        if(context != null) {
            ControlList.ListEntry listEntry = (ControlList.ListEntry)context;
            // Type 2 rows are headers. Only Collapse or Expand is left for them, whichever changes
            // the current state.
            if(listEntry.getType() == 2) {
                setMenuDimmed(menu, MENU_PLAY, true);
                setMenuDimmed(menu, MENU_CALL_BACK, true);
                setMenuDimmed(menu, MENU_REPLY, true);
                setMenuDimmed(menu, MENU_FORWARD, true);
                setMenuDimmed(menu, MENU_SAVE_CONTACT, true);
                setMenuDimmed(menu, MENU_OPEN_CONTACT, true);
                setMenuDimmed(menu, MENU_SAVE, true);
                setMenuDimmed(menu, MENU_UNSAVE, true);
                setMenuDimmed(menu, MENU_DELETE, true);
                setMenuDimmed(menu, MENU_RESTORE, true);
                setMenuDimmed(menu, MENU_OPEN, true);
                setMenuDimmed(menu, MENU_OPEN_FAX, true);
                if(listEntry.getCollapsed()) {
                    setMenuDimmed(menu, MENU_COLLAPSE, true);
                } else {
                    setMenuDimmed(menu, MENU_EXPAND, true);
                }
            } else if(listEntry.getType() == 1) {
                setMenuDimmed(menu, MENU_COLLAPSE, true);
                setMenuDimmed(menu, MENU_EXPAND, true);
                VVMEntry entry = (VVMEntry)listEntry.getItem();
                if(entry != null) {
                    // Types 0 and 2 offer Play, or Open when auto play is off (0, also the
                    // default). Type 1 offers only Open fax. Any other type keeps only the generic
                    // Open.
                    switch (entry.getEntryType()) {
                    case 0:
                    case 2:
                        int autoPlay = VVMSettings.get("VVM_AUTO_PLAY", 0);
                        if (autoPlay == 0) {
                            setMenuDimmed(menu, MENU_PLAY, true);
                        } else {
                            // No need to keep command Open if autoplay is enabled.
                            setMenuDimmed(menu, MENU_OPEN, true);
                        }
                        setMenuDimmed(menu, MENU_OPEN_FAX, true);
                        break;
                    case 1:
                        setMenuDimmed(menu, MENU_OPEN, true);
                        setMenuDimmed(menu, MENU_PLAY, true);
                        break;
                    default:
                        setMenuDimmed(menu, MENU_PLAY, true);
                        setMenuDimmed(menu, MENU_OPEN_FAX, true);
                        break;
                    }
                    // Restore is only offered in the trash
                    setMenuDimmed(menu, MENU_RESTORE, !isTrash);
                    setMenuDimmed(menu, MENU_CALL_BACK, !messageHelper.hasPhoneNumber(entry));
                    setMenuDimmed(menu, MENU_REPLY, !messageHelper.canReply(entry));
                    // Add to contacts needs helper support, no existing contact and a phone
                    // number. Open contact needs helper support and an existing contact.
                    setMenuDimmed(menu, MENU_SAVE_CONTACT, !messageHelper.canAddContact() || (messageHelper.hasContact(entry) || !messageHelper.hasPhoneNumber(entry)));
                    setMenuDimmed(menu, MENU_OPEN_CONTACT, !messageHelper.canOpenContact() || !messageHelper.hasContact(entry));
                    // Save and Unsave are both hidden unless saving is allowed; otherwise exactly
                    // one shows, depending on the saved state.
                    setMenuDimmed(menu, MENU_SAVE, !isAllowSave || messageHelper.isSaved(entry));
                    setMenuDimmed(menu, MENU_UNSAVE, !isAllowSave || !messageHelper.isSaved(entry));
                }
            }
        }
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
        // context is the ListEntry the menu was opened on, or null for the general menu; entry
        // commands do nothing without it.
        ControlList.ListEntry listEntry = null;
        if(context != null) {
            listEntry = (ControlList.ListEntry)context;
        }
        switch (id) {
            case MENU_ABOUT:
                VVMApp.getVVMApp().showAbout();
                break;
            case MENU_SETTINGS:
                TheApp.getAppBase().setView(4, null);
                break;
            case MENU_DELETE:
                if(listEntry != null) {
                    // Passing this as the MessageHelperListener lets the helper call back into
                    // helperOnEntryDeleted or helperOnEntryUpdated.
                    messageHelper.delete((VVMEntry)listEntry.getItem(), this);
                }
                break;
            case MENU_PLAY:
            case MENU_OPEN_FAX:
            case MENU_OPEN:
                if(listEntry != null) {
                    messageHelper.open((VVMEntry)listEntry.getItem(), this);
                }
                break;
            case MENU_REPLY:
                if(listEntry != null) {
                    messageHelper.reply((VVMEntry)listEntry.getItem(), this);
                }
                break;
            case MENU_FORWARD:
                if(listEntry != null) {
                    messageHelper.forward((VVMEntry)listEntry.getItem(), this);
                }
                break;
            case MENU_CALL_BACK:
                if(listEntry != null) {
                    messageHelper.call((VVMEntry)listEntry.getItem(), this);
                }
                break;
            case MENU_SAVE_CONTACT:
                if(listEntry != null) {
                    messageHelper.saveToContacts((VVMEntry)listEntry.getItem(), this);
                }
                break;
            case MENU_OPEN_CONTACT:
                if(listEntry != null) {
                    messageHelper.openContact((VVMEntry)listEntry.getItem(), this);
                }
                break;
            case MENU_SAVE:
                if(listEntry != null) {
                    // setSaved takes no listener, so the row is refreshed here to redraw its saved
                    // icon, which getEntryIcon picks from isSaved.
                    messageHelper.setSaved((VVMEntry)listEntry.getItem(), true);
                    itemsList.updateItem(listEntry.getItem());
                }
                break;
            case MENU_UNSAVE:
                if(listEntry != null) {
                    messageHelper.setSaved((VVMEntry)listEntry.getItem(), false);
                    itemsList.updateItem(listEntry.getItem());
                }
                break;
            case MENU_RESTORE:
                if(listEntry != null) {
                    messageHelper.restore((VVMEntry)listEntry.getItem(), this);
                }
                break;
            case MENU_SORT:
                offerSort();
                break;
            case MENU_COLLAPSE:
                // Collapse and Expand act on the header row in listEntry, which getMenu only
                // leaves enabled for type 2 rows.
                itemsList.setHeaderCollapsed(listEntry, true);
                break;
            case MENU_EXPAND:
                itemsList.setHeaderCollapsed(listEntry, false);
                break;
            case MENU_BACK:
                if (VVMApp.hasMainView()) {
                    // Go back to the main view
                    VVMApp.getVVMApp().jumpSetView(1, null);
                } else {
                    // No main view to return to: close the application
                    VVMApp.getVVMApp().exitProcess();
                }
                break;
            case MENU_HELP:
                TheApp.getAppBase().setView(10, "TXT_HELP_INBOX");
                break;
        }
    }

    /**
     * For key event 2, code -13 on any non-header row runs Delete, and code -8 on a message row
     * with a phone number runs Call back. Every key returns false.
     */
    @Override
    public boolean onKey(int keyEvent, int keyCode)
    {
        if(keyEvent == 2 && itemsList != null) {
            if(keyCode == -13) {
                Object ctx = itemsList.getCurrentContext();
                if (ctx != null) {
                    ControlList.ListEntry listEntry = (ControlList.ListEntry)ctx;
                    if (listEntry.getType() != 2) {
                         onMenu(MENU_DELETE, listEntry);
                    }
                }
            } else {
                if(keyCode == -8) {
                    Object ctx = itemsList.getCurrentContext();
                    if (ctx != null) {
                        ControlList.ListEntry listEntry = (ControlList.ListEntry)ctx;
                        if (listEntry.getType() == 1
                            && messageHelper.hasPhoneNumber((VVMEntry)listEntry.getItem())) {
                            onMenu(MENU_CALL_BACK, ctx);
                        }
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(int touchEvent, int x, int y)
    {
        return false;
    }

    // engine listener implementation
    @Override
    public void entryAdded(String storageName, int id)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "FolderView: entryAdded");

        VVMEntry entry = messageHelper.getEntry(id);
        // A new entry is shown only if its 0x200 flag matches the folder, and it is then selected.
        if(entry != null && ((((entry.getFlags() & 0x200) != 0) == isTrash) && itemsList != null)) {
            itemsList.addItem(entry);
            itemsList.setSelectedItem(entry);
        }
    }

    @Override
    public void entryDeleted(String storageName, int id)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "FolderView: entryDeleted");

        // A stub that carries just the id stands for the removed message; the recognizer's
        // sameItems compares ids only.
        VVMEntry entry = new VVMEntry();
        entry.setId(id);

        if(itemsList != null) {
            itemsList.removeItem(entry);
        }
    }

    @Override
    public void entryUpdated(String storageName, int id)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "FolderView: entryUpdated");

        VVMEntry entry = messageHelper.getEntry(id);
        if(entry != null && itemsList != null) {
            // Membership is checked by id, not by object identity.
            boolean hasInList = false;
            for(int i = 0; i < itemsList.getCount(); i++) {
                VVMEntry e = (VVMEntry)itemsList.getItemAt(i);
                if (e != null && e.getId() == entry.getId()) {
                    hasInList = true;
                    break;
                }
            }
            boolean deleted = ((entry.getFlags() & 0x200) != 0);
            // There are four outcomes. Listed and still in this folder: refreshed. Listed but
            // moved: removed. Unlisted and now in this folder, such as a message restored into the
            // inbox: added. Unlisted and elsewhere: ignored.
            if (hasInList) {
                if (isTrash == deleted) {
                    itemsList.updateItem(entry);
                } else {
                    itemsList.removeItem(entry);
                }
            } else {
                if (isTrash == deleted) {
                    itemsList.addItem(entry);
                }
            }
        }
    }

    // The empty list text follows the engine state: sync notice while busy, "no messages" when idle
    @Override
    public void onEngineBusy()
    {
        String txt = ResourceBundle.getString("TXT_EMPTY_MSG_LIST_MESSAGES_SYNC");
        updateEmptyText(txt);
    }

    @Override
    public void onEngineIdle()
    {
        String txt = ResourceBundle.getString("TXT_EMPTY_MSG_LIST_TEXT");
        updateEmptyText(txt);
    }

    // Sets the list's empty text if it differs from the current one
    private void updateEmptyText(String txt)
    {
        if (itemsList != null) {
            String curTxt = itemsList.getEmptyText();
            // A null current text is always replaced; an equal text is left alone so the list is
            // not reset needlessly.
            if (curTxt == null || (!curTxt.equals(txt))) {
                itemsList.setEmptyText(txt);
            }
        }
    }

    // private helpers
    private class ListRecognizer extends ControlList.ListExtendedCustomizations implements ControlList.ItemRecognizer
    {

        private static final String ICON_VM = "voice_msg_read";
        private static final String ICON_VM_NEW = "voice_msg";
        private static final String ICON_VM_SAVED = "voice_msg_lock";
        private static final String ICON_VM_REPLY = "voice_msg_replied";
        private static final String ICON_VM_FORWARD = "voice_msg_forwarded";
        private static final String ICON_VM_CALL = "voice_msg_called";

        private static final String ICON_FAX = "fax_msg_read";
        private static final String ICON_FAX_NEW = "fax_msg";
        private static final String ICON_FAX_SAVED = "fax_msg_lock";
        private static final String ICON_FAX_REPLY = "fax_msg_replied";
        private static final String ICON_FAX_FORWARD = "fax_msg_forwarded";
        private static final String ICON_FAX_CALL = "fax_msg_called";

        private static final String ICON_VIDEO = "video_msg_read";
        private static final String ICON_VIDEO_NEW = "video_msg";
        private static final String ICON_VIDEO_SAVED = "video_msg_lock";
        private static final String ICON_VIDEO_REPLY = "video_msg_replied";
        private static final String ICON_VIDEO_FORWARD = "video_msg_forwarded";
        private static final String ICON_VIDEO_CALL = "video_msg_called";

        private static final String ICON_ECC = "misscall_msg_read";
        private static final String ICON_ECC_NEW = "misscall_msg";
        private static final String ICON_ECC_SAVED = "misscall_msg_lock";
        private static final String ICON_ECC_REPLY = "misscall_msg_replied";
        private static final String ICON_ECC_FORWARD = "misscall_msg_forwarded";
        private static final String ICON_ECC_CALL = "misscall_msg_called";

        private static final String ICON_HEADER_COLLAPSED = "group_closed";
        private static final String ICON_HEADER_EXPANDED = "group_opened";
        private static final String ICON_UNKNOWN_CONTACT = "unknown_contact";
        private static final String ICON_CONTACT_MASK = "contact";

        /**
         * Slot-to-detail maps from the layout setting, indexed by the iconId and textId the list
         * passes in; a value of 0 means the slot shows nothing.
         */
        int[] icons;
        int[] texts;

        /**
         * Unread rows use these colors. Both default to opaque black, the same value getItemColor
         * returns in every other case.
         */
        int colorUnreadTitle = 0xFF000000;
        int colorUnreadDetails = 0xFF000000;

        public ListRecognizer(int[] icons, int[] texts)
        {
            this.icons = icons;
            this.texts = texts;
            String color = ResourceBundle.getString("COLOR_MSGSLIST_TITLE_UNREAD");
            // An empty resource, or one equal to its own key, counts as unset. Otherwise the first
            // two characters are dropped and the rest is read as hex, so "0xFF336699" gives
            // 0xFF336699. Parsing as long and then casting keeps values above 0x7FFFFFFF, which
            // Integer.parseInt would reject.
            if ((color.length()) > 0 && (!color.equals("COLOR_MSGSLIST_TITLE_UNREAD"))) {
                colorUnreadTitle = (int) Long.parseLong(color.substring(2), 16);
            }

            color = ResourceBundle.getString("COLOR_MSGSLIST_DETAILS_UNREAD");
            if ((color.length()) > 0 && (!color.equals("COLOR_MSGSLIST_DETAILS_UNREAD"))) {
                colorUnreadDetails = (int) Long.parseLong(color.substring(2), 16);
            }
        }

        /**
         * Name and type ties fall back to date descending, so entries within one group are ordered
         * by larger DATE first. A null item or an unknown sort type compares equal.
         */
        @Override
        public int compare(Object first, Object second)
        {
            if (first == null || second == null) {
                return 0;
            }

            VVMEntry firstEntry = (VVMEntry)first;
            VVMEntry secondEntry = (VVMEntry)second;

            switch (sortDescriptor.type) {
                case SORT_BY_DATE:
                    return compareByDate(firstEntry, secondEntry, sortDescriptor.order);
                case SORT_BY_NAME: {
                    int compareRes = compareByName(firstEntry, secondEntry, sortDescriptor.order);
                    if (compareRes == 0) {
                        compareRes = compareByDate(firstEntry, secondEntry, SORT_DESCENDING);
                    }
                    return compareRes;
                }
                case SORT_BY_TYPE: {
                    int compareRes = compareByType(firstEntry, secondEntry, sortDescriptor.order);
                    if (compareRes == 0) {
                        compareRes = compareByDate(firstEntry, secondEntry, SORT_DESCENDING);
                    }
                    return compareRes;
                }
            }
            return 0;
        }

        @Override
        public boolean needsHeaders()
        {
            return true;
        }

        @Override
        public boolean needsSort()
        {
            return true;
        }

        /**
         * Rows share a header when the key of the current sort matches: the display date rendered
         * with both flags true, the display name, or the entry type. Keep this in step with
         * compare and getHeaderText, which use the same keys.
         */
        @Override
        public boolean sameHeader(Object first, Object second)
        {
            if (first == null || second == null) {
                return true;
            }

            VVMEntry firstEntry = (VVMEntry)first;
            VVMEntry secondEntry = (VVMEntry)second;

            switch (sortDescriptor.type) {
                case SORT_BY_DATE:
                    return messageHelper.getDisplayDate(firstEntry, true, true).equals(
                            messageHelper.getDisplayDate(secondEntry, true, true));
                case SORT_BY_NAME:
                    return messageHelper.getDisplayName(firstEntry).equals(
                            messageHelper.getDisplayName(secondEntry));
                case SORT_BY_TYPE:
                    if (firstEntry.getEntryType() == secondEntry.getEntryType()) {
                        return true;
                    }
                    return false;
            }

            return true;
        }

        /**
         * Identity is the message id alone, so two VVMEntry objects for one message count as the
         * same item.
         */
        @Override
        public boolean sameItems(Object first, Object second)
        {
            return (((VVMEntry)first).getId() == ((VVMEntry)second).getId());
        }

        /**
         * Only icon slot 0 of a header has an image, which shows the collapsed or expanded state.
         */
        @Override
        public String getHeaderIcon(Object item, int iconId, boolean collapsed)
        {
            if (iconId == 0) {
                return collapsed ? ICON_HEADER_COLLAPSED : ICON_HEADER_EXPANDED;
            }
            return null;
        }

        /**
         * The header text is the current sort key taken from the group's item, using the same
         * calls as sameHeader.
         */
        @Override
        public String getHeaderText(Object item, int textId, boolean collapsed)
        {
            if (item == null) {
                return null;
            }

            if (textId == 0) {
                VVMEntry entry = (VVMEntry)item;
                switch (sortDescriptor.type) {
                case SORT_BY_DATE:
                    return messageHelper.getDisplayDate(entry, true, true);
                case SORT_BY_NAME:
                    return messageHelper.getDisplayName(entry);
                case SORT_BY_TYPE:
                    return messageHelper.getEntryTypeName(entry);
                }
            }

            return null;
        }

        @Override
        public String getItemIcon(Object item, int iconId)
        {
            String s = null;
            switch (icons[iconId]) {
            case ENTRY_DETAIL_THUMB:
                String icon = null;
                // A thumbnail needs a non-empty CONTACT_ID value. Without one, or when the
                // phonebook returns no picture, the plain unknown-contact icon is used.
                String contactId = ((VVMEntry)item).getValue("CONTACT_ID", (String) null);
                if (contactId != null && contactId.length() > 0) {
                    String phone = ((VVMEntry)item).getValue("FROM_DISPLAY_NAME", "");
                    icon = FactoryPhonebook.getPhonebook().getPicture(contactId, phone);
                }
                if (icon == null) {
                    icon =  ICON_UNKNOWN_CONTACT;
                } else {
                    // With a picture, the result is a comma-separated list: the picture, then
                    // ICON_CONTACT_MASK, then ICON_UNKNOWN_CONTACT.
                    icon += ",";
                    icon += ICON_CONTACT_MASK;
                    icon += ",";
                    icon += ICON_UNKNOWN_CONTACT;
                }
                return icon;

            case ENTRY_DETAIL_ICON:
                s = getEntryIcon((VVMEntry)item);
                break;
            }

            return s;
        }

        @Override
        public String getItemText(Object item, int textId)
        {
            String text = null;
            if (item != null) {
                VVMEntry entry = (VVMEntry)item;
                switch (texts[textId]) {
                    case ENTRY_DETAIL_TITLE:
                        text = messageHelper.getDisplayName(entry);
                        break;
                    case ENTRY_DETAIL_TEXT:
                        // A message without a TEXT value shows the not-yet-transcribed notice
                        // instead of an empty line.
                        text = entry.getValue("TEXT", (String)null);
                        if (text == null) {
                            text = ResourceBundle.getString("TXT_NOT_YET_TRANSCRIBED");
                        }
                        break;
                    case ENTRY_DETAIL_LENGTH:
                        text = messageHelper.getDisplayInfo(entry);
                        break;
                    case ENTRY_DETAIL_TIME:
                        text = messageHelper.getDisplayDate(entry, false, true);
                        break;
                }
            }
            return text;
        }

        /**
         * Unread colors apply only to non-header rows, and only to text slots showing title, text,
         * length or time. Every other case returns opaque black.
         */
        @Override
        public int getItemColor(Object item, int textId, boolean isHeader)
        {
            if (!isHeader && item != null) {
             VVMEntry entry = (VVMEntry)item;
             if (messageHelper.isUnread(entry)) {
                 switch (texts[textId]) {
                     case ENTRY_DETAIL_TITLE:
                         return colorUnreadTitle;
                     case ENTRY_DETAIL_TEXT:
                     case ENTRY_DETAIL_LENGTH:
                     case ENTRY_DETAIL_TIME:
                         return colorUnreadDetails;
                 }
             }
            }
            return 0xFF000000;
        }

        /**
         * The first matching state wins, in the order unread, saved, replied, forwarded, called,
         * plain; an unread message that was also replied to shows the new icon. Types 7 and 8
         * share one icon set, and any other type, or a null entry, falls back to ICON_VM.
         */
        private String getEntryIcon(VVMEntry entry)
        {
            String icon = null;
            if (entry != null) {
                switch (entry.getEntryType()) {
                    case 0:
                        icon = messageHelper.isUnread(entry) ? ICON_VM_NEW
                                : messageHelper.isSaved(entry) ? ICON_VM_SAVED
                                        : messageHelper.isReplied(entry) ? ICON_VM_REPLY
                                                : messageHelper.isForwarded(entry) ? ICON_VM_FORWARD
                                                        : messageHelper.isCalled(entry) ? ICON_VM_CALL
                                                                : ICON_VM;
                        break;
                    case 1:
                        icon = messageHelper.isUnread(entry) ? ICON_FAX_NEW
                                : messageHelper.isSaved(entry) ? ICON_FAX_SAVED
                                        : messageHelper.isReplied(entry) ? ICON_FAX_REPLY
                                                : messageHelper.isForwarded(entry) ? ICON_FAX_FORWARD
                                                        : messageHelper.isCalled(entry) ? ICON_FAX_CALL
                                                                : ICON_FAX;
                        break;
                    case 2:
                        icon = messageHelper.isUnread(entry) ? ICON_VIDEO_NEW
                                : messageHelper.isSaved(entry) ? ICON_VIDEO_SAVED
                                        : messageHelper.isReplied(entry) ? ICON_VIDEO_REPLY
                                                : messageHelper.isForwarded(entry) ? ICON_VIDEO_FORWARD
                                                        : messageHelper.isCalled(entry) ? ICON_VIDEO_CALL
                                                                : ICON_VIDEO;
                        break;
                    case 7:
                    case 8:
                        icon = messageHelper.isUnread(entry) ? ICON_ECC_NEW
                                : messageHelper.isSaved(entry) ? ICON_ECC_SAVED
                                        : messageHelper.isReplied(entry) ? ICON_ECC_REPLY
                                                : messageHelper.isForwarded(entry) ? ICON_ECC_FORWARD
                                                        : messageHelper.isCalled(entry) ? ICON_ECC_CALL
                                                                : ICON_ECC;
                        break;
                }
            }

            if(icon == null) {
                return ICON_VM;
            }

            return icon;
        }

        /**
         * The difference is kept as a long and reduced to -1, 0 or 1, because casting it to int
         * could drop high bits and flip the sign. Missing DATE values count as 0. For example,
         * dates 100 and 300 in descending order give 300 - 100 = 200, so the result is 1 and the
         * later date goes first.
         */
        private int compareByDate(VVMEntry firstEntry, VVMEntry secondEntry, int order)
        {
            long firstDate = firstEntry.getValue("DATE", (long)0);
            long secondDate = secondEntry.getValue("DATE", (long)0);
            long ret;
            if (order == SORT_ASCENDING) {
                ret = firstDate - secondDate;
            } else {
                ret = secondDate - firstDate;
            }

            return (ret > 0) ? 1 : ((ret < 0) ? -1 : 0);
        }

        /**
         * Type codes are subtracted directly, with the direction read from sortDescriptor.order.
         * For example, types 0 and 2 in ascending order give -2, placing type 0 first.
         */
        private int compareByType(VVMEntry firstEntry, VVMEntry secondEntry, int order)
        {
            return (sortDescriptor.order ==  SORT_ASCENDING) ? firstEntry.getEntryType() - secondEntry.getEntryType()
                            : secondEntry.getEntryType() - firstEntry.getEntryType();
        }

        /**
         * An entry without a phone number compares with an empty name, so in ascending order it
         * comes before any named entry ("" sorts before "Ann"). String.compareTo orders by UTF-16
         * code units, so the comparison is case sensitive.
         */
        private int compareByName(VVMEntry firstEntry, VVMEntry secondEntry, int order)
        {
            String firstName = "";
            String secondName = "";
            if (messageHelper.hasPhoneNumber(firstEntry)) {
                firstName = messageHelper.getDisplayName(firstEntry);
            }
            if (messageHelper.hasPhoneNumber(secondEntry)) {
                secondName = messageHelper.getDisplayName(secondEntry);
            }

            return (sortDescriptor.order == SORT_ASCENDING) ? firstName.compareTo(secondName)
                            : secondName.compareTo(firstName);
        }
    }

    /**
     * Opens a choice dialog preselected with the current sort type. On OK, picking the current
     * type flips its order, so date descending becomes ascending. Picking another type switches to
     * that descriptor and resets it to its default order. Either way the list is then re-arranged,
     * and cancel leaves everything unchanged.
     */
    private void offerSort()
    {
        // set defaults
        final InputItemWrapper iw = new InputItemWrapper(8, ResourceBundle.getString("TXT_SORT_BY"), sortChoices, new Integer(sortDescriptor.type));
        DialogInput di = getUIManager().createInputDialog(ResourceBundle.getString("TXT_CMDSORT"), iw, ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL"));

        di.show(new DialogBase.DialogListener() {
            @Override
            public boolean onResult(int result, Object userData)
            {
                switch (result) {
                    // Ok
                    case 0:
                        // iw.value holds the chosen Integer type code, the same value each sort
                        // choice was built with.
                        int selected = ((Integer)iw.value).intValue();
                        if (selected == sortDescriptor.type) {
                            sortDescriptor.order = switchSort(sortDescriptor.order);
                        } else {
                            for (int i = 0; i < sorts.length; i++) {
                                if (sorts[i].type == selected) {
                                    sortDescriptor = sorts[i];
                                    sortDescriptor.order = sortDescriptor.defaultOrder;
                                }
                            }
                        }
                        itemsList.reArrangeItems();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Toggles between the two order codes; any value other than SORT_ASCENDING yields ascending.
     */
    private static int switchSort(int prevSort)
    {
        return (prevSort == SORT_ASCENDING) ? SORT_DESCENDING : SORT_ASCENDING;
    }

    /**
     * One sort option: its display name, its type code, the current direction (flipped in place by
     * the dialog), and the direction restored when the option is picked again from another sort.
     */
    private static class SortDescriptor
    {
        final String name;
        final int type;
        int order;
        final int defaultOrder;

        SortDescriptor(String name, int type, int order, int defaultOrder)
        {
            this.name = name;
            this.type = type;
            this.order = order;
            this.defaultOrder = defaultOrder;
        }
    }

}
