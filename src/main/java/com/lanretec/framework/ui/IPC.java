package com.lanretec.framework.ui;

import com.lanretec.framework.ui.impl.FactoryIPC;

/**
 * One end of a session between the UI and the engine of the same process, paired with its peer
 * by session key (see FactoryIPC). Messages are synchronous calls into the peer's listener.
 */
public class IPC {
    /** A message: a code and an optional payload (a serialized ValuesCollection). */
    public static class IPCMessage {
        public int intPayload;
        public byte[] payload;
    }

    public interface IPCListener {
        void IPCOnError(int error);
        /** Handles mess; an answer goes into response.intPayload. */
        void IPCOnMessage(IPCMessage mess, IPCMessage response);
        void IPCOnPeerConnected(String sessionKey);
        void IPCOnPeerDisconnected(String sessionKey);
        /** The session this end opened is up. */
        void onSessionOpened();
    }

    private final String sessionKey;
    private IPCListener listener;
    private IPC peer;

    public IPC(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setListener(IPCListener l) {
        listener = l;
    }

    /** Pairs this end with p (FactoryIPC does it). */
    public void setPeer(IPC p) {
        peer = p;
    }

    public boolean peerConnected() {
        return peer != null;
    }

    /**
     * Creates the peer's side by creating binderClassName (public no-arg constructor), which opens
     * its end on the same key. Returns 0 when the peer is connected, -1 otherwise.
     */
    public int openSession(String binderClassName) {
        FactoryIPC.waitForPeer(this);
        try {
            Class.forName(binderClassName).getConstructor().newInstance();
        } catch (Exception e) {
            if (listener != null)
                listener.IPCOnError(-1);
        }
        FactoryIPC.stopWaiting(this);
        if (peer == null)
            return -1;
        if (peer.listener != null)
            peer.listener.IPCOnPeerConnected(sessionKey);
        if (listener != null) {
            listener.IPCOnPeerConnected(sessionKey);
            listener.onSessionOpened();
        }
        return 0;
    }

    /** Ends the session; both ends hear IPCOnPeerDisconnected. */
    public void closeSession() {
        IPC p = peer;
        if (p == null)
            return;
        peer = null;
        p.setPeer(null);
        if (p.listener != null)
            p.listener.IPCOnPeerDisconnected(sessionKey);
        if (listener != null)
            listener.IPCOnPeerDisconnected(sessionKey);
    }

    public IPCMessage createMessage() {
        return new IPCMessage();
    }

    /** Hands msg to the peer's listener; 0 when delivered, -1 without a peer. */
    public int sendMessage(IPCMessage msg, IPCMessage response) {
        IPC p = peer;
        if (p == null || p.listener == null)
            return -1;
        p.listener.IPCOnMessage(msg, response);
        return 0;
    }
}
