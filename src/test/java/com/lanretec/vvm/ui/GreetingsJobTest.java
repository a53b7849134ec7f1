/*
 * Checks that a greeting recorded in the Greetings view ends up as the server's active greeting.
 * The test runs the whole app: it starts a server on a free port, opens Greetings from the main
 * view, waits for the first greetings sync, selects the row of greeting type 4, records and keeps
 * a new greeting, activates it and leaves with Done. The mailbox is read only after waitFor sees
 * view id 1 again, so the assertions run after the view has been left.
 */
package com.lanretec.vvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.lanretec.framework.ui.ControlList;
import com.lanretec.stubs.server.AcisionServer;
import com.lanretec.stubs.server.Mailbox;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMStorageFactory;

import javax.swing.SwingUtilities;
import org.junit.Test;

/** A greeting recorded in the greetings view of the running app reaches the stand-in server. */
public class GreetingsJobTest extends AppTestBase {
    @Test
    public void recordedGreetingIsKeptActivatedAndSynced() throws Exception {
        AcisionServer server = startAcision(freePort());
        VVMApp app = new VVMApp();
        try {
            // app.start and the menu call run on the Swing event thread, which the views expect.
            // invokeAndWait also blocks the test until the Greetings view is current.
            SwingUtilities.invokeAndWait(() -> {
                app.start();
                app.getCurrentView().onMenu(2, null); // main view: Greetings
            });
            // Normal and Voice signature come from the server
            waitFor(() -> VVMStorageFactory.createStorage("GREETINGS").getEntries().length == 2);
            GreetingsView view = (GreetingsView) app.getCurrentView();
            SwingUtilities.invokeAndWait(() -> {
                ControlList list = (ControlList) view.getControl();
                for (int i = 0; i < list.getCount(); i++) {
                    // The mailbox later reports this type, 4, as ExtendedAbsence. If no row
                    // matches, the list keeps whatever selection it already had.
                    if (((VVMEntry) list.getItemAt(i)).getValue("GREETING_TYPE", 0) == 4) {
                        list.setSelectedItem(list.getItemAt(i));
                    }
                }
                view.onMenu(2, list.getCurrentContext()); // Record the temporary greeting
            });
            recordAndKeep();
            press("TXT_CMDYES"); // activate
            SwingUtilities.invokeAndWait(() -> view.onMenu(8, null)); // Done
            waitFor(() -> app.getCurrentView().getId() == 1);
            Mailbox mailbox = Mailbox.open("5551001");
            assertEquals("ExtendedAbsence", mailbox.getActiveGreeting());
            assertNotNull(mailbox.readGreeting("ExtendedAbsence"));
        } finally {
            // Closing the session and the server in finally runs even when an assertion fails, so
            // neither is left open for the next test.
            app.ipc.closeSession();
            server.close();
        }
    }
}
