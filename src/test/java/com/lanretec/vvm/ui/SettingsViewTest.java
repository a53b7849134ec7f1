/*
 * Runs the app against a local mailbox server and exercises Settings, help, about and the trial
 * through the same views and dialogs a user goes through. setUp opens the mailbox and starts the
 * server on a free port. start() launches the app and waits for the first sync. change() selects a
 * Settings row, picks menu 100 and answers each dialog in turn. tearDown closes the session and
 * disposes every window on the event thread before it stops the server, so dialogs left open by
 * one test do not reach the next.
 */
package com.lanretec.vvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.ui.ControlList;
import com.lanretec.stubs.server.AcisionServer;
import com.lanretec.stubs.server.ImapServer;
import com.lanretec.stubs.server.Mailbox;
import com.lanretec.stubs.server.MoviusServer;
import com.lanretec.stubs.server.SmsGateway;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Settings, help, about and the trial, from the app's views and dialogs. */
public class SettingsViewTest extends AppTestBase {
    /**
     * Whole days since the epoch, the unit in which VVM_FIRST_START_DAY is written. Integer
     * division truncates, so 1.5 days of milliseconds gives 1.
     */
    private static final int TODAY = (int) (System.currentTimeMillis() / (24L * 3600 * 1000));
    private int port;
    private AcisionServer server;
    private Mailbox mb;
    private VVMApp app;
    /**
     * Set by the overriding exitProcess, so the test can see that the app asked to end while the
     * test keeps running.
     */
    private boolean exited;

    @Before
    public void setUp() throws Exception {
        mb = Mailbox.open("5551001");
        port = freePort();
        server = startAcision(port);
    }

    @After
    public void tearDown() throws Exception {
        onEdt(() -> {
            app.ipc.closeSession();
            for (Window w : Window.getWindows())
                w.dispose();
            return null;
        });
        server.close();
    }

    @Test
    public void protocolSwitchSyncsInboxAndGreetingsFromThatProtocol() throws Exception {
        MoviusServer movius = new MoviusServer(0);
        // The third argument names the protocol the setting belongs to; here protocol 8's host
        // becomes the local server's address.
        VVMSettings.set("PROTO_HOST", "http://localhost:" + movius.getPort() + "/", 8);
        VVMStorage inbox = start();
        VVMStorage greetings = VVMStorageFactory.createStorage("GREETINGS");
        openGreetings();
        waitFor(() -> greetings.getEntries().length == 2); // Acision's Normal and Voice signature
        // Row 0 is the protocol. Answering with the new name makes the app sync the inbox from
        // that protocol.
        change(0, "MOVIUS");
        // Movius lists the voice messages 1, 2 and 6 by their audio part
        waitFor(() -> inbox.getEntries().length == 3 && inbox.getEntries()[0].getRefId().endsWith("/voice.amr"));
        // Greetings drops Acision's and syncs Movius' one active greeting
        openGreetings();
        // isEngineBusy is checked as well, so the count of 1 is read after the greetings sync has
        // finished, not partway through it.
        waitFor(() -> greetings.getEntries().length == 1 && !app.isEngineBusy());
        movius.close();
    }

    private void openGreetings() throws Exception {
        onEdt(() -> {
            app.setView(3, new VVMApp.GreetingsViewParams());
            return null;
        });
    }

    @Test
    public void wrongPortEndsSyncWithErrorRightPortBringsItBack() throws Exception {
        VVMStorage inbox = start();
        // Removing message 6 on the server makes the failed sync visible: the inbox keeps one
        // entry more than the mailbox until a sync succeeds.
        mb.remove("6");
        // Row 4 is the port. A newly picked free port has nothing listening on it, so the sync
        // ends with the error dialog.
        change(4, String.valueOf(freePort()));
        assertTrue(answer(null).startsWith("Can't synchronize"));
        assertEquals(mb.listMessages().size() + 1, inbox.getEntries().length);
        change(4, String.valueOf(port));
        waitFor(() -> inbox.getEntries().length == mb.listMessages().size());
    }

    @Test
    public void passwordChangeReachesServerAndWrongOldIsRefused() throws Exception {
        start();
        // Row 5 asks for the old, new and confirmed password. With the wrong old password, 9999,
        // the server keeps 1234.
        change(5, "9999", "4321", "4321");
        assertEquals("Password change failed. Please try later.", answer(null));
        assertEquals("1234", mb.getPassword());
        change(5, "1234", "4321", "4321");
        assertEquals("TUI password was successfully changed!", answer(null));
        assertEquals("4321", mb.getPassword());
    }

    @Test
    public void helpShowsInboxHelpAndGoesBack() throws Exception {
        start();
        // Menu 16 from the inbox (view 2) opens view 10, titled Inbox. Menu 1 there must return to
        // view 2.
        assertEquals(2, (int) onEdt(() -> {
            app.jumpSetView(2, Boolean.FALSE);
            app.getCurrentView().onMenu(16, null);
            assertEquals(10, app.getCurrentView().getId());
            assertEquals("Inbox", app.getCurrentView().getControl().getTitle());
            app.getCurrentView().onMenu(1, null);
            return app.getCurrentView().getId();
        }));
    }

    @Test
    public void aboutShowsVersionAndWholeTrialWithMarksDrawn() throws Exception {
        start();
        onEdt(() -> {
            app.showAbout();
            return null;
        });
        String text = answer(null);
        assertTrue(text, text.contains("Ver 3.45.38\nThis product is NOT REGISTERED.\nTrial period expires in 30 days."));
        assertTrue(text, text.endsWith("\n<html><u>www.vendor.example</u></html>"));
    }

    @Test
    public void trialCountsFromTheFirstStartRecordedAndEndsTheAppWithoutIt() throws Exception {
        start(); // the first start, on a fresh data folder, records the day
        File kept = new File(VVMSettings.getDataFolder(), "settings.properties");
        assertTrue(Files.readString(kept.toPath()).contains("VVM_FIRST_START_DAY=" + TODAY));
        // On the recorded first day all 30 days are left. Moving the first day back 10 gives 20,
        // and back 30 gives 0.
        assertEquals(30, (int) onEdt(() -> app.ipc.getLicenseDaysLeft()));
        VVMSettings.set("VVM_FIRST_START_DAY", TODAY - 10);
        assertEquals(20, (int) onEdt(() -> app.ipc.getLicenseDaysLeft()));
        VVMSettings.set("VVM_FIRST_START_DAY", TODAY - 30);
        assertEquals(0, (int) onEdt(() -> app.ipc.getLicenseDaysLeft()));
        onEdt(() -> {
            app.ipc.closeSession();
            return null;
        });
        // a kept data folder whose record is unreadable has no trial left, and keeps the record
        File folder = tmp.newFolder("kept");
        kept = new File(folder, "settings.properties");
        Files.writeString(kept.toPath(), "VVM_FIRST_START_DAY=abc\n");
        System.setProperty("vvm.data", folder.getPath());
        onEdt(() -> {
            // exitProcess is overridden, so the expired trial's exit is only recorded in exited.
            app = new VVMApp() {
                public void exitProcess() {
                    exited = true;
                }
            };
            app.start();
            // No view is shown, because the app stops at the expiry dialog.
            assertNull(app.getCurrentView());
            return null;
        });
        assertEquals("Trial Period Expired", answer(null));
        assertTrue(exited);
        // The file still holds only the unreadable value, so starting did not write a new first
        // day over it.
        assertEquals("VVM_FIRST_START_DAY=abc\n", Files.readString(kept.toPath()));
    }

    @Test
    public void freshAluDataFolderSetsItselfUpOnFirstStart() throws Exception {
        ImapServer imap = new ImapServer(0);
        SmsGateway gateway = new SmsGateway(0, imap.getPort(), freePort());
        System.setProperty("vvm.phone_number", "5551001");
        VVMSettings.set("VVM_SMS_GATEWAY_PORT", gateway.getPort());
        // Protocol 3 starts with state 0 and an empty host, port, user name and password. The
        // account must therefore come from the provisioning SMS through the gateway.
        VVMSettings.set("VVM_PROTOCOL", 3);
        VVMSettings.set("PROTO_STATE", 0, 3);
        for (String key : new String[] { "PROTO_HOST", "PROTO_PORT", "PROTO_USERNAME", "PROTO_PASSWORD" })
            VVMSettings.set(key, "", 3);
        app = startApp();
        // the provisioning SMS brings the account; then the inbox shows its voice messages
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        waitFor(() -> inbox.getEntries().length == 3 && app.getCurrentView().getId() == 2);
        // After provisioning, protocol 3 holds the phone number as its user name and state 2.
        assertEquals("5551001 2", VVMSettings.get("PROTO_USERNAME", "", 3) + " " + VVMSettings.get("PROTO_STATE", 0, 3));
        gateway.close();
        imap.close();
        System.clearProperty("vvm.phone_number");
    }

    /** Starts the app on a fresh data folder; returns the inbox once the first sync filled it. */
    private VVMStorage start() throws Exception {
        app = startApp();
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        // Waits until the inbox has as many entries as the mailbox and the engine is idle, so each
        // test acts after the first sync rather than during it.
        waitFor(() -> inbox.getEntries().length == mb.listMessages().size() && !app.isEngineBusy());
        return inbox;
    }

    /** In Settings, Change on the row, answering its dialogs with values. */
    private void change(int row, String... values) throws Exception {
        onEdt(() -> {
            app.setView(4, null);
            ControlList list = (ControlList) app.getCurrentView().getControl();
            list.setSelectedItem(row);
            // Menu 100 is Change. It acts on the context of the row selected just before it.
            app.getCurrentView().onMenu(100, list.getCurrentContext());
            return null;
        });
        for (String v : values)
            answer(v);
    }
}
