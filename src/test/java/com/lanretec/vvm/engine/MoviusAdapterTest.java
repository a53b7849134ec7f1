/*
 * Runs Movius protocol 8 actions through a VVMEngine against a local MoviusServer, then checks
 * both the local storages and the server mailbox `mb` from EngineTestBase. setUp starts the
 * server, points protocol 8's PROTO_HOST at it and builds the engine on the event thread, with
 * sessionEnded overridden to push every end code into `codes`. run queues one Action and blocks on
 * that queue, so the sessions in a test run strictly one after another. Local flag, delete and
 * greeting changes made between runs reach the server only on the run that follows them.
 */
package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretec.stubs.server.MoviusServer;

import java.awt.EventQueue;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The Movius protocol (8) through the engine against the stand-in server. */
public class MoviusAdapterTest extends EngineTestBase {
    /** 3 s of AMR: 150 frames of type 0 (header byte and 12 bytes, all zero). */
    private static final byte[] AMR = Arrays.copyOf("#!AMR\n".getBytes(), 6 + 13 * 150);

    /**
     * Filled by the overridden sessionEnded, whatever thread calls it, and drained by run; the
     * blocking queue lets the test thread wait for each end code without any locking of its own.
     */
    private final LinkedBlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
    private MoviusServer server;
    /**
     * Assigned inside invokeAndWait, so it is set before setUp returns.
     */
    private VVMEngine engine;

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed, and the port actually used is read back with getPort for PROTO_HOST.
        server = new MoviusServer(0);
        VVMSettings.set("VVM_PROTOCOL", 8);
        VVMSettings.set("PROTO_HOST", "http://localhost:" + server.getPort() + "/", 8);
        // The anonymous subclass records the code and then calls the real sessionEnded, so the
        // engine's own end-of-session handling still runs.
        EventQueue.invokeAndWait(() -> engine = new VVMEngine() {
            void sessionEnded(Action action, int code) {
                codes.add(code);
                super.sessionEnded(action, code);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // In authAfterRegistration this closes the replacement server, not the first one.
        server.close();
    }

    @Test
    public void registersSyncsInboxSendsChangesAndSetsGreeting() throws Exception {
        // The first run uses a PIN the server rejects, and its session ends with -5 instead of
        // timing out in run.
        VVMSettings.set("PROTO_PASSWORD", "9999", 8);
        assertEquals(-5, run(7, null));
        // the right PIN: the protocol settings change registers again
        VVMSettings.set("PROTO_PASSWORD", "1234", 8);
        assertEquals(0, run(14, null));
        // After the successful run the PIN is also kept under the key PROTO_PASSWORD_USED_FOR
        // ENCRYPTED, including its space, which shows the new PIN was the one used.
        assertEquals("1234", VVMSettings.get("PROTO_PASSWORD_USED_FOR ENCRYPTED", "", 8));

        assertEquals(0, run(1, "INBOX"));
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        assertEquals(3, inbox.getEntries(0, 0).length); // the voice messages 1, 2 and 6
        // Ref ids for this protocol are the message uid and part name joined by a slash.
        VVMEntry first = byRef(inbox, "1/voice.amr");
        // Only bit 0x1 is compared, so any other flag bits on the synced entry are masked out.
        assertEquals(1, first.getFlags() & 1);
        assertEquals(5, first.getValue("DURATION", 0));
        assertEquals("+15552220001", first.getValue("FROM", ""));
        // The stored attachment must equal the server part byte for byte.
        assertArrayEquals(mb.readPart("1", "voice.amr"), inbox.getEntryAttachment(first).readAllBytes());

        // These local changes, setting bit 1 on message 2 and deleting message 6, only reach the
        // server on the next run.
        VVMEntry unread = byRef(inbox, "2/voice.amr");
        unread.setFlags(unread.getFlags() | 1);
        inbox.updateEntry(unread);
        inbox.deleteEntry(byRef(inbox, "6/voice.amr"));
        assertEquals(0, run(1, "INBOX"));
        assertTrue(mb.getMessage("2").isSeen());
        assertTrue(mb.getMessage("6").isDeleted());
        // The 3 voice messages minus the deleted 6 leave 2.
        assertEquals(2, inbox.getEntries(0, 0).length);

        // the server's greeting comes down; one recorded and made active goes up
        assertEquals(0, run(1, "GREETINGS"));
        VVMStorage greetings = VVMStorageFactory.createStorage("GREETINGS");
        VVMEntry old = greetings.getEntries(0, 0)[0];
        assertEquals(2, old.getFlags());
        assertArrayEquals(mb.readGreeting("Personal"), greetings.getEntryAttachment(old).readAllBytes());
        // Clearing the old greeting's flags and adding a type 1 greeting holding AMR is the local
        // change; the next run uploads it, and the server's active greeting then reads back as
        // exactly AMR.
        old.setFlags(0);
        greetings.updateEntry(old);
        VVMEntry recorded = addGreeting(greetings, 1, AMR);
        assertEquals(0, run(1, "GREETINGS"));
        assertArrayEquals(AMR, mb.readGreeting(mb.getActiveGreeting()));
        // A third run shows the flags settle on the server's state: the recorded entry now has 2
        // and the old one stays 0.
        assertEquals(0, run(1, "GREETINGS"));
        assertEquals(2, greetings.getEntry(recorded.getId()).getFlags());
        assertEquals(0, greetings.getEntry(old.getId()).getFlags());
    }

    @Test
    public void messageIdWithEscapedCharactersReachesTheServer() throws Exception {
        // The part name contains a space, '#' and parentheses, all of which need escaping in a
        // URL; the entry's ref id is the returned uid joined to that name.
        String uid = mb.addMessage("voice", "+15552220009", 1717500000000L, 3, Map.of("call #7 (1).amr", AMR));
        assertEquals(0, run(7, null));
        assertEquals(0, run(1, "INBOX"));
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        VVMEntry e = byRef(inbox, uid + "/call #7 (1).amr");
        assertArrayEquals(AMR, inbox.getEntryAttachment(e).readAllBytes());
        // moved to the trash: the server deletes it
        e.setFlags(e.getFlags() | 0x200);
        inbox.updateEntry(e);
        assertEquals(0, run(1, "INBOX"));
        assertTrue(mb.getMessage(uid).isDeleted());
    }

    @Test
    public void authAfterRegistrationRegistersAgainAndFinishesTheAction() throws Exception {
        assertEquals(0, run(7, null));
        // a restarted server has a new key and no longer knows the client's
        server.close();
        // server.getPort() is read from the closed instance before the field is reassigned, so the
        // new server takes the same port and PROTO_HOST still matches.
        server = new MoviusServer(server.getPort());
        // A single run must succeed even though the new server no longer knows the client, and it
        // still brings down all 3 voice messages.
        assertEquals(0, run(1, "INBOX"));
        assertEquals(3, VVMStorageFactory.createStorage("INBOX").getEntries(0, 0).length);
    }

    @Test
    public void inboxListWithCarriageReturnsIsRead() {
        // The adapter is called directly, with no server; with CRLF line ends the id must still
        // come out as '1/voice.amr', with no trailing carriage return.
        MoviusAdapter adapter = new MoviusAdapter();
        assertTrue(adapter.prepareHeaders("count=1\r\nid=1/voice.amr\r\n", new Hashtable()));
        assertEquals("1/voice.amr", adapter.tempMsgs[0].getRefId());
    }

    /** Runs an action through the engine and gives the code its session ended with. */
    private int run(int action, String storage) throws Exception {
        // The Action is built and queued on the event thread, which is where addAction is called
        // from in every test here.
        EventQueue.invokeAndWait(() -> {
            Action a = new Action(action, 1);
            if (storage != null)
                a.storage = VVMStorageFactory.createStorage(storage);
            engine.addAction(a);
        });
        // poll returns null after 20 s, and unboxing that null to int throws NullPointerException,
        // so a session that never ends fails the test instead of hanging it.
        return codes.poll(20, TimeUnit.SECONDS);
    }
}
