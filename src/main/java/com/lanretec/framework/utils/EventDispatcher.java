package com.lanretec.framework.utils;

import com.lanretec.framework.os.impl.UtilsOS;
import java.util.Vector;

/** Posts messages to listeners for later delivery, in order, on the serial thread. */
public class EventDispatcher {

    public interface DispatcherListener {
        void dispatcherOnMessage(Object message);
    }

    /** Pending deliveries as {listener, message} pairs. */
    private static final Vector<Object[]> queue = new Vector<Object[]>();

    public static void postMessage(final DispatcherListener listener, final Object message) {
        final Object[] entry = { listener, message };
        queue.addElement(entry);
        UtilsOS.runSerially(() -> {
            if (queue.removeElement(entry)) {
                listener.dispatcherOnMessage(message);
            }
        });
    }

    /** Drops every message still pending for listener. */
    public static void cleanListenerQueue(Object listener) {
        queue.removeIf(e -> e[0] == listener);
    }
}
