/*
 * Exercises ControlList with int pairs of group and id through the Recognizer below, which sorts
 * them, puts a header before each group and matches items by id alone. Each test runs inside
 * invokeAndWait so the Swing list is built and read on the event thread. rows() reads the
 * resulting rows straight from the JList model, so header rows are checked along with the items.
 */
package com.lanretec.framework.ui;

import static org.junit.Assert.assertEquals;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ControlListTest
{
    /** Items are int[] { group, id }: sorted by group then id, grouped by group, same item by id. */
    public static class Recognizer implements ControlList.ItemRecognizer
    {
        /**
         * Orders by group, then by id; for [2,5] and [2,4] the groups tie and 5-4 is positive, so
         * 4 comes first.
         */
        public int compare(Object a, Object b)
        {
            int[] x = (int[])a, y = (int[])b;
            return x[0] != y[0] ? x[0] - y[0] : x[1] - y[1];
        }
        public boolean needsHeaders() { return true; }
        public boolean needsSort() { return true; }
        public boolean sameHeader(Object a, Object b) { return ((int[])a)[0] == ((int[])b)[0]; }
        /**
         * Only the id counts, so [0,4] matches the listed [2,4]; setSelectedItem, removeItem and
         * updateItem in the tests rely on this.
         */
        public boolean sameItems(Object a, Object b) { return ((int[])a)[1] == ((int[])b)[1]; }
        public String getHeaderIcon(Object item, int iconId, boolean collapsed) { return null; }
        public String getHeaderText(Object item, int textId, boolean collapsed) { return textId == 0 ? "group " + ((int[])item)[0] : null; }
        public String getItemIcon(Object item, int iconId) { return iconId == 0 ? "icon" : null; }
        public String getItemText(Object item, int textId) { return textId == 0 ? "item " + ((int[])item)[1] : null; }
    }

    static ControlList newList()
    {
        return new ControlList("t", entry -> { }, new Recognizer());
    }

    /** Rows as "H<group>" for headers and "<id>" for items. */
    public static String rows(ControlList list)
    {
        // Reaches the JList through the control's component, which this helper expects to be a
        // JScrollPane wrapping it; items of a collapsed group are absent from the model, as the
        // later asserts show.
        ListModel<?> m = ((JList<?>)((JScrollPane)list.getComponent()).getViewport().getView()).getModel();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < m.getSize(); i++) {
            ControlList.ListEntry e = (ControlList.ListEntry)m.getElementAt(i);
            int[] item = (int[])e.getItem();
            // Type 2 marks a header row, the same type the test passes to setHeaderCollapsed.
            s.append(e.getType() == 2 ? "H" + item[0] : "" + item[1]).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void sortsItemsAndGroupsThemUnderHeaders() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            ControlList list = newList();
            list.setItems(new Object[] { new int[] { 2, 5 }, new int[] { 1, 3 }, new int[] { 2, 4 }, new int[] { 1, 1 } });
            assertEquals("H1 1 3 H2 4 5", rows(list));
            // getItemAt counts items only: index 1 is [1,3], while row 1 would be item 1.
            assertEquals(3, ((int[])list.getItemAt(1))[1]);

            // Group 0 has no items yet, so the id 4 alone selects [2,4], whose entry then becomes
            // the current context.
            list.setSelectedItem(new int[] { 0, 4 });
            ControlList.ListEntry item = (ControlList.ListEntry)list.getCurrentContext();
            assertEquals(4, ((int[])item.getItem())[1]);
            list.setHeaderCollapsed(new ControlList.ListEntry(2, item.getItem(), false), true);
            assertEquals("H1 1 3 H2", rows(list));
            // an added item joins its collapsed group hidden, and a new group gets a header
            list.addItem(new int[] { 2, 0 });
            list.addItem(new int[] { 0, 9 });
            assertEquals("H0 9 H1 1 3 H2", rows(list));
            // getCount includes the hidden group 2 items: 4 + 2 = 6.
            assertEquals(6, list.getCount());
        });
    }

    @Test
    public void removeItemMatchesAnEqualButDifferentObject() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            ControlList list = newList();
            list.setItems(new Object[] { new int[] { 1, 1 }, new int[] { 1, 2 }, new int[] { 2, 3 } });
            // Removes [2,3] by its id; group 2 then has no items and its header goes too.
            list.removeItem(new int[] { 7, 3 });
            assertEquals("H1 1 2", rows(list));
            // No item has id 8, so nothing changes.
            list.removeItem(new int[] { 1, 8 });
            assertEquals(2, list.getCount());
            // Replaces the item with id 2 by [0,2], which is sorted into a new group 0 while group
            // 1 keeps only item 1.
            list.updateItem(new int[] { 0, 2 });
            assertEquals("H0 2 H1 1", rows(list));
        });
    }
}
