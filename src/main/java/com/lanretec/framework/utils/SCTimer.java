package com.lanretec.framework.utils;

import javax.swing.Timer;

/**
 * One-shot timer firing on the serial (Swing event) thread, never inside setTimer. Arming it
 * again replaces the pending tick; resetTimer cancels it and the timer stays reusable.
 */
public class SCTimer {

    public interface SCTimerListener {
        void scTimerOnTimer(Object data);
    }

    private SCTimerListener listener;
    private Object data;
    private final Timer timer;

    public SCTimer(SCTimerListener l) {
        listener = l;
        timer = new Timer(0, e -> {
            if (listener != null) {
                listener.scTimerOnTimer(data);
            }
        });
        timer.setRepeats(false);
    }

    /** Fires once after delayMs with null data. */
    public void setTimer(long delayMs) {
        setTimer(delayMs, null);
    }

    /** Fires once after delayMs, handing data to the listener. */
    public void setTimer(long delayMs, Object data) {
        this.data = data;
        timer.setInitialDelay((int) Math.min(delayMs, Integer.MAX_VALUE));
        timer.restart();
    }

    public void resetTimer() {
        timer.stop();
    }

    /** Cancels the pending tick and drops the listener. */
    public void destroy() {
        timer.stop();
        listener = null;
    }
}
