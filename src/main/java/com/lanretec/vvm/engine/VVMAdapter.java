package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the protocol adapters. The engine hands it one action at a time (startAction). The
 * adapter's hooks (connect, getHeaders, fetchAttachments...) send the protocol's requests and
 * answer through the adapterOn... calls, at once or later; endSession ends the action and reports
 * its code to the engine. A sync compares the server's list with the storage by ref id and works
 * off the differences one at a time, then calls finalizeAction.
 */
abstract class VVMAdapter implements SMSConnector.SMSListener {
    static final String LOG_TAG = "ENG_ADP";
    /** Inactivity allowed within an action, and for the server to answer a connect. */
    static final long ACTION_TIMEOUT = 60000;
    static final long CONNECT_TIMEOUT = 30000;
    /** Entry flags a server reports: read (1) and active greeting (2). */
    static final int SERVER_FLAGS = 3;

    /** One step of the setup wizard, told apart by name. */
    static class WizardStage {
        String name;

        WizardStage(String name) {
            this.name = name;
        }
    }

    /**
     * What an incoming VVM SMS asks the engine to do: type 0 a sync of storage with flags, 1 a
     * settings change, 3 and 4 a provisioning error (4 during setup).
     */
    static class SMSAction {
        int type;
        int flags;
        String storage;

        SMSAction(int type) {
            this.type = type;
        }

        SMSAction(int type, int flags, String storage) {
            this.type = type;
            this.flags = flags;
            this.storage = storage;
        }
    }

    /** A message an adapter posts to itself through the EventDispatcher. */
    static class EventWrapper {
        int code;
        Object data;

        EventWrapper(int code, Object data) {
            this.code = code;
            this.data = data;
        }
    }

    /** One difference found by a sync; pendingChanges holds them, the one under way first. */
    static class RemoteChange {
        static final int ADD = 0, DELETE = 1, UPDATE = 2, UPLOAD = 3, PART = 4;
        int kind;
        /** The server's entry; for ADD the one being stored. */
        VVMEntry entry;
        /** The storage's entry. */
        VVMEntry local;

        RemoteChange(int kind, VVMEntry local, VVMEntry entry) {
            this.kind = kind;
            this.local = local;
            this.entry = entry;
        }
    }

    VVMEngine engine;
    protected int protocol;
    /** The action under way, null between actions. */
    protected Action curAction;
    /** The entry being downloaded or uploaded. */
    protected VVMEntry curEntry;
    protected VVMEntry[] tempMsgs;
    protected Vector<RemoteChange> pendingChanges = new Vector<RemoteChange>();
    /** Storage name to percent of the server's space used. */
    protected Hashtable<String, Integer> storageQuotas = new Hashtable<String, Integer>();
    protected String strHost;
    protected int port;
    protected String strUser;
    protected String strPwd;
    /** The password as the server's key encrypted it (Movius); "" until then. */
    protected String strPwdEncrypted = "";

    private SCTimer actionTimer;
    private SCTimer connectTimer;
    private final Vector<SCTimer> alarms = new Vector<SCTimer>();
    private OutputStream download;
    private boolean stepping;
    private boolean stepAgain;

    // ---------------------------------------------------------------- hooks of the protocols

    /** Starts the session; answer adapterOnConnect(). */
    protected abstract void connect();

    /** Asks for the list of the action's storage; answer adapterOnFetchHeaders(list). */
    protected abstract void getHeaders();

    /** Downloads an entry's content into out; answer adapterOnDownload(out, or null for none). */
    protected abstract void fetchAttachments(VVMEntry remote, OutputStream out);

    /** Downloads what partMissing found missing; answer adapterOnDownloadPart(). */
    protected abstract void fetchPart(VVMEntry local, VVMEntry remote);

    /** Sends the local entry's flags; answer adapterOnChange(). */
    protected abstract void updateFlags(VVMEntry local, VVMEntry remote);

    /** Deletes the entry on the server; answer adapterOnDelete(). */
    protected abstract void deleteEntry(VVMEntry local);

    /** Sends a new local entry (or the deposit) with its content; answer adapterOnUpload(..). */
    protected abstract void upload(int flag, VVMEntry entry, InputStream is);

    /** Every change is done; the adapter ends with endSession. */
    protected abstract void finalizeAction();

    /** Ends the connection of the session. */
    protected abstract void disconnect();

    /** Custom action (4): by default connect, then uploadCustomCommand. */
    protected void customCommand() {
        resetConnectTimer();
        connect();
    }

    /** Custom action (4) once connected; a protocol without custom commands refuses it. */
    protected void uploadCustomCommand() {
        endSession(-22);
    }

    /** Setup (7): the provisioning SMS when the protocol has a server number, else a check that the server takes the account. */
    protected void setup() {
        if (serverNo.length() > 0) {
            sendConfigSMS();
        } else {
            resetConnectTimer();
            connect();
        }
    }

    /** Protocol settings changed (14): by default the account is read again. */
    protected void validatePMChanges() {
        init();
        endSession(0);
    }

    /** True when an entry the storage has lacks a part the server has; then fetchPart runs. */
    protected boolean partMissing(VVMEntry local, VVMEntry remote) {
        return false;
    }

    /** Reads the account from the protocol's settings; reload() follows. */
    protected void loadSettings() {
        strHost = VVMSettings.get("PROTO_HOST", "", protocol);
        port = VVMSettings.get("PROTO_PORT", 0, protocol);
        strUser = VVMSettings.get("PROTO_USERNAME", "", protocol);
        strPwd = VVMSettings.get("PROTO_PASSWORD", "", protocol);
        serverNo = VVMSettings.get("PROTO_SERVER_NUMBER", "", protocol);
    }

    /** Builds the connectors for the loaded settings; the base has none. */
    protected void reload() {
        FactoryLogger.getLogger().write(3, LOG_TAG, "reload " + strUser + "@" + strHost);
    }

    /** (Re)reads the settings and rebuilds the connectors. */
    protected void init() {
        loadSettings();
        reload();
    }

    /** An alarm from requestAlarm went off. */
    public void onAlarm(String userData) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "alarm " + userData);
    }

    /** The action or connect timer ran out. */
    protected void adapterOnTimeout() {
        endSession(-7);
    }

    /** The adapter is dropped: timers and alarms stop. */
    public void destroy() {
        stopTimer(actionTimer);
        stopTimer(connectTimer);
        for (SCTimer t : alarms)
            t.destroy();
        alarms.removeAllElements();
    }

    // ---------------------------------------------------------------- life cycle

    /** Runs an action of the engine: 1 sync, 2 deposit, 4 custom, 7 setup, 10 version check, 14 settings. */
    void startAction(Action action) {
        curAction = action;
        curEntry = null;
        tempMsgs = null;
        pendingChanges.removeAllElements();
        resetActionTimer();
        if (action.action == 4)
            customCommand();
        else if (action.action == 7)
            setup();
        else if (action.action == 14)
            validatePMChanges();
        else {
            resetConnectTimer();
            connect();
        }
    }

    /** Ends the action with code; only the first call of an action counts. */
    protected void endSession(int code) {
        if (curAction == null)
            return;
        Action done = curAction;
        FactoryLogger.getLogger().write(3, LOG_TAG, "endSession " + code);
        // a download cut short leaves no half entry behind
        boolean cut = download != null;
        closeDownload();
        if (cut && !pendingChanges.isEmpty())
            storage().removeEntry(pendingChanges.elementAt(0).entry);
        curAction = null;
        curEntry = null;
        pendingChanges.removeAllElements();
        stopTimer(actionTimer);
        stopTimer(connectTimer);
        disconnect();
        engine.sessionEnded(done, code);
    }

    protected void adapterOnConnect() {
        if (curAction == null)
            return;
        stopTimer(connectTimer);
        resetActionTimer();
        switch (curAction.action) {
        case 1:
            getHeaders();
            break;
        case 2:
            curEntry = (VVMEntry) curAction.params.get("entry");
            upload(0, curEntry, curAction.storage.getEntryAttachment(curEntry));
            break;
        case 4:
            uploadCustomCommand();
            break;
        default:
            // setup and version check: the server has answered
            endSession(0);
        }
    }

    /** Compares the server's list (null slots skipped) with the storage and works it off. */
    protected void adapterOnFetchHeaders(VVMEntry[] remote) {
        if (curAction == null)
            return;
        // a protocol may list without an adapterOnConnect first
        stopTimer(connectTimer);
        resetActionTimer();
        VVMStorageImpl st = storage();
        VVMEntry[] locals = st.getAllEntries();
        int mask = ProtocolManager.getInstance().getProtocolByType(protocol).getSupportedEntryFlags();
        Hashtable<String, VVMEntry> byRef = new Hashtable<String, VVMEntry>();
        for (VVMEntry l : locals)
            if (l.getRefId().length() > 0)
                byRef.put(l.getRefId(), l);
        Hashtable<String, VVMEntry> onServer = new Hashtable<String, VVMEntry>();
        pendingChanges.removeAllElements();
        for (int i = 0; remote != null && i < remote.length; i++) {
            VVMEntry r = remote[i];
            if (r == null)
                continue;
            onServer.put(r.getRefId(), r);
            VVMEntry l = byRef.get(r.getRefId());
            if (l == null)
                pendingChanges.addElement(new RemoteChange(RemoteChange.ADD, null, r));
            else if (l.getDirtyFlag() == 1)
                pendingChanges.addElement(new RemoteChange(RemoteChange.DELETE, l, r));
            else {
                int diff = l.getFlags() ^ r.getFlags();
                if (l.getDirtyFlag() == 2 && (diff & mask) != 0)
                    pendingChanges.addElement(new RemoteChange(RemoteChange.UPDATE, l, r));
                else if (l.getDirtyFlag() != 3 && (diff & SERVER_FLAGS) != 0) {
                    // changed on the server (e.g. heard by phone)
                    l.setFlags((l.getFlags() & ~SERVER_FLAGS) | (r.getFlags() & SERVER_FLAGS));
                    st.updateEntry(l);
                    st.setDirtyFlag(l, 0);
                    engine.entryUpdated(l, st.getName());
                } else if (l.getDirtyFlag() == 2)
                    st.setDirtyFlag(l, 0);
                if (partMissing(l, r))
                    pendingChanges.addElement(new RemoteChange(RemoteChange.PART, l, r));
            }
        }
        for (VVMEntry l : locals) {
            if (onServer.containsKey(l.getRefId()))
                continue;
            if (l.getDirtyFlag() == 3)
                pendingChanges.addElement(new RemoteChange(RemoteChange.UPLOAD, l, null));
            else if (l.getDirtyFlag() == 1)
                st.removeEntry(l);
            else if ((l.getFlags() & (0x40 | 0x80 | 0x200)) == 0) {
                // gone from the server; never-synced, saved and trashed entries stay
                st.removeEntry(l);
                engine.entryDeleted(l, st.getName());
            }
        }
        step();
    }

    protected void adapterOnDownload(OutputStream s) {
        if (curAction == null || pendingChanges.isEmpty())
            return;
        closeDownload();
        VVMEntry e = pendingChanges.elementAt(0).entry;
        if ("application/pdf".equals(e.getValue("MIME_TYPE", "")))
            e.setValue("FAX_PAGES_NO", faxPages(e));
        saveEntry(e);
        engine.entryAdded(e, curAction.storage.getName());
        changeDone();
    }

    protected void adapterOnDownloadPart() {
        if (curAction == null || pendingChanges.isEmpty())
            return;
        VVMEntry l = pendingChanges.elementAt(0).local;
        saveEntry(l);
        engine.entryUpdated(l, curAction.storage.getName());
        changeDone();
    }

    /** A non-null entry may bring the ref id the server gave it; is is the stream sent. */
    protected void adapterOnUpload(VVMEntry e, InputStream is) {
        if (curAction == null)
            return;
        close(is);
        if (curAction.action == 2) {
            // the deposit keeps what the server said per recipient (TO_RESULTS)
            if (e != null)
                curAction.storage.updateEntry(e);
            endSession(0);
            return;
        }
        if (pendingChanges.isEmpty())
            return;
        VVMEntry l = pendingChanges.elementAt(0).local;
        if (e != null && e.getRefId().length() > 0)
            l.setRefId(e.getRefId());
        else if (l.getRefId().length() == 0 && curAction.storage.getName().equals("GREETINGS")) {
            // no entry from the server: the greeting is known by its name (Acision), where it has one
            String name = VVMGreetingConverter.getInstance().mapGreetingType(l.getValue("GREETING_TYPE", 1), protocol);
            if (name != null)
                l.setRefId(name);
        }
        saveEntry(l);
        engine.entryUpdated(l, curAction.storage.getName());
        changeDone();
    }

    protected void adapterOnChange() {
        if (curAction == null || pendingChanges.isEmpty())
            return;
        VVMEntry l = pendingChanges.elementAt(0).local;
        storage().setDirtyFlag(l, dirtyAfter(l, storage().getEntry(l.getId())));
        changeDone();
    }

    protected void adapterOnDelete() {
        if (curAction == null || pendingChanges.isEmpty())
            return;
        storage().removeEntry(pendingChanges.elementAt(0).local);
        changeDone();
    }

    /** The change at the head of pendingChanges is done; the next one starts. */
    private void changeDone() {
        resetActionTimer();
        if (!pendingChanges.isEmpty())
            pendingChanges.removeElementAt(0);
        step();
    }

    /**
     * Starts the next change, or finalizeAction when none is left. A hook that answers at once
     * comes back here while the loop still runs; the loop then takes the next change itself.
     */
    private void step() {
        if (stepping) {
            stepAgain = true;
            return;
        }
        stepping = true;
        do {
            stepAgain = false;
            if (curAction == null)
                break;
            if (pendingChanges.isEmpty())
                finalizeAction();
            else
                startChange(pendingChanges.elementAt(0));
        } while (stepAgain);
        stepping = false;
    }

    private void startChange(RemoteChange c) {
        VVMStorageImpl st = storage();
        curEntry = c.local;
        switch (c.kind) {
        case RemoteChange.ADD:
            // the UI shows and dials the caller as FROM_DISPLAY_NAME
            c.entry.setValue("FROM_DISPLAY_NAME", c.entry.getValue("FROM", ""));
            boolean missed = "application/missed-call".equals(c.entry.getValue("MIME_TYPE", ""));
            st.addNewEntry(c.entry);
            st.setDirtyFlag(c.entry, 0);
            curEntry = c.entry;
            if (missed) {
                // a missed call has no content to fetch
                engine.entryAdded(c.entry, st.getName());
                changeDone();
            } else {
                download = st.createEntryAttachment(c.entry);
                fetchAttachments(c.entry, download);
            }
            break;
        case RemoteChange.DELETE:
            deleteEntry(c.local);
            break;
        case RemoteChange.UPDATE:
            updateFlags(c.local, c.entry);
            break;
        case RemoteChange.UPLOAD:
            upload(0, c.local, st.getEntryAttachment(c.local));
            break;
        default:
            fetchPart(c.local, c.entry);
        }
    }

    /**
     * Stores an entry (as the sync read it, with what the server gave) and no local change left;
     * but flags the UI set or a deletion while the change was under way stay, for the next sync.
     */
    private void saveEntry(VVMEntry e) {
        VVMEntry now = storage().getEntry(e.getId());
        int dirty = dirtyAfter(e, now);
        if (dirty == 2)
            e.setFlags(now.getFlags());
        storage().updateEntry(e);
        storage().setDirtyFlag(e, dirty);
    }

    /**
     * The dirty flag of an entry a change of the sync is done with: 0 when the storage still has
     * it (now) as the sync read it (e), else the UI changed it meanwhile: 1 deleted, 2 updated.
     */
    private static int dirtyAfter(VVMEntry e, VVMEntry now) {
        if (now == null)
            return 1;
        return now.getFlags() == e.getFlags() && now.getDirtyFlag() == e.getDirtyFlag() ? 0 : 2;
    }

    /** The pages of a stored fax (PDF); 0 when it has none or cannot be read. */
    private int faxPages(VVMEntry e) {
        try (InputStream is = storage().getEntryAttachment(e); PDDocument doc = Loader.loadPDF(is.readAllBytes())) {
            return doc.getNumberOfPages();
        } catch (Exception ex) {
            FactoryLogger.getLogger().write(2, LOG_TAG, ex);
            return 0;
        }
    }

    private void closeDownload() {
        OutputStream d = download;
        download = null;
        close(d);
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception e) {
            FactoryLogger.getLogger().write(2, LOG_TAG, e);
        }
    }

    private VVMStorageImpl storage() {
        return (VVMStorageImpl) curAction.storage;
    }

    // ---------------------------------------------------------------- services

    /** 1 inbox, 2 greetings, 0 any other storage or none. */
    protected int getDestinationType() {
        String name = getStorageName();
        return name.equalsIgnoreCase("INBOX") ? 1 : name.equalsIgnoreCase("GREETINGS") ? 2 : 0;
    }

    /** The name of the action's storage, "" when it has none. */
    protected String getStorageName() {
        return curAction == null || curAction.storage == null ? "" : curAction.storage.getName();
    }

    /** Network mode the action asks for (the version check has its own), 0 the default. */
    protected int getNetworkMode() {
        return curAction == null ? 0 : curAction.networkMode;
    }

    /** Access point type that bypasses Wi-Fi; a desktop has no access points. */
    protected int getBypassWiFiAPNType() {
        return 0;
    }

    /** The number or address in a caller id like "tel:+1555...", "sip:x@host" or "Name <tel:...>". */
    protected String parseAddress(String addr) {
        int lt = addr.indexOf('<');
        if (lt >= 0)
            addr = addr.substring(lt + 1, addr.indexOf('>', lt) > lt ? addr.indexOf('>', lt) : addr.length());
        addr = addr.substring(addr.indexOf(':') + 1);
        for (char c : new char[] {'@', ';'})
            if (addr.indexOf(c) >= 0)
                addr = addr.substring(0, addr.indexOf(c));
        return addr.trim();
    }

    /** Restarts the inactivity watchdog of the action under way. */
    protected void resetActionTimer() {
        actionTimer = restart(actionTimer, ACTION_TIMEOUT);
    }

    /** Restarts the connect timeout before a connect(). */
    protected void resetConnectTimer() {
        connectTimer = restart(connectTimer, CONNECT_TIMEOUT);
    }

    private SCTimer restart(SCTimer t, long delay) {
        if (t == null)
            t = new SCTimer(new SCTimer.SCTimerListener() {
                public void scTimerOnTimer(Object data) {
                    if (curAction != null)
                        adapterOnTimeout();
                }
            });
        t.setTimer(delay);
        return t;
    }

    private static void stopTimer(SCTimer t) {
        if (t != null)
            t.resetTimer();
    }

    /** Calls onAlarm(userData) at the wall-clock time atMillis. */
    protected void requestAlarm(long atMillis, final String userData) {
        final SCTimer[] t = new SCTimer[1];
        t[0] = new SCTimer(new SCTimer.SCTimerListener() {
            public void scTimerOnTimer(Object data) {
                alarms.removeElement(t[0]);
                onAlarm(userData);
            }
        });
        alarms.addElement(t[0]);
        t[0].setTimer(Math.max(0, atMillis - System.currentTimeMillis()));
    }

    // ---------------------------------------------------------------- SMS and provisioning

    /** The engine's SMS connector, set with the adapter. */
    protected SMSConnector smsConnector;
    /** The number the provisioning SMS go to (PROTO_SERVER_NUMBER), "" for none. */
    protected String serverNo = "";

    /**
     * A VVM SMS came (while an action runs or not): the adapter adds what it asks for to
     * smsActions (SMSAction) and returns how many it reports; 0 for nothing to do.
     */
    public abstract int onIncomingMessage(byte[] data, Vector smsActions);

    /** What became of an SMS sent with this adapter as listener: 0 sent. A setup cannot go on without it. */
    public void smsOnSend(int state) {
        FactoryLogger.getLogger().write(3, LOG_TAG, "SMS sent: " + state);
        if (state != 0 && curAction != null && curAction.action == 7)
            endSession(-4);
    }

    /** Sends the protocol's provisioning SMS; a protocol without one checks the account instead. */
    protected void sendConfigSMS() {
        resetConnectTimer();
        connect();
    }

    /** The server refused the account: the provisioning SMS goes again, its answer brings the new one. */
    protected void resendSMS() {
        FactoryLogger.getLogger().write(2, LOG_TAG, "provisioning SMS again");
        sendConfigSMS();
    }

    /** Before the setup wizard shows: the adapter may drop stages (by name); returns a caption suffix, "" by default. */
    public String prepareWizardStages(Vector stages, int state) {
        return "";
    }

    /** The account is no longer provisioned (PROTO_STATE 0). */
    public void reset() {
        VVMSettings.set("PROTO_STATE", 0, protocol);
        VVMSettings.saveSettings();
    }

    /** The account's state (PROTO_STATE): 0 not provisioned, 1 created, 2 active, 3 locked. */
    protected int getState() {
        return VVMSettings.get("PROTO_STATE", 0, protocol);
    }

    /** Text the SMS of a protocol start with (PROTO_SMS_PREFIX), "" for none. */
    protected String getSMSPrefixByProtocol(int protocol) {
        return VVMSettings.get("PROTO_SMS_PREFIX", "", protocol);
    }

    /** The port the SMS of a protocol come to (PROTO_SMS_PORT); needs no protocol set. */
    protected int getSMSPortByProtocol(int protocol) {
        return VVMSettings.get("PROTO_SMS_PORT", 0, protocol);
    }

    protected int getSMSPort() {
        return getSMSPortByProtocol(protocol);
    }

    /** The server sends to another port: it is kept and listened to, then onChanged runs. */
    protected void smsPortChanged(int oldPort, int newPort, Runnable onChanged) {
        FactoryLogger.getLogger().write(2, LOG_TAG, "SMS port " + oldPort + " -> " + newPort);
        VVMSettings.set("PROTO_SMS_PORT", newPort, protocol);
        VVMSettings.saveSettings();
        smsConnector.listen(newPort);
        onChanged.run();
    }

    /** The adapter changed the protocol's settings: the account is read again. */
    protected void adapterSettingsChange() {
        adapterSettingsChange(false);
    }

    /** The same; wizard true also has the UI show the setup wizard, its stages as they are now. */
    protected void adapterSettingsChange(boolean wizard) {
        loadSettings();
        if (wizard)
            engine.forceWizard(this);
    }

    /** Shows the user text (title may be ""); code is the error behind it, -1 for none. */
    protected void adapterOnAlert(int code, String text, String title) {
        FactoryLogger.getLogger().write(2, LOG_TAG, "alert " + code + ": " + text);
        FactoryUIManager.getUIManager().createQueryDialog(title, text, ResourceBundle.getString("TXT_CMDOK"), null).show(null);
    }
}
