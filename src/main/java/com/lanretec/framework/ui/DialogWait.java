package com.lanretec.framework.ui;

import javax.swing.JComponent;
import javax.swing.JProgressBar;

/**
 * A "please wait" dialog. Without a cancel text it has no button and closes only by dismiss;
 * with one, pressing it gives result 0.
 */
public class DialogWait extends DialogBase
{
    public DialogWait(String text, String title, String cancelText)
    {
        super(title, text, cancelText == null ? new String[0] : new String[] { cancelText });
    }

    protected JComponent createInput()
    {
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        return bar;
    }
}
