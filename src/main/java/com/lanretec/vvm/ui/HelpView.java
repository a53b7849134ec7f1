/*
 * Shows a help text read from the resources, with the key given as the activation parameter.
 * onActivate builds a new ControlBase each time: the text's first line becomes its title and the
 * rest a wrapped, read-only text area with "*" lines shown as bullets. onDeactivate drops the
 * control, and the single Back menu item returns to the previous view.
 */
package com.lanretec.vvm.ui;

import com.lanretec.framework.ui.ControlBase;
import com.lanretec.framework.ui.MenuItemWrapper;
import com.lanretec.resource.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The help view (10): the resource text whose key it is given, its first line as the title and
 * its "*" lines as bullets. Back returns to the view that opened it.
 */
class HelpView extends PlainView
{
    private static final int MENU_BACK = 1;

    /**
     * Null while the view is not active; set again on each activation.
     */
    private ControlBase control;

    HelpView()
    {
        super(new MenuItemWrapper(2, MENU_BACK, ResourceBundle.getString("TXT_CBABACK"), "ic_menu_back"));
    }

    @Override
    public ControlBase getControl()
    {
        return control;
    }

    @Override
    public int getId()
    {
        return 10;
    }

    @Override
    public void onActivate(Object params)
    {
        // params must be a resource key String.
        String text = ResourceBundle.getString((String)params);
        int nl = text.indexOf('\n');
        // Example: "Title\n  * one" gives the body "• one"; with no newline, nl is -1 and the
        // whole text is the body as well as the title.
        JTextArea area = new JTextArea(text.substring(nl + 1).replaceAll("(?m)^\\s*\\*", "\u2022 "));
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        area.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        final JScrollPane pane = new JScrollPane(area);
        // The title is the first line, or the whole text when there is only one line.
        control = new ControlBase(nl < 0 ? text : text.substring(0, nl)) {
            public JComponent getComponent()
            {
                return pane;
            }
        };
    }

    @Override
    public void onDeactivate()
    {
        control = null;
    }

    @Override
    public void onMenu(int id, Object context)
    {
        if (id == MENU_BACK) {
            VVMApp.getVVMApp().setPreviousView();
        }
    }
}
