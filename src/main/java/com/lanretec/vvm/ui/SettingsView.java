package com.lanretec.vvm.ui;

import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.VVMProtocol;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The settings view (4): the current protocol and its user, password, server address and port,
 * each changed in a dialog, saved to VVMSettings and applied with startProtocolSettingsChange,
 * after which the inbox syncs; and Change / Set Password (old, new, confirm; startPINChange).
 */
class SettingsView extends PlainListView
{
    private static final int ROW_PROTOCOL = 0;
    private static final int ROW_PASSWORD = 2;
    private static final int ROW_PORT = 4;
    private static final int ROW_PIN = 5;
    private static final Object[] ROWS = { 0, 1, 2, 3, 4, 5 };
    /** Label and per-protocol settings key of each row. */
    private static final String[] LABELS = { "TXT_PROTOCOL", "TXT_USERNAME", "TXT_PASSWORD", "TXT_SERVERADDRESS",
            "TXT_SERVERPORT", "TXT_CHANGE_PIN" };
    private static final String[] KEYS = { "VVM_PROTOCOL", "PROTO_USERNAME", "PROTO_PASSWORD", "PROTO_HOST", "PROTO_PORT" };
    /** An address that is a URL: group 1 up to the host, 3 its port, 4 the rest. */
    private static final Pattern URL = Pattern.compile("(\\w+://[^/:]+)(:(\\d+))?(.*)");

    private static final int MENU_CHANGE = 100;
    private static final int MENU_HELP = 101;
    private static final int MENU_BACK = 102;

    SettingsView()
    {
        super(new MenuItemWrapper(0x1004, MENU_CHANGE, ResourceBundle.getString("TXT_CHANGE"), "ic_menu_edit"),
                new MenuItemWrapper(0x41, MENU_HELP, ResourceBundle.getString("TXT_CMD_HELP"), "ic_menu_help"),
                new MenuItemWrapper(2, MENU_BACK, ResourceBundle.getString("TXT_CBABACK"), "ic_menu_back"));
    }

    @Override
    public int getId()
    {
        return 4;
    }

    @Override
    public void onActivate(Object params)
    {
        list = getUIManager().createControlList(ResourceBundle.getString("TXT_SETTINGS"), this, this);
        list.setItems(ROWS);
    }

    @Override
    public void onMenu(int id, Object context)
    {
        if (id == MENU_CHANGE && context != null) {
            int row = ((Integer)((ControlList.ListEntry)context).getItem()).intValue();
            if (row == ROW_PIN) {
                askPassword("TXT_OLD_PIN_QUERY", null, null);
            } else {
                edit(row);
            }
        } else if (id == MENU_HELP) {
            VVMApp.getVVMApp().setView(10, "TXT_HELP_SETTINGS");
        } else if (id == MENU_BACK) {
            VVMApp.getVVMApp().setPreviousView();
        }
    }

    /** The value of a settings row for the current protocol. */
    private static String value(int row)
    {
        int protocol = ProtocolManager.getInstance().getCurrentProtocol();
        return row == ROW_PROTOCOL ? String.valueOf(protocol) : VVMSettings.get(KEYS[row], "", protocol);
    }

    /** Edits the row in a dialog; OK saves and applies it. */
    private void edit(final int row)
    {
        final InputItemWrapper input;
        String label = ResourceBundle.getString(LABELS[row]);
        if (row == ROW_PROTOCOL) {
            VVMProtocol[] protocols = ProtocolManager.getInstance().getProtocols();
            InputItemWrapper.Choice[] choices = new InputItemWrapper.Choice[protocols.length];
            for (int i = 0; i < protocols.length; i++) {
                choices[i] = new InputItemWrapper.Choice(protocols[i].getName(), String.valueOf(protocols[i].getType()));
            }
            input = new InputItemWrapper(8, label, choices, value(row));
        } else {
            input = new InputItemWrapper(row == ROW_PORT ? 4 : 1, label, value(row));
        }
        getUIManager().createInputDialog(ResourceBundle.getString("TXT_SETTINGS"), input,
                ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL")).show(
                new DialogBase.DialogListener() {
                    public boolean onResult(int result, Object userData)
                    {
                        if (result == 0) {
                            save(row, (String)input.value);
                        }
                        return true;
                    }
                });
    }

    /**
     * Saves the row's value and has the engine take the settings; then the inbox syncs with them.
     * An address that is a URL holds the port too, so address and port are kept in step.
     */
    private void save(int row, String text)
    {
        int protocol = ProtocolManager.getInstance().getCurrentProtocol();
        if (row == ROW_PROTOCOL) {
            if (Integer.parseInt(text) != protocol) {
                // the greetings were the old protocol's: the next visit of Greetings syncs the new one's
                VVMStorageFactory.createStorage("GREETINGS").deleteAllEntries();
                VVMSettings.set("VVM_GREETING_INITIAL_SYNC", 0);
            }
            VVMSettings.set(KEYS[row], Integer.parseInt(text));
        } else {
            VVMSettings.set(KEYS[row], text, protocol);
            Matcher m = URL.matcher(VVMSettings.get("PROTO_HOST", "", protocol));
            if (m.matches() && row == ROW_PORT) {
                VVMSettings.set("PROTO_HOST", m.group(1) + ":" + text + m.group(4), protocol);
            } else if (m.matches() && m.group(3) != null) {
                VVMSettings.set("PROTO_PORT", m.group(3), protocol);
            }
        }
        VVMSettings.saveSettings();
        list.setItems(ROWS);
        final VVMApp app = VVMApp.getVVMApp();
        app.request(app.ipc.startProtocolSettingsChange(0), ResourceBundle.getString("TXT_SETTINGS_WAIT"),
                new VVMApp.RequestCallback() {
                    public void requestOnComplete(int response)
                    {
                        if (response == 0) {
                            app.syncInbox();
                        } else {
                            app.showMessage("TXT_ERROR_WRONG_SETTINGS");
                        }
                    }
                });
    }

    /**
     * Asks for the old password, then the new one and its confirmation; a confirmation that does
     * not match is told. Then the change goes to the server.
     */
    private void askPassword(final String query, final String oldPwd, final String newPwd)
    {
        final InputItemWrapper input = new InputItemWrapper(1, ResourceBundle.getString(query), "");
        getUIManager().createInputDialog(ResourceBundle.getString("TXT_CHANGE_PIN"), input,
                ResourceBundle.getString("TXT_CMDOK"), ResourceBundle.getString("TXT_CBACANCEL")).show(
                new DialogBase.DialogListener() {
                    public boolean onResult(int result, Object userData)
                    {
                        String text = (String)input.value;
                        if (result != 0) {
                            return true;
                        } else if (oldPwd == null) {
                            askPassword("TXT_PIN_QUERY", text, null);
                        } else if (newPwd == null) {
                            askPassword("TXT_PIN_RETYPE_QUERY", oldPwd, text);
                        } else if (!newPwd.equals(text)) {
                            VVMApp.getVVMApp().showMessage("TXT_PIN_RETYPE_ERROR");
                        } else {
                            changePassword(oldPwd, newPwd);
                        }
                        return true;
                    }
                });
    }

    private void changePassword(String oldPwd, String newPwd)
    {
        final VVMApp app = VVMApp.getVVMApp();
        app.request(app.ipc.startPINChange(oldPwd, newPwd), ResourceBundle.getString("TXT_PINCHANGE_WAIT"),
                new VVMApp.RequestCallback() {
                    public void requestOnComplete(int response)
                    {
                        app.showMessage(response == 0 ? "TXT_PIN_CHANGE_SUCCESS" : "TXT_ERROR_PIN_CHANGE");
                        if (list != null) {
                            list.setItems(ROWS);
                        }
                    }
                });
    }

    // Rows: the label above, the value below; the password is masked.

    @Override
    public String getItemText(Object item, int textId)
    {
        int row = ((Integer)item).intValue();
        if (textId == 0) {
            return ResourceBundle.getString(LABELS[row]);
        } else if (textId != 3 || row == ROW_PIN) {
            return null;
        } else if (row == ROW_PROTOCOL) {
            return ProtocolManager.getProtocolName(ProtocolManager.getInstance().getCurrentProtocol());
        }
        return row == ROW_PASSWORD ? value(row).replaceAll(".", "*") : value(row);
    }
}
