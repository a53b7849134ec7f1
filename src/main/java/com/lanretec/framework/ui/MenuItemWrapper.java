package com.lanretec.framework.ui;

/**
 * One menu command. Flags: 1 ordinary, 2 back (right soft key), 4 default command (run when a
 * list entry is selected), 0x40 help, 0x1000 needs a list entry as context.
 */
public class MenuItemWrapper
{
    public final int flags;
    public final int id;
    public final String text;
    public final String iconName;
    /** A dimmed item is shown disabled. */
    public boolean dimmed;

    public MenuItemWrapper(int flags, int id, String text, String iconName)
    {
        this.flags = flags;
        this.id = id;
        this.text = text;
        this.iconName = iconName;
    }
}
