/*
 * Plays a 10 second AMR message in MessageView and checks that moving the progress bar seeks the
 * player. The test writes the audio itself and opens the view on the event thread. It starts
 * playback, pauses, sets the bar to 65 of 100 and fires the progress action. It then resumes and
 * checks that the bar has not fallen back below 65.
 */
package com.lanretec.vvm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.ui.ControlLayout;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutProgressItem;
import com.lanretec.framework.ui.layout.LayoutTextItem;
import com.lanretec.vvm.engine.VVMEntry;
import com.lanretec.vvm.engine.VVMStorage;
import com.lanretec.vvm.engine.VVMStorageFactory;

import javax.swing.SwingUtilities;
import org.junit.Test;

public class MessageViewTest extends AppTestBase {
    @Test
    public void progressSeeksInTenthsOfASecond() throws Exception {
        VVMStorage inbox = VVMStorageFactory.createStorage("INBOX");
        VVMEntry entry = new VVMEntry();
        entry.setFlags(1); // already read: playing syncs nothing
        entry.setValue("DURATION", 10);
        inbox.addNewEntry(entry);
        try (StorageOutputStream out = inbox.createEntryAttachment(entry)) {
            // The AMR header is followed by 500 frames of 13 bytes each. At 20 ms per frame, 500 ×
            // 20 ms = 10 s, which matches the DURATION of 10 set above.
            out.write("#!AMR\n".getBytes("US-ASCII"));
            for (int i = 0; i < 500; i++) { // 10 s of 20 ms frames
                out.write(new byte[] {0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            }
        }
        MessageView view = new MessageView();
        LayoutContainerItem[] c = new LayoutContainerItem[1];
        SwingUtilities.invokeAndWait(() -> {
            VVMApp app = new VVMApp();
            app.addView(view);
            app.showView(8, new VVMApp.MessageViewParams(entry));
            view.onAction("play", 2);
        });
        // A fixed sleep is the only wait here, so the test relies on the player being ready within
        // 200 ms.
        Thread.sleep(200); // the player is ready
        SwingUtilities.invokeAndWait(() -> {
            view.onAction("play", 2); // pause: the position holds still while it is read
            c[0] = ((ControlLayout) view.getControl()).getContainer();
            ((LayoutProgressItem) c[0].findItem("progress")).setProgress(65, 100);
            // 65 of 100 on a 10 s message is 6.5 s. The from label reads 0:06, so the label drops
            // the fraction, while the bar keeps 65.
            view.onAction("progress", 3);
            assertEquals(65, ((LayoutProgressItem) c[0].findItem("progress")).getProgressValue());
            assertEquals("0:06", ((LayoutTextItem) c[0].findItem("from")).getText());
            view.onAction("play", 2); // resume from the player's position
        });
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> {
            c[0] = ((ControlLayout) view.getControl()).getContainer();
            int value = ((LayoutProgressItem) c[0].findItem("progress")).getProgressValue();
            assertTrue("at " + value, value >= 65); // from the start it would be at about 0:00
            // Deactivating the view ends the test the way leaving the view would.
            view.onDeactivate();
        });
    }
}
