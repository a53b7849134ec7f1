package com.lanretec.framework.ui;

import java.awt.Image;

/**
 * Makes the controls and dialogs of the views and shows the active view (from
 * FactoryUIManager.getUIManager()).
 */
public abstract class UIManager
{
    public ControlList createControlList(String title, ControlList.ListListener listener,
            ControlList.ItemRecognizer recognizer)
    {
        return new ControlList(title, listener, recognizer);
    }

    public ControlLayout createControlLayout(String title, String layoutName, ControlLayout.LayoutListener listener)
    {
        return new ControlLayout(title, layoutName, listener);
    }

    /** button2 null gives a dialog with one button. */
    public DialogBase createQueryDialog(String title, String text, String button1, String button2)
    {
        return new DialogBase(title, text, button2 == null ? new String[] { button1 } : new String[] { button1, button2 });
    }

    public DialogInput createInputDialog(String title, InputItemWrapper input, String okText, String cancelText)
    {
        return new DialogInput(title, input, okText, cancelText);
    }

    public DialogWait createWaitDialog(String text, String title, String cancelText)
    {
        return new DialogWait(text, title, cancelText);
    }

    /** Shows the view's control in the main window, with its menu on the soft keys. */
    public abstract void showView(ViewBase view);

    /** The image of the first name of a comma list that exists, scaled to w x h; cached. */
    public abstract Image getSizedImage(String names, int w, int h);

    /** Drops the cached scaled images, so changed pictures are loaded again. */
    public abstract void cleanupSizedImages();
}
