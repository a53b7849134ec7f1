/*
 * Tests the SMS side of the engine: provisioning and notification messages delivered through an
 * SmsGateway, and message deposit over SMTP, mostly driven through the UI-side wrapper `ui` from
 * EngineTestBase. setUp creates an empty mailbox folder for a second number, 5551002, and sets
 * this phone's number to 5551001. It then starts an ImapServer and an SmtpServer, starts a gateway
 * that is given both their ports, and points protocol 3 and the gateway port setting at them
 * before opening the wrapper. Tests wait for end codes by action id through result, and for inbox
 * growth that happens without a queued action through awaitEntries.
 */
package com.lanretec.vvm.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretec.stubs.server.AcisionServer;
import com.lanretec.stubs.server.ImapServer;
import com.lanretec.stubs.server.Mailbox;
import com.lanretec.stubs.server.MoviusServer;
import com.lanretec.stubs.server.SmsGateway;
import com.lanretec.stubs.server.SmtpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Provisioning and notification SMS and SMTP deposits, through the UI-side wrapper against the stand-in. */
public class SMSTest extends EngineTestBase {
    private ImapServer imap;
    private SmtpServer smtp;
    private SmsGateway gateway;

    @Before
    public void setUp() throws Exception {
        // Files.createDirectory fails if the folder already exists, so boxes must be fresh for
        // each test; the empty folder gives the deposit test its second recipient.
        Files.createDirectory(boxes.resolve("5551002"));
        System.setProperty("vvm.phone_number", "5551001");
        imap = new ImapServer(0);
        smtp = new SmtpServer(0);
        // The gateway is given the IMAP and SMTP ports, so it has to start after both servers.
        gateway = new SmsGateway(0, imap.getPort(), smtp.getPort());
        VVMSettings.set("VVM_SMS_GATEWAY_PORT", gateway.getPort());
        VVMSettings.set("VVM_PROTOCOL", 3);
        VVMSettings.set("PROTO_PORT", imap.getPort(), 3);
        VVMSettings.set("PROTO_SMTP_PORT", smtp.getPort(), 3);
        openWrapper();
    }

    @After
    public void tearDown() throws Exception {
        // Shutdown runs in the reverse order of startup.
        closeWrapper();
        gateway.close();
        smtp.close();
        imap.close();
    }

    @Test
    public void setupProvisionsTheAccountBySmsThenSyncsInboxAndGreetings() throws Exception {
        // Blanking host, user, password, port and state makes setup start from an unprovisioned
        // account, so the values checked below can only come from the provisioning SMS.
        for (String key : new String[] { "PROTO_HOST", "PROTO_USERNAME", "PROTO_PASSWORD" })
            VVMSettings.set(key, "", 3);
        VVMSettings.set("PROTO_PORT", 0, 3);
        VVMSettings.set("PROTO_STATE", 0, 3);
        // startSetup returns an action id, and result waits for that id's end code.
        int id = onUi(() -> ui.startSetup(1));
        assertEquals(0, result(id));
        assertEquals("localhost:" + imap.getPort(), VVMSettings.get("PROTO_HOST", "", 3) + ":" + VVMSettings.get("PROTO_PORT", 0, 3));
        // User name, password and state are joined with '/' so that one assertion checks all
        // three; provisioning leaves the state at 2.
        assertEquals("5551001/1234/2", VVMSettings.get("PROTO_USERNAME", "", 3) + "/" + VVMSettings.get("PROTO_PASSWORD", "", 3)
                + "/" + VVMSettings.get("PROTO_STATE", 0, 3));
        // the syncs the server's SMS asked for
        assertEquals(0, result(id + 1));
        assertEquals(0, result(id + 2));
        assertEquals(3, VVMStorageFactory.createStorage("INBOX").getEntries(0, 0).length);
        assertEquals(3, VVMStorageFactory.createStorage("GREETINGS").getEntries(0, 0).length);

        // Renaming the mailbox folder leaves the server with no mailbox for 5551001, so a second
        // setup ends with IPC_WRAPPER_ERROR_PROVISIONING.
        Files.move(boxes.resolve("5551001"), boxes.resolve("gone"));
        assertEquals(VVMIPCWrapper.IPC_WRAPPER_ERROR_PROVISIONING, result(onUi(() -> ui.startSetup(1))));
    }

    @Test
    public void depositReachesEveryRecipientWhoseInboxIsNotified() throws Exception {
        // A second gateway client, registered as 5551002 and listening on ALU_SMS_PORT, lets the
        // test read the SMS that the other recipient gets.
        try (Socket other = new Socket("localhost", gateway.getPort())) {
            other.getOutputStream().write(("HELLO 5551002\r\nLISTEN " + SmsGateway.ALU_SMS_PORT + "\r\n").getBytes());
            VVMStorage temp = VVMStorageFactory.createStorage("UI_TEMP_STORAGE");
            VVMEntry e = new VVMEntry();
            e.setValue("TO_RECIPIENTS", "5551001;5551002");
            int entryId = temp.addNewEntry(e);
            byte[] audio = "#!AMR\n deposited".getBytes();
            try (OutputStream os = temp.createEntryAttachment(e)) {
                os.write(audio);
            }
            // This is the inbox count before the deposit; this phone's notification later adds
            // exactly one entry to it.
            int inbox = VVMStorageFactory.createStorage("INBOX").getEntries().length;
            assertEquals(0, result(onUi(() -> ui.depositMessage("UI_TEMP_STORAGE", entryId))));
            // TO_RESULTS holds each recipient as number@host=reply code, joined with ';' in
            // TO_RECIPIENTS order, and 250 is the SMTP success reply.
            assertEquals("5551001@localhost=250;5551002@localhost=250", temp.getEntry(entryId).getValue("TO_RESULTS", ""));
            for (String user : new String[] { "5551001", "5551002" }) {
                List<Mailbox.Message> all = Mailbox.open(user).listMessages();
                // The deposit is taken as the newest message, the last one in listMessages order.
                Mailbox.Message m = all.get(all.size() - 1);
                assertEquals("5551001", m.from);
                assertArrayEquals(audio, Mailbox.open(user).readPart(m.uid, m.mediaPart()));
            }
            // readLine blocks until the gateway forwards the notification to 5551002's socket.
            String sms = new BufferedReader(new InputStreamReader(other.getInputStream())).readLine();
            assertTrue(sms, sms.startsWith("SMS " + SmsGateway.SERVER_NUMBER + " " + SmsGateway.ALU_SMS_PORT + " "));
            // this phone's notification has the engine fetch the deposit into the inbox
            awaitEntries(inbox + 1);

            // With TO_RECIPIENTS emptied, depositing the same entry again has no recipient, and
            // the wrapper reports IPC_WRAPPER_ERROR_ENGINE.
            e.setValue("TO_RECIPIENTS", "");
            temp.updateEntry(e);
            assertEquals(VVMIPCWrapper.IPC_WRAPPER_ERROR_ENGINE, result(onUi(() -> ui.depositMessage("UI_TEMP_STORAGE", entryId))));
        }
    }

    @Test
    public void notificationSmsMakesEachProtocolSyncTheInbox() throws Exception {
        // Both extra servers run at once so each protocol in the loop has a server: 1 through
        // startAcision, 8 through PROTO_HOST, and 3 through the IMAP settings from setUp.
        AcisionServer acision = startAcision();
        MoviusServer movius = new MoviusServer(0);
        VVMSettings.set("PROTO_HOST", "http://localhost:" + movius.getPort() + "/", 8);
        try {
            for (int protocol : new int[] { 1, 3, 8 }) {
                VVMSettings.set("VVM_PROTOCOL", protocol);
                // A sync first brings the inbox up to date under the current protocol, so the
                // count taken next is the base that the notification adds one to.
                assertEquals(0, result(onUi(() -> ui.startSync("INBOX", 0))));
                int before = VVMStorageFactory.createStorage("INBOX").getEntries().length;
                // No action is queued after the message is added, so the inbox can only grow by
                // one through a notification SMS that starts a sync.
                mb.addMessage("voice", "5550123", System.currentTimeMillis(), 1, Map.of("voice.amr", "#!AMR\n".getBytes()));
                awaitEntries(before + 1);
            }
        } finally {
            acision.close();
            movius.close();
        }
    }

    @Test
    public void aluSmsRules() throws Exception {
        // State 2 is the value setup leaves after provisioning, as checked in the first test, so
        // the adapter starts from a provisioned account.
        VVMSettings.set("PROTO_STATE", 2, 3);
        String server = "localhost:" + imap.getPort() + "?m=5551001";
        // The lambda returns 0 only to give onUi a result.
        onUi(() -> {
            // The adapter is built directly with protocol 3 and init, without going through the
            // engine, and is fed raw SMS bodies; each onIncomingMessage call returns the number of
            // SMSActions it put in asked.
            ALUAdapter a = new ALUAdapter();
            a.protocol = 3;
            a.init();
            // S=I with a new password: stored, the inbox synced
            Vector<VVMAdapter.SMSAction> asked = new Vector<VVMAdapter.SMSAction>();
            // The password is sent encoded with SmsGateway.aluPassword for this number, and the
            // adapter stores the plain 4321.
            assertEquals(1, a.onIncomingMessage((server + "&S=I&P=" + SmsGateway.aluPassword("4321", "5551001")).getBytes(), asked));
            assertEquals("4321", VVMSettings.get("PROTO_PASSWORD", "", 3));
            assertEquals("0 INBOX", asked.get(0).type + " " + asked.get(0).storage);
            // a new SMTP endpoint: a settings change first, then the sync
            asked.clear();
            // The quoted AD value carries d=host:port, which becomes PROTO_SMTP_HOST and
            // PROTO_SMTP_PORT.
            assertEquals(2, a.onIncomingMessage(("GET?AD=\"" + server + "&d=smtp.example:2525\"").getBytes(), asked));
            assertEquals("smtp.example:2525", VVMSettings.get("PROTO_SMTP_HOST", "", 3) + ":" + VVMSettings.get("PROTO_SMTP_PORT", 0, 3));
            // Type 1 comes before type 0, so the settings change is queued ahead of the sync.
            assertEquals("1 0", asked.get(0).type + " " + asked.get(1).type);
            // S=U: the mailbox is unknown, the account no longer provisioned
            asked.clear();
            assertEquals(0, a.onIncomingMessage((server + "&S=U").getBytes(), asked));
            assertEquals(0, asked.size());
            assertEquals(0, a.getState());
            return 0;
        });
    }

    /**
     * Polls up to 300 times, 100 ms apart, for about 30 s, then asserts the count, so a late
     * notification fails with the actual count shown.
     */
    private static void awaitEntries(int n) throws InterruptedException {
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        for (int i = 0; i < 300 && inbox.getEntries().length != n; i++)
            Thread.sleep(100);
        assertEquals(n, inbox.getEntries().length);
    }
}
