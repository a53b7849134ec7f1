/*
 * Tests VVMEngine with the AcisionAdapter through the UI wrapper `ui` from EngineTestBase, against
 * an AcisionServer and the mailbox `mb`. setUp starts the server and opens the wrapper. Tests go
 * through run, result and onUi from EngineTestBase, and the wrapper's end codes also arrive on the
 * `completed` queue as pairs of action id and code. The tests cover inbox and greeting sync in
 * both directions, PIN change, the notification text in phone.log, a deletion made while a sync is
 * still sending, the order of queued actions, a refused login and repeated endSession calls.
 */
package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.stubs.server.AcisionServer;
import com.lanretec.stubs.server.Mailbox;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The engine and the Acision adapter through the UI's VVMIPCWrapper, against the stand-in. */
public class VVMEngineTest extends EngineTestBase {
    private AcisionServer server;

    @Before
    public void setUp() throws Exception {
        server = startAcision();
        openWrapper();
    }

    @After
    public void tearDown() throws Exception {
        closeWrapper();
        server.close();
    }

    @Test
    public void syncsMessagesFlagsDeletionsGreetingsAndPin() throws Exception {
        assertEquals(0, run(() -> ui.startSync("INBOX", 0)));
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        // All 6 server messages arrive; entries for messages without a media part keep attachment
        // id -1.
        assertEquals(6, inbox.getEntries().length);
        for (VVMEntry e : inbox.getEntries()) {
            Mailbox.Message m = mb.getMessage(e.getRefId());
            // For this adapter the ref id is the bare server uid.
            if (m.mediaPart() == null)
                assertEquals(-1, e.getAttachmentId());
            else
                assertArrayEquals(mb.readPart(m.uid, m.mediaPart()), inbox.getEntryAttachment(e).readAllBytes());
        }
        assertEquals(7, byRef(inbox, "5").getEntryType());
        assertEquals(2, byRef(inbox, "3").getValue("FAX_PAGES_NO", 0));

        // a read flag and a deletion reach the server on the next sync
        VVMEntry unread = byRef(inbox, "2");
        unread.setFlags(unread.getFlags() | 1);
        inbox.updateEntry(unread);
        inbox.deleteEntry(byRef(inbox, "6"));
        // After this sync message 6 no longer exists on the server at all, which is more than just
        // being flagged as deleted.
        assertEquals(0, run(() -> ui.startSync("INBOX", 2)));
        assertTrue(mb.getMessage("2").isSeen());
        assertNull(mb.getMessage("6"));
        assertEquals(5, inbox.getEntries().length);

        // greetings: the server's come down, a new active one goes up
        assertEquals(0, run(() -> ui.startSync("GREETINGS", 0)));
        VVMStorage greetings = VVMStorageFactory.createStorage("GREETINGS");
        // The entry found as 'Normal Greeting' holds the audio of the server's 'Personal'
        // greeting.
        VVMEntry normal = byRef(greetings, "Normal Greeting");
        assertEquals(2, normal.getFlags());
        assertArrayEquals(mb.readGreeting("Personal"), greetings.getEntryAttachment(normal).readAllBytes());
        // Clearing this entry's flags and adding a type 4 greeting is the local change; the next
        // sync uploads it as ExtendedAbsence and makes it the active one.
        normal.setFlags(0);
        greetings.updateEntry(normal);
        byte[] audio = "#!AMR\n recorded".getBytes();
        addGreeting(greetings, 4, audio);
        assertEquals(0, run(() -> ui.startSync("GREETINGS", 0)));
        assertArrayEquals(audio, mb.readGreeting("ExtendedAbsence"));
        assertEquals("ExtendedAbsence", mb.getActiveGreeting());
        // a later change of the uploaded greeting is sent too, and nothing comes down again
        VVMEntry temporary = byRef(greetings, "Temporary Greeting");
        temporary.setFlags(0);
        greetings.updateEntry(temporary);
        assertEquals(0, run(() -> ui.startSync("GREETINGS", 0)));
        assertEquals("", mb.getActiveGreeting());
        assertEquals(temporary.getId(), byRef(greetings, "Temporary Greeting").getId());

        // the PIN changes on the server; a wrong old PIN is refused
        assertEquals(0, run(() -> ui.startPINChange("1234", "5678")));
        assertEquals("5678", mb.getPassword());
        assertEquals(-1, run(() -> ui.startPINChange("1234", "4321")));
        assertEquals("5678", mb.getPassword());
        assertEquals(0, run(() -> ui.startSync("INBOX", 0)));
    }

    @Test
    public void newMessageNotificationFollowsTheUnreadCount() throws Exception {
        assertEquals(0, run(() -> ui.startSync("INBOX", 0)));
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        // These entries are taken as the unread set whose count the notification text reports.
        VVMEntry[] unread = inbox.getEntries(0, 1 | 0x200);
        assertEquals("You have " + unread.length + " new messages!", lastNotification());
        // Entries are marked read one at a time, and the notification is refreshed when exactly
        // one remains unread, right after the second-to-last one is marked; after the last one,
        // the text must be 'cleared'.
        for (VVMEntry e : unread) {
            // setFlags(1) replaces all of the entry's flags rather than adding a bit.
            e.setFlags(1);
            inbox.updateEntry(e);
            if (e == unread[unread.length - 2]) {
                onUi(() -> {
                    // updateNotification is called directly on the event thread; the test does not
                    // rely on updateEntry to refresh the text.
                    ui.updateNotification();
                    return 0;
                });
                assertEquals("You have one new message!", lastNotification());
            }
        }
        onUi(() -> {
            ui.updateNotification();
            return 0;
        });
        assertEquals("cleared", lastNotification());
    }

    /** The text of the last line in phone.log, a notification's. */
    private static String lastNotification() throws Exception {
        // Reads phone.log in the vvm.data folder, takes the last line as the newest notification,
        // and strips everything up to ' Notification: '.
        List<String> log = Files.readAllLines(Path.of(System.getProperty("vvm.data"), "phone.log"));
        return log.get(log.size() - 1).replaceFirst(".* Notification: ", "");
    }

    @Test
    public void deleteMadeWhileTheSyncSendsTheTrashReachesTheServerNextSync() throws Exception {
        assertEquals(0, run(() -> ui.startSync("INBOX", 0)));
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        VVMEntry msg = byRef(inbox, "2");
        // the server holds its answer to the flag change until the UI has deleted the entry from
        // the trash and queued its sync
        int[] next = new int[1];
        // Only the first call of the listener acts, so later mailbox changes in this test queue no
        // more syncs.
        AtomicBoolean once = new AtomicBoolean();
        // invokeAndWait blocks the thread that reports the mailbox change until the event thread
        // has deleted the entry and queued the next sync.
        Mailbox.addChangeListener(user -> {
            try {
                if (once.compareAndSet(false, true))
                    SwingUtilities.invokeAndWait(() -> {
                        inbox.deleteEntry(msg);
                        next[0] = ui.startSync("INBOX", 2);
                    });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Bits 0x1 and 0x200 are set, giving the sync a flag change to send to the server.
        msg.setFlags(msg.getFlags() | 0x201);
        inbox.updateEntry(msg);
        assertEquals(0, run(() -> ui.startSync("INBOX", 2)));
        // run covers the first sync; the sync queued during it then ends with 0, and message 2 is
        // gone from the server, so the deletion was not lost.
        assertArrayEquals(new int[] {next[0], 0}, completed.poll(20, TimeUnit.SECONDS));
        assertNull(mb.getMessage("2"));
    }

    @Test
    public void insertedActionRunsFirst() throws Exception {
        // All three are queued in one event-thread task; the settings change, queued last, must
        // end first, and then the two syncs end in the order they were queued.
        int[] ids = new int[3];
        SwingUtilities.invokeAndWait(() -> {
            ids[0] = ui.startSync("INBOX", 0);
            ids[1] = ui.startSync("GREETINGS", 0);
            ids[2] = ui.startSettingsChange();
        });
        for (int id : new int[] {ids[2], ids[0], ids[1]})
            assertArrayEquals(new int[] {id, 0}, completed.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void serverRefusalIsReportedAsEngineError() throws Exception {
        // A refused login stores nothing in the inbox.
        VVMSettings.set("PROTO_PASSWORD", "0000", 1);
        assertEquals(VVMIPCWrapper.IPC_WRAPPER_ERROR_ENGINE, run(() -> ui.startSync("INBOX", 0)));
        assertEquals(0, VVMStorageFactory.createStorage("INBOX").getEntries().length);
    }

    @Test
    public void onlyTheFirstEndSessionCounts() throws Exception {
        LinkedBlockingQueue<Integer> ends = new LinkedBlockingQueue<Integer>();
        SwingUtilities.invokeAndWait(() -> {
            // The adapter gets its own engine subclass whose sessionEnded only records codes and
            // skips the real handling.
            AcisionAdapter a = new AcisionAdapter();
            a.protocol = 1;
            a.engine = new VVMEngine() {
                void sessionEnded(Action action, int code) {
                    ends.add(code);
                }
            };
            a.init();
            a.startAction(new Action(4, 1)); // custom command without an id: -22
            // Both later endSession calls come after the action has already ended, so neither
            // reports again: only -22 is queued, and the second poll finds nothing.
            a.endSession(0);
            a.endSession(-5);
        });
        assertEquals(Integer.valueOf(-22), ends.poll());
        assertNull(ends.poll());
    }
}
