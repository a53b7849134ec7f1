package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.IPC;

import java.util.Hashtable;

/**
 * Gives IPC endpoints. An end opening a session waits under its key; the next end created with
 * that key (by the binder the opener creates) is paired with it.
 */
public class FactoryIPC {
    private static final Hashtable<String, IPC> waiting = new Hashtable<String, IPC>();

    /** A new endpoint for sessionKey (both ends run in this process, so dataDir is not needed). */
    public static IPC getIPC(String sessionKey, String dataDir) {
        IPC ipc = new IPC(sessionKey);
        IPC opener = waiting.remove(sessionKey);
        if (opener != null)
            pair(opener, ipc);
        return ipc;
    }

    public static void waitForPeer(IPC opener) {
        waiting.put(opener.getSessionKey(), opener);
    }

    public static void stopWaiting(IPC opener) {
        waiting.remove(opener.getSessionKey(), opener);
    }

    private static void pair(IPC a, IPC b) {
        a.setPeer(b);
        b.setPeer(a);
    }
}
