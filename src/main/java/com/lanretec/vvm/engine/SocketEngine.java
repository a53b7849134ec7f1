/*
 * Opens a TCP connection and passes its traffic between the network and a SocketListener. The
 * constructor starts a reader thread that connects, starts a writer thread once connected, then
 * reads until the stream ends. send() only queues objects, and the writer drains the queue until
 * the CLOSE marker arrives. close() sets the closed flag, queues that marker and closes the
 * socket, which unblocks a pending connect or read.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.UtilsOS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * A plain TCP connection. Connecting and reading run on a worker thread, writing on another;
 * every event reaches the listener on the serial thread through UtilsOS.runSerially, in order.
 * Nothing is delivered after close().
 */
class SocketEngine {

    interface SocketListener {
        void socketOnConnect(SocketEngine s);

        void socketOnData(SocketEngine s, byte[] data, int len);

        /** The connection failed or the peer closed it. */
        void socketOnError(SocketEngine s, IOException e);
    }

    /**
     * Queued by close(); the writer compares by identity and stops on it.
     */
    private static final Object CLOSE = new Object();
    /**
     * Holds byte[] or InputStream items; anything sent before the connect completes waits here
     * until the writer starts.
     */
    private final LinkedBlockingQueue<Object> out = new LinkedBlockingQueue<Object>();
    private final SocketListener listener;
    /**
     * Volatile because the reader, writer and serial threads all check it without a lock.
     */
    private volatile boolean closed;
    private Socket socket;

    SocketEngine(final String host, final int port, SocketListener l) {
        listener = l;
        Thread t = new Thread(() -> read(host, port), "socket " + host + ":" + port);
        t.setDaemon(true);
        t.start();
    }

    /** Queues bytes to be written. */
    void send(byte[] data) {
        out.add(data);
    }

    /** Queues a stream to be written whole; it is closed afterwards. */
    void send(InputStream data) {
        out.add(data);
    }

    void close() {
        closed = true;
        out.add(CLOSE);
        // Pairs with the block in read(): either read sees closed and never connects, or close
        // sees the socket and closes it.
        synchronized (this) {
            try {
                if (socket != null)
                    socket.close();
            } catch (IOException e) {
            }
        }
    }

    private void read(String host, int port) {
        try {
            Socket s = new Socket();
            synchronized (this) {
                if (closed)
                    return;
                socket = s;
            }
            s.connect(new InetSocketAddress(host, port), 30000);
            s.setTcpNoDelay(true);
            deliver(() -> listener.socketOnConnect(this));
            final OutputStream os = s.getOutputStream();
            Thread w = new Thread(() -> write(os), "socket writer");
            w.setDaemon(true);
            w.start();
            InputStream in = s.getInputStream();
            byte[] buf = new byte[8192];
            // Ends when read returns -1 at end of stream, which is then reported as an error.
            for (int n; (n = in.read(buf)) > 0;) {
                // Copied because buf is reused before the serial thread runs the delivery.
                final byte[] chunk = new byte[n];
                System.arraycopy(buf, 0, chunk, 0, n);
                deliver(() -> listener.socketOnData(this, chunk, chunk.length));
            }
            throw new IOException("connection closed by peer");
        } catch (final IOException e) {
            deliver(() -> listener.socketOnError(this, e));
        }
    }

    private void write(OutputStream os) {
        try {
            for (Object o = out.take(); o != CLOSE; o = out.take()) {
                if (o instanceof byte[]) {
                    os.write((byte[]) o);
                } else {
                    InputStream is = (InputStream) o;
                    byte[] buf = new byte[8192];
                    for (int n; (n = is.read(buf)) > 0;)
                        os.write(buf, 0, n);
                    is.close();
                }
                os.flush();
            }
        } catch (final IOException e) {
            deliver(() -> listener.socketOnError(this, e));
        } catch (InterruptedException e) {
        }
    }

    private void deliver(final Runnable r) {
        if (!closed)
            UtilsOS.runSerially(() -> {
                // Checked again here, so events queued before close() but run after it are
                // dropped.
                if (!closed)
                    r.run();
            });
    }
}
