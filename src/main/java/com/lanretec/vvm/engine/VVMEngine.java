package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.resource.ResourceBundle;

import java.io.File;
import java.util.Vector;

/**
 * The engine: queues the UI's requests and runs them one at a time, through the adapter of the
 * current protocol (ProtocolManager), reporting back through its VVMIPCWrapper. Actions without
 * server work: 6 stores the active state (VVM_ACTIVE), 12 saves the settings the wizard set and
 * 13 rebuilds the adapter from the settings; 14 has the adapter read them again (validatePMChanges).
 * A trial of TRIAL_DAYS counts from the first start: the start that finds no settings saved.
 */
class VVMEngine implements VVMIPCWrapper.IPCWrapperEngineListener {
    static final String LOG_TAG = "ENG";
    static final int TRIAL_DAYS = 30;
    private static final long DAY = 24L * 3600 * 1000;

    private final VVMIPCWrapper ipc;
    private final Vector<Action> queue = new Vector<Action>();
    private Action current;
    private VVMAdapter adapter;
    private int adapterProtocol;
    private int lastRequestId;
    private boolean busyShown;
    private boolean scheduled;

    VVMEngine() {
        if (!new File(VVMSettings.getDataFolder(), VVMSettings.FILE_NAME).exists()) {
            VVMSettings.set("VVM_FIRST_START_DAY", today());
            VVMSettings.saveSettings();
        }
        ipc = new VVMIPCWrapper(VVMSettings.getDataFolder().getPath());
        ipc.setEngineListener(this);
    }

    private static int today() {
        return (int) (System.currentTimeMillis() / DAY);
    }

    /** The adapter of a protocol id; null for a protocol without one. */
    static VVMAdapter createAdapter(int protocol) {
        switch (protocol) {
        case 1:
            return new AcisionAdapter();
        case 3:
            return new ALUAdapter();
        case 8:
            return new MoviusAdapter();
        default:
            return null;
        }
    }

    // ---------------------------------------------------------------- requests of the UI

    public int addAction(Action action) {
        return insertAction(action, queue.size());
    }

    /** Queues the action before the one at index (0 = next); -1 once the trial is over. */
    public int insertAction(Action action, int index) {
        if (getLicenseDaysLeft() == 0)
            return -1;
        action.requestId = ++lastRequestId;
        queue.insertElementAt(action, Math.max(0, Math.min(index, queue.size())));
        schedule();
        return action.requestId;
    }

    /** Drops a queued request or ends the running one, with -42 (aborted). */
    public void cancelAction(int requestId) {
        for (Action a : queue)
            if (a.requestId == requestId) {
                queue.removeElement(a);
                finish(a, -42);
                return;
            }
        if (current != null && current.requestId == requestId && adapter != null)
            adapter.endSession(-42);
    }

    public int isBusy() {
        return current != null || !queue.isEmpty() ? 1 : 0;
    }

    public int isSynchronizing(String storageName) {
        return current != null && current.action == 1 && current.storage.getName().equalsIgnoreCase(storageName) ? 1 : 0;
    }

    /**
     * The UI is there. When the current protocol's mailbox is set up through its server number and
     * is not set up yet (state 0), the UI is asked for the setup wizard, unless the trial is over.
     */
    public void IPCOnPeerConnected() {
        FactoryLogger.getLogger().write(3, LOG_TAG, "UI connected");
        int p = ProtocolManager.getInstance().getCurrentProtocol();
        if (getLicenseDaysLeft() > 0 && VVMSettings.get("PROTO_STATE", 0, p) == 0
                && VVMSettings.get("PROTO_SERVER_NUMBER", "", p).length() > 0 && getAdapter() != null)
            forceWizard(adapter);
    }

    /** The UI is gone: nothing is left to run for it. */
    public void IPCOnPeerDisconnected() {
        queue.removeAllElements();
        if (current != null && adapter != null)
            adapter.endSession(-42);
        dropAdapter();
    }

    /**
     * Days left of the trial; 0 when it is over, its record is missing, unreadable or negative, or
     * the clock was set back before its start.
     */
    public int getLicenseDaysLeft() {
        int first = VVMSettings.get("VVM_FIRST_START_DAY", -1);
        int used = today() - first;
        return first < 0 || used < 0 ? 0 : Math.max(0, TRIAL_DAYS - used);
    }

    /**
     * The UI changed entries, or an inbox sync ended: the phone's new-voicemail notification shows
     * the count of unread inbox messages, and is cleared when there are none.
     */
    public void updateNotification() {
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        int unread = inbox.getEntries(0, 1 | 0x200).length;
        FactoryLogger.getLogger().write(3, LOG_TAG, "notification: " + unread + " unread");
        UtilsOS.setNotification(unread == 0 ? null : unread == 1 ? ResourceBundle.getString("TXT_ONE_NEW_MSG")
                : CommonUtils.format(ResourceBundle.getString("TXT_MANY_NEW_MSGS"), new Object[] { String.valueOf(unread) }));
    }

    // ---------------------------------------------------------------- running the queue

    private void schedule() {
        if (!scheduled) {
            scheduled = true;
            UtilsOS.runSerially(new Runnable() {
                public void run() {
                    scheduled = false;
                    runNext();
                }
            });
        }
    }

    private void runNext() {
        if (current != null)
            return;
        if (queue.isEmpty()) {
            if (busyShown) {
                busyShown = false;
                ipc.onEngineIdle();
            }
            return;
        }
        current = queue.remove(0);
        // a background sync (notify 0) runs without the busy indication
        if (!busyShown && current.notify != 0) {
            busyShown = true;
            ipc.onEngineBusy();
        }
        switch (current.action) {
        case 6:
            VVMSettings.set("VVM_ACTIVE", ((Integer) current.params.get("active")).intValue());
            VVMSettings.saveSettings();
            finish(current, 0);
            break;
        case 12:
            VVMSettings.saveSettings();
            dropAdapter();
            finish(current, 0);
            break;
        case 13:
            dropAdapter();
            finish(current, 0);
            break;
        default:
            VVMAdapter a = getAdapter();
            if (a == null)
                finish(current, -1);
            else
                a.startAction(current);
        }
    }

    private VVMAdapter getAdapter() {
        int p = ProtocolManager.getInstance().getCurrentProtocol();
        if (adapter == null || adapterProtocol != p) {
            dropAdapter();
            adapter = createAdapter(p);
            adapterProtocol = p;
            if (adapter != null) {
                adapter.protocol = p;
                adapter.engine = this;
                adapter.smsConnector = sms;
                adapter.init();
                sms.listen(adapter.getSMSPort());
            }
        }
        return adapter;
    }

    /** The next action builds the adapter again from the settings. */
    private void dropAdapter() {
        if (adapter != null)
            adapter.destroy();
        adapter = null;
    }

    /**
     * The adapter ended the session of action with code. A setup that succeeded leaves the mailbox
     * active (2) unless the protocol gave it a state of its own.
     */
    void sessionEnded(Action action, int code) {
        if (action.action == 7 && code == 0 && VVMSettings.get("PROTO_STATE", 0, adapterProtocol) == 0) {
            VVMSettings.set("PROTO_STATE", 2, adapterProtocol);
            VVMSettings.saveSettings();
        }
        finish(action, code);
    }

    private void finish(Action action, int code) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "action " + action.action + " request " + action.requestId + " ends " + code);
        if (action == current)
            current = null;
        if (action.action == 1 && action.storage != null && action.storage.getName().equals("INBOX"))
            updateNotification();
        ipc.actionCompleted(action.requestId, code);
        schedule();
    }

    void entryAdded(VVMEntry entry, String storage) {
        ipc.entryAdded(entry, storage);
    }

    void entryUpdated(VVMEntry entry, String storage) {
        ipc.entryUpdated(entry, storage);
    }

    void entryDeleted(VVMEntry entry, String storage) {
        ipc.entryDeleted(entry, storage);
    }

    // ---------------------------------------------------------------- SMS

    /** Stages of the setup wizard, of which the adapter keeps those that apply (prepareWizardStages). */
    private static final String[] WIZARD_STAGES = {"welcome_unknown", "wait", "welcome_unknown_fail"};
    private final SMSConnector sms = new SMSConnector(this);

    /**
     * A VVM SMS came: the current protocol's adapter reads it and what it asks for is queued, a
     * sync of the named storage (0) or a settings change (1). A provisioning error (3, 4) is the
     * result of the setup under way; without one the UI is asked for the setup wizard. Without
     * the UI there is nobody to run anything for.
     */
    void smsReceived(byte[] data) {
        if (!ipc.peerConnected())
            return;
        VVMAdapter a = current != null ? adapter : getAdapter();
        if (a == null)
            return;
        Action running = current;
        Vector<VVMAdapter.SMSAction> asked = new Vector<VVMAdapter.SMSAction>();
        int n = a.onIncomingMessage(data, asked);
        FactoryLogger.getLogger().write(3, LOG_TAG, "SMS read: " + n + ", actions " + asked.size());
        for (VVMAdapter.SMSAction s : asked) {
            if (s.type == 0) {
                Action sync = new Action(1, (s.flags & 2) == 0 ? 1 : 0);
                sync.flags = s.flags;
                sync.storage = VVMStorageFactory.createStorage(s.storage);
                if (sync.storage != null && !syncWaiting(sync.storage))
                    addAction(sync);
            } else if (s.type == 1) {
                addAction(new Action(13, 1));
            } else if (running == null || running.action != 7) {
                forceWizard(a);
            }
        }
    }

    /** A sync of storage waits in the queue already, so another would find nothing new. */
    private boolean syncWaiting(VVMStorage storage) {
        for (Action q : queue)
            if (q.action == 1 && q.storage == storage)
                return true;
        return false;
    }

    /** Has the UI show the setup wizard, with the stages the adapter keeps for its state. */
    void forceWizard(VVMAdapter a) {
        Vector<VVMAdapter.WizardStage> stages = new Vector<VVMAdapter.WizardStage>();
        for (String name : WIZARD_STAGES)
            stages.addElement(new VVMAdapter.WizardStage(name));
        a.prepareWizardStages(stages, a.getState());
        String names = "";
        for (VVMAdapter.WizardStage s : stages)
            names += (names.length() > 0 ? "," : "") + s.name;
        ipc.forceWizard(names);
    }
}
