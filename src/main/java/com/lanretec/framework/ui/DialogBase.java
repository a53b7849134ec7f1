package com.lanretec.framework.ui;

import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.impl.SwingUIManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * A modal Swing dialog with a text and buttons (the query dialog); subclasses add an input part.
 * show returns at once; the listener gets the pressed button's index (0 first) or the code given
 * to dismiss. Closing the window or Escape counts as the last button.
 */
public class DialogBase
{
    public interface DialogListener
    {
        boolean onResult(int result, Object userData);
    }

    private final String title;
    private final String text;
    private final String[] buttons;
    private JDialog dialog;
    private DialogListener listener;
    private boolean closed;

    protected DialogBase(String title, String text, String[] buttons)
    {
        this.title = title;
        this.text = text;
        this.buttons = buttons;
    }

    public void show(DialogListener l)
    {
        listener = l;
        dialog = new JDialog(((SwingUIManager)FactoryUIManager.getUIManager()).getWindow(), title,
                JDialog.ModalityType.APPLICATION_MODAL);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        if (text != null) {
            JTextArea area = new JTextArea(text, 0, 22);
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            area.setEditable(false);
            area.setOpaque(false);
            area.setFocusable(false);
            panel.add(area, BorderLayout.NORTH);
        }
        JComponent input = createInput();
        if (input != null) {
            panel.add(input);
        }
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (int i = 0; i < buttons.length; i++) {
            final int result = i;
            JButton b = new JButton(buttons[i]);
            b.addActionListener(e -> finish(result));
            bar.add(b);
            if (i == 0) {
                dialog.getRootPane().setDefaultButton(b);
            }
        }
        panel.add(bar, BorderLayout.SOUTH);
        dialog.setContentPane(panel);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        if (buttons.length > 0) {
            dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e)
                {
                    finish(buttons.length - 1);
                }
            });
            dialog.getRootPane().registerKeyboardAction(e -> finish(buttons.length - 1),
                    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        }
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // A modal dialog blocks in setVisible, so it is opened after show has returned.
        SwingUtilities.invokeLater(() -> {
            if (!closed) {
                dialog.setVisible(true);
            }
        });
    }

    /** Closes the dialog and hands result to the listener as if that button had been pressed. */
    public void dismiss(int result)
    {
        finish(result);
    }

    /** The input part between text and buttons, or null. */
    protected JComponent createInput()
    {
        return null;
    }

    /** Called before the listener when the result is 0, to take over edited values. */
    protected void commit()
    {
    }

    private void finish(int result)
    {
        if (closed) {
            return;
        }
        closed = true;
        if (dialog != null) {
            dialog.dispose();
            // Without a window manager (Xvfb) the focus does not go back to the owner by itself.
            if (dialog.getOwner() != null) {
                dialog.getOwner().requestFocus();
            }
        }
        if (result == 0) {
            commit();
        }
        if (listener != null) {
            listener.onResult(result, null);
        }
    }
}
