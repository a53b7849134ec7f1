package com.lanretec.app;

import com.lanretec.framework.ui.ViewBase;
import com.lanretec.framework.ui.impl.FactoryUIManager;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The application base: the registry of views by id, the active view and the history of the views
 * left through setView, each with the params object it was shown with, so going back activates a
 * view again with the same params. The application class extends it.
 */
public class TheApp
{
    private static TheApp appBase;

    private final Hashtable<Integer, ViewBase> views = new Hashtable<Integer, ViewBase>();
    /** Object[] { Integer id, params } of the views to go back to, the last one on top. */
    private final Vector<Object[]> history = new Vector<Object[]>();
    private ViewBase current;
    private Object currentParams;

    public TheApp()
    {
        appBase = this;
    }

    public static TheApp getAppBase()
    {
        return appBase;
    }

    /** Registers a view under its getId(). */
    public void addView(ViewBase view)
    {
        views.put(Integer.valueOf(view.getId()), view);
    }

    public ViewBase getCurrentView()
    {
        return current;
    }

    /** Shows view id with params; the current view is kept in the history. */
    public void setView(int id, Object params)
    {
        if (current != null) {
            history.addElement(new Object[] { Integer.valueOf(current.getId()), currentParams });
        }
        showView(id, params);
    }

    /** Goes back to the last view in the history with its params; with none left the app ends. */
    public void setPreviousView()
    {
        if (history.isEmpty()) {
            exitProcess();
            return;
        }
        Object[] last = history.remove(history.size() - 1);
        showView(((Integer)last[0]).intValue(), last[1]);
    }

    public void clearHistory()
    {
        history.removeAllElements();
    }

    /** Deactivates the current view, activates view id with params and shows it; no history. */
    public void showView(int id, Object params)
    {
        ViewBase view = views.get(Integer.valueOf(id));
        if (current != null) {
            current.onDeactivate();
        }
        current = view;
        currentParams = params;
        view.onActivate(params);
        FactoryUIManager.getUIManager().showView(view);
    }

    /** The app goes to the background: the view is paused and deactivated. */
    public void pause()
    {
        if (current != null) {
            current.onPause();
            current.onDeactivate();
        }
    }

    /** Back from the background: the paused view is activated again with its params. */
    public void resume()
    {
        if (current != null) {
            current.onActivate(currentParams);
            FactoryUIManager.getUIManager().showView(current);
        }
    }

    public void exitProcess()
    {
        if (current != null) {
            current.onDeactivate();
        }
        System.exit(0);
    }
}
