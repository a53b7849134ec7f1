/*
 * Checks how GreetingsView prunes, activates and schedules greetings while sync is off, so storage
 * holds only the entries each test adds. Every test builds entries with greeting(), then opens the
 * view through open(), which runs onActivate on the event thread. Pruning and flag changes happen
 * there or in menu actions, and flags() reads the stored result back by id. The scheduling tests
 * first move the data folder with scheduling(). They then answer the view's dialogs with press,
 * recordAndKeep and answer, in the order the view raises them.
 */
package com.lanretec.vvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.ui.ControlList;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import java.io.File;
import java.nio.file.Files;
import javax.swing.SwingUtilities;
import org.junit.Before;
import org.junit.Test;

/** The rules of the greetings list, on the view without a server (VVM_GREETING_NO_SYNC). */
public class GreetingsViewTest extends AppTestBase {
    /**
     * scheduling() replaces this once the data folder moves, so greeting() and flags() then use
     * the storage created after the move.
     */
    private VVMStorage greetings;

    @Before
    public void setUp() {
        VVMSettings.set("VVM_GREETING_NO_SYNC", 1);
        greetings = VVMStorageFactory.createStorage("GREETINGS");
    }

    /**
     * Adds an entry of type 3 with the given greeting type, date and flags. Its attachment stream
     * is closed without writing, so the greeting has an audio part of zero bytes written here.
     */
    private VVMEntry greeting(int type, long date, int flags) throws Exception {
        VVMEntry e = new VVMEntry();
        e.setEntryType(3);
        e.setValue("GREETING_TYPE", type);
        e.setValue("DATE", date);
        e.setFlags(flags);
        greetings.addNewEntry(e);
        greetings.createEntryAttachment(e).close();
        return e;
    }

    private GreetingsView open() throws Exception {
        GreetingsView view = new GreetingsView();
        SwingUtilities.invokeAndWait(() -> {
            new VVMApp();
            view.onActivate(new VVMApp.GreetingsViewParams());
        });
        return view;
    }

    /**
     * Reads the stored copy again by id, because the view may have changed or removed it. -1 means
     * no entry with that id is left.
     */
    private int flags(VVMEntry e) {
        for (VVMEntry stored : greetings.getEntries()) {
            if (stored.getId() == e.getId()) {
                return stored.getFlags();
            }
        }
        return -1;
    }

    @Test
    public void singleTypeKeepsOnlyItsNewestGreeting() throws Exception {
        // The dates go in out of order (300, 500, 400), so keeping the first one added (300) or
        // the last (400) would fail the test. Only 500 may remain.
        greeting(1, 300, 0);
        VVMEntry newest = greeting(1, 500, 0);
        greeting(1, 400, 0);
        open();
        VVMEntry[] left = greetings.getEntries();
        assertEquals(1, left.length);
        assertEquals(newest.getId(), left[0].getId());
    }

    @Test
    public void activatingAConditionalGreetingLeavesOthersActive() throws Exception {
        VVMSettings.set("PROTO_GREETING_TYPES", "1,5", 1);
        // Normal starts with the active bit 2 set and Busy without it. Activating Busy must set
        // Busy's bit and leave Normal's set, not clear it.
        VVMEntry normal = greeting(1, 100, 2);
        VVMEntry busy = greeting(5, 100, 0);
        GreetingsView view = open();
        SwingUtilities.invokeAndWait(() -> {
            ControlList list = (ControlList) view.getControl();
            list.setSelectedItem(busy);
            view.onMenu(0, list.getCurrentContext()); // Activate
        });
        assertEquals(2, flags(busy) & 2);
        assertEquals(2, flags(normal) & 2);
    }

    /** A new data folder with scheduling on: Normal (1) is the business greeting, Temporary (4) the after-hours one. */
    private void scheduling() throws Exception {
        File data = tmp.newFolder();
        // The file repeats VVM_GREETING_NO_SYNC and turns scheduling on for types 1 and 4. It is
        // written before the vvm.data property points the app at this folder.
        Files.writeString(data.toPath().resolve("settings.properties"), "VVM_GREETING_NO_SYNC=1\n"
                + "VVM_GREETING_SCHEDULING_ENABLED=1\nVVM_GREETING_SCHEDULING_TYPES=1,4\n");
        System.setProperty("vvm.data", data.getPath());
        greetings = VVMStorageFactory.createStorage("GREETINGS");
    }

    /** Picks menu item id on the first row of this greeting type. */
    private static void menu(GreetingsView view, int type, int id) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            ControlList list = (ControlList) view.getControl();
            // Walking from the last row to the first means each match overrides the one before, so
            // the first matching row ends up selected.
            for (int i = list.getCount() - 1; i >= 0; i--) {
                if (((VVMEntry) list.getItemAt(i)).getValue("GREETING_TYPE", 0) == type) {
                    list.setSelectedItem(list.getItemAt(i));
                }
            }
            view.onMenu(id, list.getCurrentContext());
        });
    }

    @Test
    public void schedulingTypesThatAreNotAPairLeaveSchedulingOff() throws Exception {
        // A single type, 8, is not a pair, so scheduling stays off and the list must still show
        // rows.
        VVMSettings.set("VVM_GREETING_SCHEDULING_ENABLED", 1);
        VVMSettings.set("VVM_GREETING_SCHEDULING_TYPES", 8);
        assertTrue(((ControlList) open().getControl()).getCount() > 0);
    }

    @Test
    public void schedulingStartsOnlyWhenChosenAndOutlastsAnActiveConditionalGreeting() throws Exception {
        scheduling();
        VVMEntry business = greeting(1, 100, 0);
        greeting(4, 100, 0);
        greeting(5, 100, 2); // Busy
        // Activating the business greeting asks whether it should be permanent or scheduled.
        // Cancelling that choice must leave VVM_GREETING_SCHEDULING_STARTED at 0.
        menu(open(), 1, 0); // Activate
        press("TXT_CBACANCEL"); // in the choice of permanent or scheduled
        assertEquals(0, VVMSettings.get("VVM_GREETING_SCHEDULING_STARTED", 0));
        // scheduled earlier: drawing the rows while Busy is active too keeps it so
        business.setFlags(2);
        greetings.updateEntry(business);
        // The business greeting is marked active and scheduling started, as if set up in an
        // earlier run. getPreferredSize forces the rows to be laid out, and the started setting
        // must still read 1 afterwards.
        VVMSettings.set("VVM_GREETING_SCHEDULING_STARTED", 1);
        GreetingsView view = open();
        SwingUtilities.invokeAndWait(() -> view.getControl().getComponent().getPreferredSize());
        assertEquals(1, VVMSettings.get("VVM_GREETING_SCHEDULING_STARTED", 0));
    }

    @Test
    public void aGreetingRecordedAfterTheSchedulingFlowIsActivatedItself() throws Exception {
        scheduling();
        // Only a voice signature exists, so the business greeting has no recording yet when it is
        // activated.
        greeting(2, 100, 0); // a voice signature
        GreetingsView view = open();
        menu(view, 1, 0); // Activate the business greeting, not recorded yet
        press("TXT_CMDNO"); // no scheduling
        menu(view, 2, 2); // Record the voice signature again
        recordAndKeep();
        press("TXT_CMDYES"); // activate it
        menu(view, 1, 0);
        press("TXT_CMDYES"); // schedule
        press("TXT_CMDYES"); // record the business greeting
        recordAndKeep();
        press("TXT_CMDYES"); // and the after-hours one
        recordAndKeep();
        answer(null); // permanent: the business greeting is active
        menu(view, 2, 2);
        recordAndKeep();
        press("TXT_CMDYES");
        // After the last recording of the voice signature, only type 2 may carry the active bit 2.
        // Every other type must read 0, including the business greeting that was active after the
        // scheduling flow.
        for (VVMEntry e : greetings.getEntries()) {
            assertEquals(e.getValue("GREETING_TYPE", 0) == 2 ? 2 : 0, e.getFlags() & 2);
        }
    }
}
