package com.lanretec.framework.ui;

import javax.swing.JComponent;

/**
 * What a view shows in the main window: a ControlList or a ControlLayout with its title.
 */
public abstract class ControlBase
{
    protected String title;

    protected ControlBase(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    /** The Swing component the main window shows for this control. */
    public abstract JComponent getComponent();

    /** Gets the keys the view did not handle; true when used. */
    public boolean onKey(int keyEvent, int keyCode)
    {
        return false;
    }

    /** Gets the touches the view did not handle, in the component's coordinates. */
    public boolean onTouch(int touchEvent, int x, int y)
    {
        return false;
    }
}
