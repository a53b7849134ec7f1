package com.lanretec.framework.ui;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.layout.LayoutContainerItem;
import com.lanretec.framework.ui.layout.LayoutItem;
import com.lanretec.framework.ui.layout.MainControl;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import javax.swing.JComponent;

/**
 * A control showing a layout built from XML, painted by MainControl on a Swing component. Keys
 * and touches go to the layout's items; actions no item handles go to the listener. The listener's
 * onLayout runs whenever the layout is built (initControl) or laid out again for a new size.
 */
public class ControlLayout extends ControlBase implements MainControl.ControlListener
{
    public interface LayoutListener
    {
        /** actionEvent 0 press, 2 click, 3 value change, 4 repeat; true when handled. */
        boolean onAction(String action, int actionEvent);

        /** The container is built or laid out again; getContainer() gives it. */
        void onLayout();
    }

    private String layoutName;
    private final LayoutListener listener;
    private LayoutContainerItem container;
    private final JComponent component = new JComponent() {
        {
            // Swing hands the mouse only to components that take mouse events; the UI manager
            // then reads them here as touches.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        }

        protected void paintComponent(Graphics g)
        {
            if (container != null) {
                MainControl.getInstance().paint(container, (Graphics2D)g);
            }
        }
    };

    public ControlLayout(String title, String layoutName, LayoutListener listener)
    {
        super(title);
        this.layoutName = layoutName;
        this.listener = listener;
        component.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e)
            {
                if (container != null) {
                    attach();
                }
            }
        });
    }

    public JComponent getComponent()
    {
        return component;
    }

    /** Builds the layout named by getLayout() and hands it to the listener. */
    public void initControl()
    {
        try {
            container = LayoutItem.createLayout(layoutName, layoutName);
            attach();
        } catch (Exception e) {
            FactoryLogger.getLogger().write(1, e, "Can't build layout {0}", new Object[] { layoutName });
        }
    }

    public String getLayout()
    {
        return layoutName;
    }

    /** Takes effect with the next initControl. */
    public void setLayout(String layoutName)
    {
        this.layoutName = layoutName;
    }

    public LayoutContainerItem getContainer()
    {
        return container;
    }

    public boolean onKey(int keyEvent, int keyCode)
    {
        return container != null && MainControl.getInstance().key(container, keyEvent, keyCode);
    }

    public boolean onTouch(int touchEvent, int x, int y)
    {
        return container != null && MainControl.getInstance().touch(container, touchEvent, x, y);
    }

    public boolean onAction(String action, int modifiers)
    {
        return listener.onAction(action, modifiers);
    }

    public void onRedraw()
    {
        component.repaint();
    }

    private void attach()
    {
        MainControl.getInstance().attach(container, component.getWidth(), component.getHeight(), this);
        listener.onLayout();
        component.repaint();
    }
}
