package com.lanretec.vvm.ui;

import static org.junit.Assert.assertEquals;

import com.lanretec.framework.ui.ControlList;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMSettings;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import javax.swing.SwingUtilities;
import org.junit.Before;
import org.junit.Test;

/** The rules of the greetings list, on the view without a server (VVM_GREETING_NO_SYNC). */
public class GreetingsViewTest extends AppTestBase {
    private VVMStorage greetings;

    @Before
    public void setUp() {
        VVMSettings.set("VVM_GREETING_NO_SYNC", 1);
        greetings = VVMStorageFactory.createStorage("GREETINGS");
    }

    private VVMEntry greeting(int type, long date, int flags) throws Exception {
        VVMEntry e = new VVMEntry();
        e.setEntryType(3);
        e.setValue("GREETING_TYPE", type);
        e.setValue("DATE", date);
        e.setFlags(flags);
        greetings.addNewEntry(e);
        greetings.createEntryAttahment(e).close();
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
}
