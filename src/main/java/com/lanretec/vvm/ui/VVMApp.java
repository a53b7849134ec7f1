package com.lanretec.vvm.ui;

import com.lanretec.app.TheApp;
import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.DialogWait;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.vvm.engine.ProtocolManager;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMIPCWrapper;
import com.lanretec.vvm.engine.VVMProtocol;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.Variants;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Vector;

/**
 * The application: registers the views by id, opens the session to the engine and joins the two.
 * Engine callbacks go to the listeners of their storage and to the callback of their request.
 */
public class VVMApp extends TheApp implements VVMIPCWrapper.IPCWrapperUIListener
{
    private static final String LOG_TAG = "APP";

    /** Storage events and engine state, as the views take them. */
    public interface EngineListener
    {
        void entryAdded(String storageName, int id);

        void entryDeleted(String storageName, int id);

        void entryUpdated(String storageName, int id);

        void onEngineBusy();

        void onEngineIdle();
    }

    /** The end of a request: 0 success, -1 engine error or refused, -2 provisioning error. */
    public interface RequestCallback
    {
        void requestOnComplete(int response);
    }

    /** Params of the greetings view (3); the view sets reentry after its first activation. */
    public static class GreetingsViewParams
    {
        public boolean reentry;
    }

    /** Params of the message view (8); autoPlayed keeps auto play to once per params object. */
    public static class MessageViewParams
    {
        public VVMEntry entry;
        public boolean autoPlayed;

        public MessageViewParams(VVMEntry entry)
        {
            this.entry = entry;
        }
    }

    /** The UI end of the engine session. */
    public VVMIPCWrapper ipc;

    /** Listeners by upper-case storage name (storage names ignore case). */
    private final Hashtable<String, Vector<EngineListener>> listeners = new Hashtable<String, Vector<EngineListener>>();

    /** Object[] { RequestCallback, DialogWait or null } of the running requests, by request id. */
    private final Hashtable<Integer, Object[]> requests = new Hashtable<Integer, Object[]>();

    public static void main(String[] args)
    {
        UtilsOS.runSerially(new Runnable() {
            public void run()
            {
                new VVMApp().start();
            }
        });
    }

    public static VVMApp getVVMApp()
    {
        return (VVMApp)getAppBase();
    }

    /** The main view (1) is the hub every folder goes back to. */
    public static boolean hasMainView()
    {
        return true;
    }

    /** Deleted messages go to the trash when the current protocol keeps the deleted flag (0x200). */
    public static boolean trashSupported()
    {
        VVMProtocol protocol = ProtocolManager.getInstance().getCurrentProtocolObject();
        return protocol != null && (protocol.getSupportedEntryFlags() & 0x200) != 0;
    }

    /**
     * Registers the views, opens the engine session (whose connection starts the first inbox sync)
     * and shows the main view, unless the trial is over. Runs on the serial thread.
     */
    public void start()
    {
        ipc = new VVMIPCWrapper(VVMSettings.getDataFolder().getPath());
        ipc.setUIListener(this);
        addView(new MainView());
        addView(new FolderView());
        addView(new GreetingsView());
        addView(new MessageView());
        addView(new SettingsView());
        addView(new HelpView());
        if (ipc.openSession() != 0) {
            FactoryLogger.getLogger().write(1, LOG_TAG, "no engine session");
        }
        if (ipc.getLicenseDaysLeft() != 0) {
            showView(1, null);
        }
    }

    /** Shows the view with params and forgets the history: Back from there does not return here. */
    public void jumpSetView(int id, Object params)
    {
        clearHistory();
        showView(id, params);
    }

    public void addListener(String storageName, EngineListener l)
    {
        String key = storageName.toUpperCase(Locale.ROOT);
        Vector<EngineListener> v = listeners.get(key);
        if (v == null) {
            v = new Vector<EngineListener>();
            listeners.put(key, v);
        }
        if (!v.contains(l)) {
            v.addElement(l);
        }
    }

    public void removeListener(String storageName, EngineListener l)
    {
        Vector<EngineListener> v = listeners.get(storageName.toUpperCase(Locale.ROOT));
        if (v != null) {
            v.removeElement(l);
        }
    }

    public boolean isEngineBusy()
    {
        return ipc.isEngineBusy();
    }

    /** Syncs the storage's local changes and the server's. */
    public int syncStorage(VVMStorage storage)
    {
        return syncStorage(storage, 0);
    }

    /** syncFlag 2 syncs in the background, without the engine's busy state. */
    public int syncStorage(VVMStorage storage, int syncFlag)
    {
        return request(ipc.startSync(storage.getName(), syncFlag), null, null);
    }

    /** Syncs the inbox; a failure is told with TXT_ERROR_CANT_SYNC. */
    public int syncInbox()
    {
        return request(ipc.startSync("INBOX", 0), null, new RequestCallback() {
            public void requestOnComplete(int response)
            {
                if (response != VVMIPCWrapper.IPC_WRAPPER_ERROR_SUCCESS) {
                    showMessage("TXT_ERROR_CANT_SYNC");
                }
            }
        });
    }

    /** Syncs the greetings (mode is the sync flag) behind a wait dialog showing waitText. */
    public int syncGreetings(String waitText, int mode, RequestCallback cb)
    {
        return request(ipc.startSync("GREETINGS", mode), waitText, cb);
    }

    /** Deposits the entry of storage UI_TEMP_STORAGE behind a wait dialog; failures are told. */
    public int depositMessage(int entryId, final RequestCallback cb)
    {
        return request(ipc.depositMessage("UI_TEMP_STORAGE", entryId),
                ResourceBundle.getString("TXT_DEPOSIT_WAIT"), new RequestCallback() {
                    public void requestOnComplete(int response)
                    {
                        if (response != VVMIPCWrapper.IPC_WRAPPER_ERROR_SUCCESS) {
                            showMessage("TXT_ERROR_DEPOSITFAILED");
                        }
                        cb.requestOnComplete(response);
                    }
                });
    }

    /** The about text with the version and the trial days left, its marks drawn (AboutDialog). */
    public void showAbout()
    {
        new AboutDialog(CommonUtils.format(ResourceBundle.getString("TXT_ABOUT_TRIAL"),
                new Object[] { Variants.getVariant(0), String.valueOf(ipc.getLicenseDaysLeft()) })).show(null);
    }

    /**
     * Keeps cb (may be null) for the completion of request reqId, with a wait dialog while it runs
     * when waitText is given. A refused request (-1) completes with -1 at once. Returns reqId.
     */
    int request(int reqId, String waitText, RequestCallback cb)
    {
        if (reqId == VVMIPCWrapper.INVALID_REQUEST) {
            if (cb != null) {
                cb.requestOnComplete(VVMIPCWrapper.IPC_WRAPPER_ERROR_ENGINE);
            }
            return reqId;
        }
        DialogWait dw = null;
        if (waitText != null) {
            dw = FactoryUIManager.getUIManager().createWaitDialog(waitText, null, null);
            dw.show(null);
        }
        requests.put(Integer.valueOf(reqId), new Object[] { cb, dw });
        return reqId;
    }

    void showMessage(String key)
    {
        FactoryUIManager.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"),
                ResourceBundle.getString(key), ResourceBundle.getString("TXT_CMDOK"), null).show(null);
    }

    /**
     * Hands event 0 added, 1 updated, 2 deleted (storage events) or 3 busy, 4 idle (to all) to the
     * listeners. They may change meanwhile: one removed during the delivery gets no more.
     */
    private void deliver(int event, String storageName, int id)
    {
        LinkedHashSet<EngineListener> set = new LinkedHashSet<EngineListener>();
        for (String key : listeners.keySet()) {
            if (event > 2 || key.equalsIgnoreCase(storageName)) {
                set.addAll(listeners.get(key));
            }
        }
        for (EngineListener l : set) {
            boolean listening = false;
            for (Vector<EngineListener> v : listeners.values()) {
                listening |= v.contains(l);
            }
            if (!listening) {
                continue;
            }
            switch (event) {
            case 0:
                l.entryAdded(storageName, id);
                break;
            case 1:
                l.entryUpdated(storageName, id);
                break;
            case 2:
                l.entryDeleted(storageName, id);
                break;
            case 3:
                l.onEngineBusy();
                break;
            default:
                l.onEngineIdle();
            }
        }
    }

    // IPCWrapperUIListener

    @Override
    public void actionCompleted(int requestId, int error)
    {
        Object[] r = requests.remove(Integer.valueOf(requestId));
        if (r != null) {
            if (r[1] != null) {
                ((DialogWait)r[1]).dismiss(0);
            }
            if (r[0] != null) {
                ((RequestCallback)r[0]).requestOnComplete(error);
            }
        }
    }

    @Override
    public void actionStartOver(int requestId)
    {
        FactoryLogger.getLogger().write(3, LOG_TAG, "request starts over " + requestId);
    }

    @Override
    public void entryAdded(String storageName, int entryId)
    {
        deliver(0, storageName, entryId);
    }

    @Override
    public void entryUpdated(String storageName, int entryId)
    {
        deliver(1, storageName, entryId);
    }

    @Override
    public void entryDeleted(String storageName, int entryId)
    {
        deliver(2, storageName, entryId);
    }

    /**
     * The current protocol's mailbox is not set up (stages: those its adapter keeps). The setup
     * runs behind TXT_ACTIVATION_MSG; on success the wizard is closed and the inbox shown.
     */
    @Override
    public void forceWizard(String stages)
    {
        FactoryLogger.getLogger().write(2, LOG_TAG, "setup asked for: " + stages);
        request(ipc.startSetup(1), ResourceBundle.getString("TXT_ACTIVATION_MSG"), new RequestCallback() {
            public void requestOnComplete(int response)
            {
                if (response != VVMIPCWrapper.IPC_WRAPPER_ERROR_SUCCESS) {
                    showMessage("TXT_ERROR_WRONG_SETTINGS");
                    return;
                }
                ipc.startCloseWizard();
                jumpSetView(2, Boolean.FALSE);
                syncInbox();
            }
        });
    }

    @Override
    public void forceExit()
    {
        exitProcess();
    }

    @Override
    public void onEngineBusy()
    {
        deliver(3, null, 0);
    }

    @Override
    public void onEngineIdle()
    {
        deliver(4, null, 0);
    }

    /**
     * The engine is there: the inbox is synced first, queued after a setup the engine asks for on
     * connecting (its forceWizard arrives first). With no trial days left the app ends.
     */
    @Override
    public void onIPCSessionConnected()
    {
        if (ipc.getLicenseDaysLeft() != 0) {
            UtilsOS.runSerially(new Runnable() {
                public void run()
                {
                    syncInbox();
                }
            });
            return;
        }
        FactoryUIManager.getUIManager().createQueryDialog(ResourceBundle.getString("TXT_APP_SHORT_CAPTION"),
                ResourceBundle.getString("TXT_TIMEBOMP_EXPIRED"), ResourceBundle.getString("TXT_CMDOK"), null).show(
                new DialogBase.DialogListener() {
                    public boolean onResult(int result, Object userData)
                    {
                        exitProcess();
                        return true;
                    }
                });
    }
}
