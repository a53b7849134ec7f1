/*
 * Drives the Swing UI manager end to end. A ListView registered with TheApp builds a ControlList
 * from the parameters given to setView; the test opens the options menu with key calls, clicks an
 * entry and checks which id and context reach onMenu. A second test shows a query dialog and an
 * input dialog, finds each among the open windows by title, and clicks its buttons through the
 * component tree. It then checks what the listener and the InputItemWrapper receive. Work on Swing
 * objects runs inside invokeAndWait, while waiting for a dialog to show runs on the test thread.
 */
package com.lanretec.framework.ui.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanretec.app.TheApp;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.InputItemWrapper;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.ViewBase;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicInteger;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class SwingUIManagerTest
{
    /** A list view whose menu is stored in another order than its ids. */
    static class ListView extends ViewBase implements ControlList.ListListener
    {
        ControlList list;
        /**
         * The second constructor value is what onMenu receives: clicking Delete yields 2, the
         * default action 0 (Open) and Back 3, as the assertions show.
         */
        final MenuItemWrapper[] menu = {
            new MenuItemWrapper(0x1001, 2, "Delete", null),
            new MenuItemWrapper(0x1004, 0, "Open", null),
            new MenuItemWrapper(1, 1, "Sort", null),
            new MenuItemWrapper(2, 3, "Back", null) };
        int chosen = -1;
        Object context;

        public ControlBase getControl() { return list; }
        public int getId() { return 2; }
        public void onActivate(Object params)
        {
            // Created on activation, so list stays null until setView has activated this view.
            list = getUIManager().createControlList("Inbox", this, new com.lanretec.framework.ui.ControlListTest.Recognizer());
            list.setItems((Object[])params);
        }
        public void onDeactivate() { }
        public MenuItemWrapper[] getMenu(Object context)
        {
            // Builds on the same four objects each time, passing resetMenu whether a list entry is
            // the context, then dims one of them.
            resetMenu(menu, false, context != null);
            setMenuDimmed(menu, 1, true);
            return menu;
        }
        public void onMenuOpened() { }
        public void onMenuClosed() { }
        public void onMenu(int id, Object context) { chosen = id; this.context = context; }
        public boolean onKey(int keyEvent, int keyCode) { return false; }
        public boolean onTouch(int touchEvent, int x, int y) { return false; }
        public void onListEntrySelected(ControlList.ListEntry entry) { }
    }

    /**
     * Depth-first search of the component tree in child order; the first match wins. When text is
     * given the match is cast to AbstractButton, so text only suits button types.
     */
    static <T> T find(Container c, Class<T> type, String text)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText()))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container)child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The showing dialog with this title; other tests may leave the phone's dialogs open. */
    static JDialog openDialog(String title) throws Exception
    {
        // Polls every 50 ms for up to 100 rounds, about five seconds, before failing.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle())) {
                    return (JDialog)w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    @Test
    public void optionsMenuRunsTheChosenItemForTheSelectedEntry() throws Exception
    {
        ListView view = new ListView();
        SwingUIManager ui = (SwingUIManager)FactoryUIManager.getUIManager();
        SwingUtilities.invokeAndWait(() -> {
            TheApp app = new TheApp();
            app.addView(view);
            // View id 2 matches getId, and the array becomes the list items in onActivate.
            app.setView(2, new Object[] { new int[] { 2, 7 }, new int[] { 1, 4 } });
            assertEquals("H1 4 H2 7", com.lanretec.framework.ui.ControlListTest.rows(view.list));
            view.list.setSelectedItem(new int[] { 0, 7 });
            // After these three key calls with code -1, ui.menu holds the popup built from
            // getMenu: three entries from the four items, the third of them disabled.
            ui.key(0, -1);
            ui.key(1, -1);
            ui.key(2, -1);
            assertEquals(3, ui.menu.getComponentCount());
            JMenuItem delete = (JMenuItem)ui.menu.getComponent(0);
            assertTrue(delete.isEnabled());
            assertFalse(((JMenuItem)ui.menu.getComponent(2)).isEnabled());
            delete.doClick();
            // Hides the popup before the following key calls.
            ui.menu.setVisible(false);
            assertEquals(2, view.chosen);
            assertEquals(7, ((int[])((ControlList.ListEntry)view.context).getItem())[1]);
            // ok on the selected row runs the enabled default item, Back runs the flag 2 item
            ui.key(2, -5);
            assertEquals(0, view.chosen);
            ui.key(2, -2);
            assertEquals(3, view.chosen);
        });
    }

    @Test
    public void dialogsHandBackTheButtonAndTheChosenValue() throws Exception
    {
        AtomicInteger result = new AtomicInteger(-1);
        // Records the button index and reports the dialog as handled by returning true.
        DialogBase.DialogListener listener = (r, userData) -> { result.set(r); return true; };
        SwingUtilities.invokeAndWait(() -> FactoryUIManager.getUIManager()
                .createQueryDialog("Delete", "Delete message?", "Yes", "No").show(listener));
        JDialog query = openDialog("Delete");
        SwingUtilities.invokeAndWait(() -> find(query, AbstractButton.class, "No").doClick());
        // No is the second button, so the listener receives 1.
        assertEquals(1, result.get());

        InputItemWrapper.Choice[] choices = { new InputItemWrapper.Choice("Date", 0), new InputItemWrapper.Choice("Name", 5) };
        // The initial 0 shows as selected index 0, Date; choosing index 1 and OK stores Name's
        // value 5 into input.value and reports button 0.
        InputItemWrapper input = new InputItemWrapper(8, "Sort by", choices, 0);
        SwingUtilities.invokeAndWait(() -> FactoryUIManager.getUIManager()
                .createInputDialog("Sort", input, "OK", "Cancel").show(listener));
        JDialog dialog = openDialog("Sort");
        SwingUtilities.invokeAndWait(() -> {
            JList<?> list = find(dialog, JList.class, null);
            assertEquals(0, list.getSelectedIndex());
            list.setSelectedIndex(1);
            find(dialog, AbstractButton.class, "OK").doClick();
        });
        assertEquals(0, result.get());
        assertEquals(5, input.value);
    }
}
