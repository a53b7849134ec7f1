/*
 * Shows a scrollable Swing list of arbitrary items whose order, grouping, identity, text and icons
 * all come from an ItemRecognizer. The items vector holds the data. Every change to it or to the
 * collapsed groups goes through rebuild, which re-sorts the items, regenerates the header and item
 * rows, and reselects the former row or its position. A double-click, or key -5 with event 2,
 * hands the selected row to the ListListener and, when the listener is a ViewBase, to its default
 * menu. storeState and restoreState carry the selected row and the collapsed groups across a
 * refill.
 */
package com.lanretec.framework.ui;

import com.lanretec.framework.ui.impl.FactoryUIManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * A list of items drawn by an ItemRecognizer. Items are kept sorted by the recognizer and, when it
 * asks for headers, a header row starts every run of neighbours that do not share a header.
 * A collapsed header hides the rows of its group. Items are matched by sameItems, not identity.
 */
public class ControlList extends ControlBase
{
    /**
     * Gets the selected row, which may be a header, on a double-click or key -5; a row is always
     * selected when this is called.
     */
    public interface ListListener
    {
        void onListEntrySelected(ListEntry entry);
    }

    /**
     * sameHeader decides grouping, collapsing and header lookup; compare is used only while
     * needsSort is true.
     */
    public interface ItemRecognizer
    {
        int compare(Object first, Object second);

        boolean needsHeaders();

        boolean needsSort();

        boolean sameHeader(Object first, Object second);

        /**
         * The only notion of identity here: removeItem, updateItem, setSelectedItem and
         * reselection all go through it.
         */
        boolean sameItems(Object first, Object second);

        /** iconId 0 left, 1 right. */
        String getHeaderIcon(Object item, int iconId, boolean collapsed);

        /** textId as for getItemText. */
        String getHeaderText(Object item, int textId, boolean collapsed);

        /** iconId 0 left, 1 right; a comma list names fallbacks in order. */
        String getItemIcon(Object item, int iconId);

        /** textId 0 upper, 1 upper right, 2 middle, 3 lower left, 4 lower right. */
        String getItemText(Object item, int textId);
    }

    /**
     * Subclass it to colour text slots per item; install it with setListExtendedCustomizations.
     */
    public static class ListExtendedCustomizations
    {
        /** RGB colour of a text slot; the default 0xFF000000 keeps the list's own text colour. */
        public int getItemColor(Object item, int textId, boolean isHeader)
        {
            return 0xFF000000;
        }
    }

    /** A row: type 1 an item, type 2 a header whose item is the first item of its group. */
    public static class ListEntry
    {
        private final int type;
        private final Object item;
        /**
         * Only headers can be collapsed; item rows are always built with false.
         */
        private final boolean collapsed;

        ListEntry(int type, Object item, boolean collapsed)
        {
            this.type = type;
            this.item = item;
            this.collapsed = collapsed;
        }

        public int getType()
        {
            return type;
        }

        public boolean getCollapsed()
        {
            return collapsed;
        }

        public Object getItem()
        {
            return item;
        }
    }

    /**
     * Edge in pixels of the square the UI manager scales each icon to.
     */
    private static final int ICON_SIZE = 24;

    private final ListListener listener;
    private final ItemRecognizer recognizer;
    /**
     * Null leaves every slot in the list's own colours.
     */
    private ListExtendedCustomizations customizations;
    /**
     * Painted only while the row model is empty; null paints nothing.
     */
    private String emptyText;
    /**
     * After rebuild this vector is in display order, so getItemAt indexes follow the sort.
     */
    private Vector<Object> items = new Vector<Object>();
    /** One item of each collapsed group. */
    private Vector<Object> collapsed = new Vector<Object>();
    /**
     * Derived from items and collapsed; it is filled only in rebuild.
     */
    private final DefaultListModel<ListEntry> rows = new DefaultListModel<ListEntry>();
    private final JList<ListEntry> list;
    private final JScrollPane pane;

    public ControlList(String title, ListListener listener, ItemRecognizer recognizer)
    {
        super(title);
        this.listener = listener;
        this.recognizer = recognizer;
        list = new JList<ListEntry>(rows) {
            protected void paintComponent(Graphics g)
            {
                super.paintComponent(g);
                // Draws the empty text centred horizontally, a third of the way down, over the
                // normal painting.
                if (rows.isEmpty() && emptyText != null) {
                    g.setColor(Color.GRAY);
                    g.drawString(emptyText, (getWidth() - g.getFontMetrics().stringWidth(emptyText)) / 2,
                            getHeight() / 3);
                }
            }
        };
        list.setCellRenderer(new Renderer());
        // The string table's list colours (white titles, grey details) are for a dark background.
        list.setBackground(Color.BLACK);
        list.setForeground(Color.WHITE);
        // Without focus, JList's own keyboard handling never runs; movement and picking come only
        // from onKey.
        list.setFocusable(false);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e)
            {
                // The first click of the pair has already set the selection through JList's mouse
                // handling.
                if (e.getClickCount() == 2 && getCurrentContext() != null) {
                    entrySelected();
                }
            }
        });
        // The window shows the scroll pane, not the bare list.
        pane = new JScrollPane(list);
    }

    public JComponent getComponent()
    {
        return pane;
    }

    public void setListExtendedCustomizations(ListExtendedCustomizations c)
    {
        customizations = c;
        list.repaint();
    }

    public void setEmptyText(String text)
    {
        emptyText = text;
        list.repaint();
    }

    public String getEmptyText()
    {
        return emptyText;
    }

    public void setItems(Object[] newItems)
    {
        // Copies the array into a new vector; the collapsed groups stay, and rebuild keeps the old
        // selection if a matching row remains.
        items = new Vector<Object>(Arrays.asList(newItems));
        rebuild();
    }

    public int getCount()
    {
        // Hidden items in collapsed groups still count; headers never do.
        return items.size();
    }

    /** Counts items only, never headers. */
    public Object getItemAt(int index)
    {
        return items.elementAt(index);
    }

    public void addItem(Object item)
    {
        // Duplicates are not checked; the sort places the item, or it stays last while needsSort
        // is false.
        items.addElement(item);
        rebuild();
    }

    public void removeItem(Object item)
    {
        // Only the first match is removed; with no match nothing is rebuilt.
        int i = indexOf(item);
        if (i >= 0) {
            items.removeElementAt(i);
            rebuild();
        }
    }

    /** Replaces the matching item with this one and re-sorts. */
    public void updateItem(Object item)
    {
        // With sorting on, the new value may move to another position.
        int i = indexOf(item);
        if (i >= 0) {
            items.setElementAt(item, i);
            rebuild();
        }
    }

    /** Re-sorts and regroups after the recognizer's order changed; all groups open again. */
    public void reArrangeItems()
    {
        collapsed.removeAllElements();
        rebuild();
    }

    public void setSelectedItem(Object item)
    {
        // Only item rows are searched, so an item that is absent or hidden in a collapsed group
        // leaves the selection as it was.
        select(rowOf(1, item));
    }

    public void setHeaderCollapsed(ListEntry header, boolean collapse)
    {
        // Every stored item of the header's group is dropped first, so a group is listed once at
        // most; going downwards keeps the indexes valid while removing.
        for (int i = collapsed.size() - 1; i >= 0; i--) {
            if (recognizer.sameHeader(collapsed.elementAt(i), header.getItem())) {
                collapsed.removeElementAt(i);
            }
        }
        if (collapse) {
            // The header's item stands for its whole group, matched later by sameHeader.
            collapsed.addElement(header.getItem());
        }
        rebuild();
    }

    /** The selected row (a ListEntry) or null. */
    public Object getCurrentContext()
    {
        return list.getSelectedValue();
    }

    public Object storeState()
    {
        // Keeps the selected ListEntry itself, found again by type and recognizer match, and a
        // copy of the collapsed items.
        return new Object[] { getCurrentContext(), collapsed.toArray() };
    }

    public void restoreState(Object state, Object[] newItems)
    {
        Object[] s = (Object[])state;
        // Set before setItems so that its rebuild already hides the right groups.
        collapsed = new Vector<Object>(Arrays.asList((Object[])s[1]));
        setItems(newItems);
        ListEntry sel = (ListEntry)s[0];
        if (sel != null) {
            select(rowOf(sel.getType(), sel.getItem()));
        }
    }

    public boolean onKey(int keyEvent, int keyCode)
    {
        int row = list.getSelectedIndex();
        // Keys -3 and -4 are taken on every event but 2 and move only on event 1, clamped to the
        // rows: with 5 rows and row 4 selected, -4 gives min(4, 5) = 4, so nothing moves.
        if ((keyCode == -3 || keyCode == -4) && keyEvent != 2) {
            // Moves on the held event, which follows every press once and then repeats.
            if (keyEvent == 1) {
                select(Math.max(0, Math.min(rows.size() - 1, row + (keyCode == -3 ? -1 : 1))));
            }
            return true;
        }
        // Without a selection the key falls through to the caller as unused.
        if (keyCode == -5 && keyEvent == 2 && row >= 0) {
            entrySelected();
            return true;
        }
        return false;
    }

    /** Tells the listener, then runs the view's enabled default command for the entry. */
    private void entrySelected()
    {
        ListEntry entry = list.getSelectedValue();
        listener.onListEntrySelected(entry);
        if (listener instanceof ViewBase) {
            ((ViewBase)listener).runDefaultMenu(entry);
        }
    }

    private int indexOf(Object item)
    {
        // A linear scan that returns the first match in sorted order.
        for (int i = 0; i < items.size(); i++) {
            if (recognizer.sameItems(items.elementAt(i), item)) {
                return i;
            }
        }
        return -1;
    }

    private int rowOf(int type, Object item)
    {
        // Any item of a group finds its header row through sameHeader; item rows need sameItems.
        for (int r = 0; r < rows.size(); r++) {
            ListEntry e = rows.elementAt(r);
            if (e.type == type && (type == 1 ? recognizer.sameItems(e.item, item)
                    : recognizer.sameHeader(e.item, item))) {
                return r;
            }
        }
        return -1;
    }

    private void select(int row)
    {
        // A negative row leaves the current selection untouched.
        if (row >= 0) {
            list.setSelectedIndex(row);
            list.ensureIndexIsVisible(row);
        }
    }

    /** Sorts and rebuilds the rows, keeping the selected row or else its position. */
    private void rebuild()
    {
        // Read before rows.clear(), which drops the selection.
        ListEntry sel = list.getSelectedValue();
        int index = list.getSelectedIndex();
        if (recognizer.needsSort()) {
            // Collections.sort is stable, so items that compare equal keep their relative order.
            Collections.sort(items, recognizer::compare);
        }
        rows.clear();
        ListEntry header = null;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            // A header opens each run where sameHeader fails against the previous item, so a group
            // split apart by the order shows several headers.
            if (recognizer.needsHeaders() && (i == 0 || !recognizer.sameHeader(items.elementAt(i - 1), item))) {
                boolean c = false;
                // The group counts as collapsed when any stored item shares its header.
                for (int j = 0; j < collapsed.size(); j++) {
                    c |= recognizer.sameHeader(collapsed.elementAt(j), item);
                }
                header = new ListEntry(2, item, c);
                rows.addElement(header);
            }
            // Without headers, header stays null and every item gets a row; under a collapsed
            // header items get none.
            if (header == null || !header.collapsed) {
                rows.addElement(new ListEntry(1, item, false));
            }
        }
        int row = sel == null ? -1 : rowOf(sel.type, sel.item);
        // If the old row is gone, the old index is clamped: index 7 with 5 rows selects row 4; no
        // earlier selection selects row 0; with no rows, min(0, -1) is -1 and nothing is selected.
        select(row >= 0 ? row : Math.min(Math.max(index, 0), rows.size() - 1));
    }

    /** Draws a row: icon slots left and right, text slots in three lines between them. */
    private class Renderer extends JPanel implements ListCellRenderer<ListEntry>
    {
        /**
         * One panel is reused for every row, so each call resets every icon, text, colour and
         * line.
         */
        private final JLabel[] icons = { new JLabel(), new JLabel() };
        private final JLabel[] texts = new JLabel[5];
        private final JPanel[] lines = new JPanel[3];

        Renderer()
        {
            super(new BorderLayout(6, 0));
            setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 4));
            JPanel center = new JPanel();
            center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
            center.setOpaque(false);
            for (int i = 0; i < 5; i++) {
                texts[i] = new JLabel();
            }
            for (int i = 0; i < 3; i++) {
                lines[i] = new JPanel(new BorderLayout(6, 0));
                lines[i].setOpaque(false);
                center.add(lines[i]);
            }
            lines[0].add(texts[0]);
            lines[0].add(texts[1], BorderLayout.EAST);
            lines[1].add(texts[2]);
            lines[2].add(texts[3]);
            lines[2].add(texts[4], BorderLayout.EAST);
            add(icons[0], BorderLayout.WEST);
            add(center);
            add(icons[1], BorderLayout.EAST);
        }

        public Component getListCellRendererComponent(JList<? extends ListEntry> l, ListEntry e, int index,
                boolean selected, boolean focused)
        {
            boolean header = e.type == 2;
            for (int i = 0; i < 2; i++) {
                // A null name clears the icon slot; other names are scaled by the UI manager to
                // ICON_SIZE.
                String name = header ? recognizer.getHeaderIcon(e.item, i, e.collapsed) : recognizer.getItemIcon(e.item, i);
                icons[i].setIcon(name == null ? null
                        : new ImageIcon(FactoryUIManager.getUIManager().getSizedImage(name, ICON_SIZE, ICON_SIZE)));
            }
            for (int i = 0; i < 5; i++) {
                String text = header ? recognizer.getHeaderText(e.item, i, e.collapsed) : recognizer.getItemText(e.item, i);
                texts[i].setText(text);
                // Null or empty text hides its label.
                texts[i].setVisible(text != null && text.length() > 0);
                int color = customizations == null ? 0xFF000000 : customizations.getItemColor(e.item, i, header);
                // Selection colours win over customization, and an override of exactly 0xFF000000
                // reads as no override; new Color(int) uses only the low 24 bits.
                texts[i].setForeground(selected ? l.getSelectionForeground()
                        : color == 0xFF000000 ? l.getForeground() : new Color(color));
            }
            for (JPanel line : lines) {
                boolean shown = false;
                for (Component c : line.getComponents()) {
                    shown |= c.isVisible();
                }
                // A line whose labels are all hidden is hidden too, so it takes no height.
                line.setVisible(shown);
            }
            // Headers are dark grey unless selected.
            setBackground(selected ? l.getSelectionBackground() : header ? Color.DARK_GRAY : l.getBackground());
            return this;
        }
    }
}
