package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.UIManager;

/**
 * Gives the one UIManager of the process, the Swing one.
 */
public class FactoryUIManager
{
    private static UIManager uiManager;

    public static UIManager getUIManager()
    {
        if (uiManager == null) {
            uiManager = new SwingUIManager();
        }
        return uiManager;
    }
}
