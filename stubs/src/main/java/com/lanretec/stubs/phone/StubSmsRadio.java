// Stands in for the phone's SMS radio, which a desktop lacks. It reaches the SMS network, here the
// stand-in server's SMS gateway, over TCP at the host and port the app's settings name, under the
// phone's own number (-Dvvm.phone_number), and keeps trying while the gateway is not there. A data
// SMS to the port the app listens on goes to the app; a text SMS is the user's and is logged to
// phone.log in the data folder. Lines: HELLO <own number>, LISTEN <port>, SMS <number> <port> <Base64>.
package com.lanretec.stubs.phone;

import com.lanretec.framework.os.impl.FactoryLogger;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

public class StubSmsRadio {
    /** Hears the data SMS that come to the port listened on (on the radio's thread). */
    public interface Receiver {
        void smsReceived(String from, int port, byte[] data);
    }

    private static String host = "";
    private static int gatewayPort;
    private static int appPort;
    private static Receiver receiver;
    private static Socket socket;
    private static PrintWriter out;
    private static Thread thread;

    /** The app listens on port from now on; the radio reaches the network at host:gatewayPort. */
    public static synchronized void listen(String host, int gatewayPort, int port, Receiver r) {
        receiver = r;
        appPort = port;
        if (!host.equals(StubSmsRadio.host) || gatewayPort != StubSmsRadio.gatewayPort) {
            StubSmsRadio.host = host;
            StubSmsRadio.gatewayPort = gatewayPort;
            close(socket);
            socket = null;
            out = null;
        } else if (out != null) {
            line("LISTEN " + port);
        }
        if (thread == null) {
            thread = new Thread(StubSmsRadio::run, "sms radio");
            thread.setDaemon(true);
            thread.start();
        }
        StubSmsRadio.class.notifyAll();
    }

    /**
     * Sends data to number, from port (0: a text SMS). Waits up to 5 s for the network; 0 when the
     * SMS went out, -1 when there is no network.
     */
    public static synchronized int send(String number, int port, byte[] data) {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (out == null && System.currentTimeMillis() < end)
                StubSmsRadio.class.wait(end - System.currentTimeMillis());
        } catch (InterruptedException e) {
            return -1;
        }
        if (out == null)
            return -1;
        line("SMS " + number + " " + port + " " + Base64.getEncoder().encodeToString(data));
        return out.checkError() ? -1 : 0;
    }

    private static void line(String l) {
        out.print(l + "\r\n");
        out.flush();
    }

    /** Stays connected to the gateway, again after each loss; 2 s between tries at one address. */
    private static void run() {
        while (true) {
            String h;
            int p;
            synchronized (StubSmsRadio.class) {
                h = host;
                p = gatewayPort;
            }
            Socket s = null;
            try {
                s = new Socket(h, p);
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                synchronized (StubSmsRadio.class) {
                    if (!h.equals(host) || p != gatewayPort)
                        throw new IOException("the network moved");
                    socket = s;
                    out = new PrintWriter(s.getOutputStream());
                    String own = StubDevice.getPhoneNumber();
                    line("HELLO " + (own == null ? "" : own));
                    line("LISTEN " + appPort);
                    StubSmsRadio.class.notifyAll();
                }
                for (String l; (l = in.readLine()) != null;)
                    received(l.split(" ", 4));
            } catch (IOException e) {
                FactoryLogger.getLogger().write(3, "PHONE", "SMS network " + h + ":" + p + ": " + e.getMessage());
            }
            synchronized (StubSmsRadio.class) {
                close(s);
                if (socket == s) {
                    socket = null;
                    out = null;
                }
                try {
                    if (h.equals(host) && p == gatewayPort)
                        StubSmsRadio.class.wait(2000);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private static void received(String[] f) {
        if (f.length < 4 || !f[0].equals("SMS"))
            return;
        int port = Integer.parseInt(f[2]);
        byte[] data = Base64.getDecoder().decode(f[3]);
        Receiver r;
        synchronized (StubSmsRadio.class) {
            r = port != 0 && port == appPort ? receiver : null;
        }
        if (r != null) {
            r.smsReceived(f[1], port, data);
        } else if (port == 0) {
            try (Writer w = new FileWriter(new File(StubDevice.dataDir(), "phone.log"), true)) {
                w.write(new Date() + " SMS from " + f[1] + ": " + new String(data, StandardCharsets.UTF_8).replace('\n', '|') + "\n");
            } catch (IOException e) {
                FactoryLogger.getLogger().write(1, "PHONE", e);
            }
        } else {
            FactoryLogger.getLogger().write(3, "PHONE", "no app on SMS port " + port);
        }
    }

    private static void close(Socket s) {
        try {
            if (s != null)
                s.close();
        } catch (IOException e) {
            // already gone
        }
    }
}
