package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.stubs.server.ImapServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The ALU protocol (3) through the UI-side wrapper against the stand-in IMAP server. */
public class ALUAdapterTest extends EngineTestBase {
    private ImapServer server;

    @Before
    public void setUp() throws Exception {
        server = new ImapServer(0);
        VVMSettings.set("VVM_PROTOCOL", 3);
        // The trailing 3 ties the port to the protocol selected above; the later tests change it
        // the same way.
        VVMSettings.set("PROTO_PORT", server.getPort(), 3);
        openWrapper();
    }

    @After
    public void tearDown() throws Exception {
        closeWrapper();
        server.close();
    }

    @Test
    public void inboxSyncBringsVoiceMessagesAndSendsLocalChanges() throws Exception {
        // 0 is the completion code of a successful sync here; the locked test expects -1.
        assertEquals(0, sync("INBOX"));
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        VVMEntry[] e = inbox.getEntries(0, 0);
        // the fax (3), the video (4) and the missed call (5) are marked NONVOICE and skipped
        assertEquals(3, e.length);
        // Entries come in ref id order 1, 2, 6; e[1] is message 2, whose audio, transcription and
        // duration of 7 are checked next.
        assertEquals("1 2 6", e[0].getRefId() + " " + e[1].getRefId() + " " + e[2].getRefId());
        assertArrayEquals(mb.readPart("2", "voice.amr"), read(inbox, e[1]));
        assertEquals(mb.getTranscription("2"), e[1].getValue("TEXT", ""));
        assertEquals(7, e[1].getValue("DURATION", 0));

        // Setting bit 1 and updating entry 6 makes the next sync mark message 6 seen on the
        // server, and deleting entry 1 removes message 1.
        e[2].setFlags(e[2].getFlags() | 1);
        inbox.updateEntry(e[2]);
        inbox.deleteEntry(e[0]);
        assertEquals(0, sync("INBOX"));
        assertTrue(mb.getMessage("6").isSeen());
        assertNull(mb.getMessage("1"));
    }

    @Test
    public void greetingsSyncListsThreeAndUploadsARecordedOne() throws Exception {
        assertEquals(0, sync("GREETINGS"));
        VVMStorage greetings = VVMStorageFactory.createStorage("GREETINGS");
        VVMEntry[] e = greetings.getEntries(0, 0);
        assertEquals(3, e.length);
        String types = "";
        for (VVMEntry g : e)
            types += g.getValue("GREETING_TYPE", 0) + ((g.getFlags() & 2) != 0 ? "* " : " ");
        assertEquals("2 1* 4 ", types);

        // a new extended absence greeting replaces the old entry and is made active
        byte[] audio = "#!AMR\n recorded greeting".getBytes();
        // addGreeting adds a type 4 entry with flag 2; the server then stores it under the name
        // ExtendedAbsence.
        addGreeting(greetings, 4, audio);
        greetings.deleteEntry(e[2]);
        assertEquals(0, sync("GREETINGS"));
        assertArrayEquals(audio, mb.readGreeting("ExtendedAbsence"));
        assertEquals("ExtendedAbsence", mb.getActiveGreeting());
    }

    @Test
    public void extendedAbsenceActiveOnTheServerWithoutItsMenuEntry() throws Exception {
        VVMSettings.set("VVM_GREETINGS_TYPES_ORDER", 12); // an order without extended absence (4)
        mb.activateGreeting("ExtendedAbsence");
        assertEquals(0, sync("GREETINGS"));
        // The server's active extended absence greeting adds no entry, leaving two.
        assertEquals(2, VVMStorageFactory.createStorage("GREETINGS").getEntries(0, 0).length);
    }

    @Test
    public void pinChangeSetsTheTuiPassword() throws Exception {
        assertEquals(0, run(() -> ui.startPINChange("1234", "4321")));
        // The mailbox password becomes the new PIN.
        assertEquals("4321", mb.getPassword());
    }

    @Test
    public void loginNoMailboxLockedByAdminStoresTheLockedState() throws Exception {
        // Bound on the test thread before the helper thread starts, so the client cannot connect
        // before the socket exists.
        ServerSocket locked = new ServerSocket(0);
        VVMSettings.set("PROTO_PORT", locked.getLocalPort(), 3);
        // on a LOGIN NO the kludge resets the state instead of sending the provisioning SMS again
        VVMSettings.set("PROTO_NO_GET_SMS_KLUDGE", 1, 3);
        new Thread(() -> {
            // try-with-resources closes both sockets when the exchange ends.
            try (ServerSocket ss = locked; Socket s = ss.accept()) {
                s.getOutputStream().write("* OK ready\r\n".getBytes());
                // Reads one line from the client, its first command, before answering NO.
                for (int c; (c = s.getInputStream().read()) != '\n' && c >= 0;)
                    ;
                s.getOutputStream().write("vvmqw NO Mailbox locked by admin\r\n".getBytes());
                // Blocks until the client sends more or hangs up, so the socket stays open while
                // the client handles the NO.
                s.getInputStream().read();
            } catch (Exception ex) {
                // the client hung up
            }
        }).start();
        assertEquals(-1, sync("INBOX"));
        // The protocol 3 state setting ends at 3 after the NO.
        assertEquals(3, VVMSettings.get("PROTO_STATE", 0, 3));
    }

    @Test
    public void literalSplitAcrossSocketReadsIsStoredWhole() throws Exception {
        ServerSocket proxy = new ServerSocket(0);
        VVMSettings.set("PROTO_PORT", proxy.getLocalPort(), 3);
        new Thread(() -> {
            try (ServerSocket ps = proxy; Socket c = ps.accept(); Socket s = new Socket("localhost", server.getPort())) {
                // No delay on the client side, so each small write goes out at once rather than
                // being merged by TCP.
                c.setTcpNoDelay(true);
                // Client-to-server traffic runs in 4096-byte chunks on its own thread while this
                // thread relays the replies.
                new Thread(() -> pipe(c, s, 4096)).start();
                // the server's replies reach the client 50 bytes at a time
                pipe(s, c, 50);
            } catch (Exception ex) {
                // a side hung up
            }
        }).start();
        assertEquals(0, sync("GREETINGS"));
        VVMStorage greetings = VVMStorageFactory.createStorage("GREETINGS");
        // Entry 1 must equal the Personal greeting in the mailbox, so the reply pieces have to be
        // joined into one whole attachment.
        assertArrayEquals(mb.readGreeting("Personal"), read(greetings, greetings.getEntries(0, 0)[1]));
    }

    private static void pipe(Socket from, Socket to, int chunk) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] b = new byte[chunk];
            // Copies until read reports end of stream, flushing each chunk and pausing 2 ms so the
            // pieces reach the peer separately.
            for (int n; (n = in.read(b)) > 0; Thread.sleep(2)) {
                out.write(b, 0, n);
                out.flush();
            }
        } catch (Exception ex) {
            // a side hung up
        }
    }

    private static byte[] read(VVMStorage storage, VVMEntry e) throws Exception {
        // Reads the whole attachment and closes the stream.
        try (InputStream is = storage.getEntryAttachment(e)) {
            return is.readAllBytes();
        }
    }

    private int sync(String storage) throws Exception {
        // run fails unless this sync is the next request to complete, and gives its completion
        // code.
        return run(() -> ui.startSync(storage, 0));
    }
}
