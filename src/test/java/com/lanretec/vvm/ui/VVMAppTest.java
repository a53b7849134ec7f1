/*
 * Checks the app's folder lists and MessageHelper's actions, either against local servers or with
 * spyApp, a VVMApp without an engine that counts sync requests in syncs. The server tests wait for
 * the first sync, act through the views' menus on the event thread and answer the dialogs that
 * follow. They then wait until the server or the storage shows the change. The entry, byRef and
 * showFolder helpers build entries, look them up by server id and open the inbox or the trash.
 */
package com.lanretec.vvm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.ui.ControlList;
import com.lanretec.stubs.server.AcisionServer;
import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.server.ImapServer;
import com.lanretec.stubs.server.Mailbox;
import com.lanretec.stubs.server.SmtpServer;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMIPCWrapper;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.nio.file.Files;
import java.util.Calendar;

import org.junit.Test;

/** The app joining FolderView and MessageHelper to the engine, and MessageHelper's rules. */
public class VVMAppTest extends AppTestBase {
    /**
     * Menu id of Delete in the folder view, used by deleteFirstWithRef.
     */
    private static final int MENU_DELETE = 13;

    /**
     * Incremented by spyApp's syncStorage. Tests read it after each action to count the syncs that
     * action asked for.
     */
    private int syncs;

    @Test
    public void inboxListsServerMessagesAndDeleteGoesThroughTrashToServer() throws Exception {
        AcisionServer server = startAcision(freePort());
        Mailbox mb = Mailbox.open("5551001");
        VVMApp app = startApp();
        try {
            // the first sync on connection fills the inbox
            VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
            waitFor(() -> inbox.getEntries().length == mb.listMessages().size() && !app.isEngineBusy());
            ControlList list = showFolder(app, false);
            assertEquals(mb.listMessages().size(), list.getCount());

            // Delete moves it to the trash; Delete there removes it from the server too
            deleteFirstWithRef(app, list, "2");
            // The inbox list leaves out the trashed entry, so it shows one row fewer than the
            // server still holds.
            waitFor(() -> list.getCount() == mb.listMessages().size() - 1 && !app.isEngineBusy());
            // The entry is still in storage, now with bit 0x200, until it is deleted from the
            // trash.
            assertEquals(0x200, inbox.getEntry(byRef(inbox, "2").getId()).getFlags() & 0x200);
            ControlList trash = showFolder(app, true);
            assertEquals(1, trash.getCount());
            deleteFirstWithRef(app, trash, "2");
            // Deleting from the trash removes both the server's message and the local entry, so
            // byRef then finds nothing.
            waitFor(() -> mb.getMessage("2") == null && trash.getCount() == 0);
            assertNull(byRef(inbox, "2"));
        } finally {
            onEdt(() -> {
                app.ipc.closeSession();
                return null;
            });
            server.close();
        }
    }

    @Test
    public void voiceReplyIsOfferedAndDepositedOnlyUnderAProtocolThatDeposits() throws Exception {
        AcisionServer server = startAcision(freePort());
        ImapServer imap = new ImapServer(0);
        SmtpServer smtp = new SmtpServer(0);
        // The ports are stored for protocol 3, so they take effect only once VVM_PROTOCOL is
        // switched to 3 below.
        VVMSettings.set("PROTO_PORT", String.valueOf(imap.getPort()), 3);
        VVMSettings.set("PROTO_SMTP_PORT", String.valueOf(smtp.getPort()), 3);
        Mailbox mb = Mailbox.open("5551001");
        // The greeting is read first so the test can show afterwards that the SMS reply left it
        // unchanged.
        byte[] greeting = mb.readGreeting("Personal");
        VVMApp app = startApp();
        try {
            VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
            waitFor(() -> inbox.getEntries().length == mb.listMessages().size() && !app.isEngineBusy());
            VVMEntry msg = byRef(inbox, "1");
            msg.setValue("FROM", "5551001");
            String viaVoiceMessage = ResourceBundle.getString("TXT_VIA_VOICEMESSAGE");

            // Acision deposits nothing: without the voice message choice the first one, SMS, is sent
            assertEquals(0, inbox.getFlags() & 0x20);
            onEdt(() -> {
                new MessageHelper("INBOX").reply(msg, null);
                return null;
            });
            answer(viaVoiceMessage);
            // phone.log in the data folder records what the app sent; an SMS line there shows the
            // first choice was taken.
            assertTrue(Files.readString(tmp.getRoot().toPath().resolve("data/phone.log")).contains(" SMS: To: "));
            assertArrayEquals(greeting, mb.readGreeting("Personal"));

            // ALU deposits over SMTP: the recorded reply arrives in the mailbox
            VVMSettings.set("VVM_PROTOCOL", 3);
            int count = mb.listMessages().size();
            onEdt(() -> {
                new MessageHelper("INBOX").reply(msg, null);
                return null;
            });
            answer(viaVoiceMessage);
            press("TXT_CBARECORD");
            // Half a second of recording gives the reply some audio before Stop.
            Thread.sleep(500);
            press("TXT_CBASTOP");
            press("TXT_CMDYES"); // send, once the recording has played back
            waitFor(() -> mb.listMessages().size() == count + 1);
        } finally {
            onEdt(() -> {
                app.ipc.closeSession();
                return null;
            });
            server.close();
            imap.close();
            smtp.close();
        }
    }

    @Test
    public void deletingSavedTrashedEntryTrashesItAgainUnsaved() throws Exception {
        spyApp();
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        // Flags 0x200 | 0x80 | 1 = 0x281. After delete and the confirmation, only 0x80 is cleared,
        // leaving 0x201, and exactly one sync is requested.
        VVMEntry e = entry(inbox, 0x200 | 0x80 | 1, System.currentTimeMillis());
        onEdt(() -> {
            new MessageHelper("INBOX").delete(e, null);
            return null;
        });
        answer(null);
        waitFor(() -> syncs == 1);
        assertEquals(0x200 | 1, inbox.getEntry(e.getId()).getFlags());
    }

    @Test
    public void flagChangesSyncOnlyForProtocolSupportedFlags() throws Exception {
        spyApp();
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        VVMEntry read = entry(inbox, 1, System.currentTimeMillis());
        VVMEntry unread = entry(inbox, 0, System.currentTimeMillis());
        onEdt(() -> {
            MessageHelper h = new MessageHelper("INBOX");
            // called (0x10) is kept only locally
            h.call(read, null);
            assertEquals(0, syncs);
            // 0x11 is the read bit 1 plus the called bit 0x10. syncs stays 0 because call changes
            // no bit the protocol keeps.
            assertEquals(0x11, inbox.getEntry(read.getId()).getFlags());
            // read (1) is kept on the server
            h.entryRead(unread);
            assertEquals(1, syncs);
            return null;
        });
    }

    @Test
    public void listKeptUnderImpairedPerformanceShowsTheFolderOpened() throws Exception {
        VVMApp app = spyApp();
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        entry(inbox, 1, System.currentTimeMillis());
        VVMEntry trashed = entry(inbox, 0x200 | 1, System.currentTimeMillis());
        // The property is set only while the FolderView is added, so the list is built under it.
        // It is cleared before either folder is shown.
        System.setProperty("impared_performance", "true");
        onEdt(() -> {
            app.addView(new FolderView());
            return null;
        });
        System.clearProperty("impared_performance");
        // One of the two entries is trashed, so the inbox and the trash each list one.
        assertEquals(1, showFolder(app, false).getCount());
        ControlList trash = showFolder(app, true);
        assertEquals(ResourceBundle.getString("TXT_TAB_TRASH"), trash.getTitle());
        assertEquals(1, trash.getCount());
        assertEquals(trashed.getId(), ((VVMEntry) trash.getItemAt(0)).getId());
    }

    @Test
    public void headerDateIsTodayYesterdayOrLastWeek() throws Exception {
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        // Second 1 of today is used, not second 0. One hour earlier lands yesterday at 23:00:01,
        // and 60 hours earlier lands three days back at 12:00:01, inside the last 7 days.
        c.set(Calendar.SECOND, 1);
        long startOfToday = c.getTimeInMillis();
        long hour = 3600 * 1000L;
        MessageHelper h = new MessageHelper("INBOX");
        assertEquals("Today", h.getDisplayDate(entry(inbox, 0, startOfToday), true, true));
        assertEquals("Yesterday", h.getDisplayDate(entry(inbox, 0, startOfToday - hour), true, true));
        assertEquals("Last 7 days", h.getDisplayDate(entry(inbox, 0, startOfToday - 60 * hour), true, true));
    }

    /** A VVMApp without engine that counts the syncs it is asked for. */
    private VVMApp spyApp() throws Exception {
        return onEdt(() -> {
            VVMApp app = new VVMApp() {
                @Override
                public int syncStorage(VVMStorage storage, int syncFlag) {
                    syncs++;
                    // Returns -1 without syncing anything; the tests only count the calls.
                    return -1;
                }
            };
            // The wrapper uses the test's temporary folder as its root.
            app.ipc = new VVMIPCWrapper(tmp.getRoot().toString());
            return app;
        });
    }

    private static ControlList showFolder(VVMApp app, boolean trash) throws Exception {
        return onEdt(() -> {
            // View 2 shows the trash when given TRUE and the inbox when given FALSE.
            app.jumpSetView(2, Boolean.valueOf(trash));
            return (ControlList) app.getCurrentView().getControl();
        });
    }

    /** Selects the list's entry of the message with this server id and picks Delete, then Yes. */
    private static void deleteFirstWithRef(VVMApp app, ControlList list, String ref) throws Exception {
        onEdt(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                // Each match overrides the previous selection, so if several rows have this id,
                // the last one stays selected.
                if (((VVMEntry) list.getItemAt(i)).getRefId().equals(ref)) {
                    list.setSelectedItem(list.getItemAt(i));
                }
            }
            app.getCurrentView().onMenu(MENU_DELETE, list.getCurrentContext());
            return null;
        });
        // The confirmation is answered off the event thread, after the menu call has returned.
        answer(null);
    }

    private static VVMEntry entry(VVMStorage storage, int flags, long date) {
        VVMEntry e = new VVMEntry();
        e.setFlags(flags);
        e.setValue("DATE", date);
        storage.addNewEntry(e);
        return e;
    }

    private static VVMEntry byRef(VVMStorage storage, String ref) {
        for (VVMEntry e : storage.getEntriesExcluding(0)) {
            if (e.getRefId().equals(ref)) {
                return e;
            }
        }
        // null when no stored entry has this server id, as after the message was deleted from the
        // trash.
        return null;
    }
}
