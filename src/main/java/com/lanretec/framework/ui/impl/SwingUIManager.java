/*
 * Runs the application's screens in one Swing frame that is created by the first showView. A
 * process-wide key dispatcher maps Swing key codes through KEYS and passes press, held and release
 * events to key. A process-wide mouse listener turns presses, drags and releases on the control
 * into touch events. key, touch, menu actions and back each offer the event to the view, then the
 * control where that applies, and finally call refresh. refresh swaps in whatever component the
 * view's control has at that moment. Scaled images stay cached by name and size until
 * cleanupSizedImages.
 */
package com.lanretec.framework.ui.impl;

import com.lanretec.app.TheApp;
import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.ControlList;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.framework.ui.UIManager;
import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.layout.MainControl;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Hashtable;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The desktop UIManager: one phone-sized window showing the active view's control under its title,
 * with a soft-key bar (left Options opens the view's menu, right runs its Back item). Keys and
 * mouse are handed to the view first, then to the control, in the framework's codes.
 */
public class SwingUIManager extends UIManager
{
    /** Swing key codes paired with framework key codes (LayoutItem.KEY_VALUES). */
    private static final int[] KEYS = {
        KeyEvent.VK_F1, -1, KeyEvent.VK_F2, -2, KeyEvent.VK_ESCAPE, -2, KeyEvent.VK_LEFT, -7,
        KeyEvent.VK_RIGHT, -6, KeyEvent.VK_UP, -3, KeyEvent.VK_DOWN, -4, KeyEvent.VK_ENTER, -5,
        KeyEvent.VK_F3, -8, KeyEvent.VK_BACK_SPACE, -9, KeyEvent.VK_PAGE_UP, -10,
        KeyEvent.VK_PAGE_DOWN, -11, KeyEvent.VK_F4, -12, KeyEvent.VK_DELETE, -13 };

    /**
     * Keyed by names, "@", width, "x" and height, so one name list drawn at two sizes gives two
     * entries.
     */
    private final Hashtable<String, Image> images = new Hashtable<String, Image>();
    /**
     * Framework codes of keys pressed while the main window had them. A repeated press therefore
     * gives no second press event, and only a release of a key in this set gives event 2.
     */
    private final HashSet<Integer> keysDown = new HashSet<Integer>();
    private JFrame frame;
    private JLabel title;
    private JButton left;
    private JButton right;
    /**
     * The component now in the centre; refresh compares against it by identity.
     */
    private JComponent shown;
    private ViewBase view;
    /** The open Options menu, or null. */
    JPopupMenu menu;

    public void showView(ViewBase v)
    {
        // context() reads view, so view must be assigned before the Back label is looked up.
        view = v;
        if (frame == null) {
            createWindow();
        }
        MenuItemWrapper back = findBack(v.getMenu(context()));
        right.setText(back == null ? " " : back.text);
        refresh();
        frame.setVisible(true);
    }

    /** Images come from MainControl.getImage (placeholders, as no art is shipped). */
    public Image getSizedImage(String names, int w, int h)
    {
        String key = names + "@" + w + "x" + h;
        Image image = images.get(key);
        if (image == null) {
            // A fresh image of exactly w x h that drawImage fills by scaling the source; w or h of
            // 0 makes the BufferedImage constructor throw.
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.getGraphics();
            g.drawImage(MainControl.getImage(names), 0, 0, w, h, null);
            g.dispose();
            images.put(key, image);
        }
        return image;
    }

    public void cleanupSizedImages()
    {
        images.clear();
    }

    /** The main window, owner of the dialogs; null before the first view is shown. */
    public JFrame getWindow()
    {
        return frame;
    }

    private void createWindow()
    {
        frame = new JFrame();
        // The window is not closed by Swing itself; closing goes through windowClosing, which asks
        // the application to exit.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        title = new JLabel(" ");
        title.setFont(title.getFont().deriveFont(Font.BOLD));
        title.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        // The string table's colours (COLOR_APP_TITLE, the list colours) are for a dark background.
        title.setOpaque(true);
        title.setBackground(Color.BLACK);
        title.setForeground(Color.WHITE);
        left = new JButton("Options");
        right = new JButton(" ");
        left.addActionListener(e -> openMenu());
        right.addActionListener(e -> back());
        left.setFocusable(false);
        right.setFocusable(false);
        JPanel keys = new JPanel(new BorderLayout());
        keys.add(left, BorderLayout.WEST);
        keys.add(right, BorderLayout.EAST);
        frame.add(title, BorderLayout.NORTH);
        frame.add(keys, BorderLayout.SOUTH);
        frame.setSize(360, 640);
        frame.setLocationRelativeTo(null);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                TheApp.getAppBase().exitProcess();
            }

            public void windowIconified(WindowEvent e)
            {
                TheApp.getAppBase().pause();
            }

            public void windowDeiconified(WindowEvent e)
            {
                TheApp.getAppBase().resume();
            }
        });
        // This dispatcher sees key events of every window of the process, dialogs included, hence
        // the checks below.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
            int code = 0;
            // The scan does not stop early, so the last matching pair wins; F2 and Escape both
            // give -2. A code of 0 means the key is not mapped.
            for (int i = 0; i < KEYS.length; i += 2) {
                code = KEYS[i] == e.getKeyCode() ? KEYS[i + 1] : code;
            }
            // Returning false lets Swing deliver the key as usual. That happens for unmapped keys,
            // for keys aimed at other windows such as dialogs, and while a menu selection is
            // active, so an open popup keeps its own key handling.
            if (code == 0 || SwingUtilities.getWindowAncestor(e.getComponent()) != frame && e.getComponent() != frame
                    || MenuSelectionManager.defaultManager().getSelectedPath().length > 0) {
                return false;
            }
            // Every KEY_PRESSED gives event 1, and only the first one of a press also gives event
            // 0 before it. Holding Down therefore gives 0, 1, 1, … and on release 2.
            if (e.getID() == KeyEvent.KEY_PRESSED) {
                if (keysDown.add(code)) {
                    key(0, code);
                }
                key(1, code);
            } else if (e.getID() == KeyEvent.KEY_RELEASED && keysDown.remove(code)) {
                // Only releases of keys pressed here count: Escape closing a menu or dialog is not Back.
                key(2, code);
            }
            // Mapped keys are consumed here, so the focused component does not also act on them.
            return true;
        });
        // Mouse events of every window reach touch, which filters them.
        Toolkit.getDefaultToolkit().addAWTEventListener(e -> touch((MouseEvent)e),
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    /** Shows the view's current control and title. */
    private void refresh()
    {
        // A null view or control clears the centre.
        ControlBase c = view == null ? null : view.getControl();
        JComponent comp = c == null ? null : c.getComponent();
        // Layout and repaint happen only when the component changes.
        if (comp != shown) {
            if (shown != null) {
                frame.remove(shown);
            }
            if (comp != null) {
                frame.add(comp, BorderLayout.CENTER);
            }
            shown = comp;
            frame.validate();
            frame.repaint();
        }
        String t = c == null ? null : c.getTitle();
        title.setText(t == null ? " " : t);
        frame.setTitle(title.getText());
    }

    /** The selected list entry, or null. */
    private Object context()
    {
        ControlBase c = view.getControl();
        // Only a list control has a context; other controls give null.
        return c instanceof ControlList ? ((ControlList)c).getCurrentContext() : null;
    }

    private static MenuItemWrapper findBack(MenuItemWrapper[] items)
    {
        for (int i = 0; items != null && i < items.length; i++) {
            // The first item carrying flag 2 is the Back item.
            if (items[i] != null && (items[i].flags & 2) != 0) {
                return items[i];
            }
        }
        return null;
    }

    /** key event 0 press, 1 held (once after the press, then on auto repeat), 2 release. */
    void key(int keyEvent, int keyCode)
    {
        ViewBase v = view;
        if (v == null) {
            return;
        }
        ControlBase c = v.getControl();
        // The view is asked first and the control only when the view declines. Soft-key actions
        // fall back only on an unhandled release: -1 (F1) opens the menu and -2 (F2 or Escape)
        // runs Back.
        if (!v.onKey(keyEvent, keyCode) && (c == null || !c.onKey(keyEvent, keyCode)) && keyEvent == 2) {
            if (keyCode == -1) {
                openMenu();
            } else if (keyCode == -2) {
                back();
            }
        }
        // Refresh follows every key event, handled or not, because a handler may have replaced the
        // control or its title.
        refresh();
    }

    /** Mouse press, drag and release on the control are touch events 3, 1 and 4. */
    private void touch(MouseEvent e)
    {
        ViewBase v = view;
        ControlBase c = v == null ? null : v.getControl();
        int id = e.getID();
        // Event 0 covers all other mouse events, such as clicks and moves without a button, and
        // they are dropped.
        int event = id == MouseEvent.MOUSE_PRESSED ? 3 : id == MouseEvent.MOUSE_DRAGGED ? 1
                : id == MouseEvent.MOUSE_RELEASED ? 4 : 0;
        // Events outside the control, such as on the soft keys or in dialogs, are ignored.
        if (event == 0 || c == null || !SwingUtilities.isDescendingFrom(e.getComponent(), c.getComponent())) {
            return;
        }
        // Coordinates are translated from the child that got the event to the control's own
        // component.
        Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), c.getComponent());
        if (!v.onTouch(event, p.x, p.y)) {
            c.onTouch(event, p.x, p.y);
        }
        refresh();
    }

    /** Opens the view's menu for the selected entry; dimmed items are shown disabled. */
    void openMenu()
    {
        final ViewBase v = view;
        final Object context = context();
        // onMenuOpened runs before getMenu, so dimming done there shows in this menu.
        v.onMenuOpened();
        MenuItemWrapper[] items = v.getMenu(context);
        menu = new JPopupMenu();
        for (int i = 0; items != null && i < items.length; i++) {
            final MenuItemWrapper item = items[i];
            // Back items are left out; they belong to the right soft key.
            if (item != null && (item.flags & 2) == 0) {
                JMenuItem mi = new JMenuItem(item.text);
                mi.setEnabled(!item.dimmed);
                mi.addActionListener(e -> {
                    // context is the one taken when the menu opened, not the selection at click
                    // time.
                    v.onMenu(item.id, context);
                    refresh();
                });
                menu.add(mi);
            }
        }
        menu.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                // This runs both when an item is chosen and when the menu is cancelled, so menu is
                // null again whenever no popup is shown.
                menu = null;
                v.onMenuClosed();
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
        // The negative y places the popup above the Options button.
        menu.show(left, 0, -menu.getPreferredSize().height);
    }

    /** Runs the view's Back item (flag 2) unless it is dimmed. */
    private void back()
    {
        Object context = context();
        MenuItemWrapper item = findBack(view.getMenu(context));
        // A dimmed Back item does nothing, but the view is still refreshed.
        if (item != null && !item.dimmed) {
            view.onMenu(item.id, context);
        }
        refresh();
    }
}
