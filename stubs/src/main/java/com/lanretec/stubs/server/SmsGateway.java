// Stands in for the operators' SMS side: the SMS network the phones' radios reach over TCP (lines
// HELLO <own number>, LISTEN <app port>, SMS <number> <port> <Base64>), with the voicemail servers'
// SMS centre on SERVER_NUMBER. It relays SMS between phones, answers ALU's provisioning SMS
// (GET?c=...) with the account of the sender's mailbox and Movius' VVMSENDMSISDN with the sender's
// number, and after every change of a mailbox sends its phone a notification SMS in the form of the
// protocol whose SMS port the phone listens on.
package com.lanretec.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SmsGateway {
    public static final int PORT = 18099;
    /** The number the servers' SMS come from and their requests go to. */
    public static final String SERVER_NUMBER = "5550000";
    /** The clients' SMS ports, by protocol. */
    public static final int ACISION_SMS_PORT = 5499, ALU_SMS_PORT = 5500, MOVIUS_SMS_PORT = 5501;
    private static final String ALU_PASSWORD_KEY = "ALU_PASSWORD_KEY_PLACEHOLDER";

    private final ServerSocket server;
    private final int imapPort;
    private final int smtpPort;
    private final List<Phone> phones = new CopyOnWriteArrayList<>();

    public SmsGateway(int port) throws IOException {
        this(port, ImapServer.PORT, SmtpServer.PORT);
    }

    /** The ALU answers name the IMAP and SMTP parts on these ports. */
    public SmsGateway(int port, int imapPort, int smtpPort) throws IOException {
        this.imapPort = imapPort;
        this.smtpPort = smtpPort;
        server = StubServer.listen(port, "sms", s -> {
            Phone p = new Phone(s);
            phones.add(p);
            p.run();
        });
        Mailbox.addChangeListener(this::changed);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
        for (Phone p : phones)
            p.socket.close();
    }

    /** One phone's radio on the network. */
    private class Phone {
        final Socket socket;
        PrintWriter out;
        volatile String number = "";
        volatile int port;

        Phone(Socket s) {
            socket = s;
        }

        void run() {
            try (Socket s = socket) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                synchronized (this) {
                    out = new PrintWriter(s.getOutputStream());
                }
                for (String line; (line = in.readLine()) != null;) {
                    String[] f = line.split(" ", 4);
                    if (f[0].equals("HELLO"))
                        number = f.length > 1 ? f[1] : "";
                    else if (f[0].equals("LISTEN"))
                        port = Integer.parseInt(f[1]);
                    else if (f[0].equals("SMS") && f.length == 4)
                        sms(this, f[1], Integer.parseInt(f[2]), Base64.getDecoder().decode(f[3]));
                }
            } catch (IOException | RuntimeException e) {
                // the phone is gone or sent something unreadable
            } finally {
                phones.remove(this);
            }
        }

        synchronized void deliver(String from, int port, byte[] data) {
            if (out != null) {
                out.print("SMS " + from + " " + port + " " + Base64.getEncoder().encodeToString(data) + "\r\n");
                out.flush();
            }
        }
    }

    /** An SMS from a phone: to another phone it is passed on, to the servers it is a request. */
    private void sms(Phone from, String to, int port, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        if (!to.equals(SERVER_NUMBER)) {
            for (Phone p : phones)
                if (p.number.equals(to))
                    p.deliver(from.number, port, data);
        } else if (text.startsWith("GET?c=")) {
            from.deliver(SERVER_NUMBER, port != 0 ? port : ALU_SMS_PORT, aluAccount(from.number).getBytes(StandardCharsets.UTF_8));
        } else if (text.equals("VVMSENDMSISDN") && !from.number.isEmpty()) {
            // Movius asks for the phone's own number, which names its mailbox
            from.deliver(SERVER_NUMBER, port != 0 ? port : MOVIUS_SMS_PORT, ("MSISDN:" + from.number).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** ALU's answer to the provisioning SMS: the IMAP endpoint and the mailbox's account, or S=U. */
    private String aluAccount(String user) {
        Mailbox mb = Mailbox.open(user);
        String account = mb == null ? "S=U"
                : "m=" + user + "&P=" + aluPassword(mb.getPassword(), user) + "&S=" + mb.getSetting("aluStatus", "I")
                        + "&d=localhost:" + smtpPort;
        return "GET?AD=\"localhost:" + imapPort + "?" + account + "\"";
    }

    /** The PIN as ALU's client reads it: XORed with a key made from the user name, in Base64. */
    public static String aluPassword(String pin, String user) {
        byte[] key = ALU_PASSWORD_KEY.getBytes();
        byte[] k = user.getBytes();
        for (int i = 0; i < k.length && i < key.length; i++)
            if (k[i] != key[i])
                k[i] = (byte) (((k[i] ^ key[i]) | 0x60) & 0x6F);
        byte[] p = pin.getBytes();
        for (int i = 0; i < p.length && i < k.length; i++)
            if (p[i] != k[i])
                p[i] ^= k[i];
        return Base64.getEncoder().encodeToString(p);
    }

    /** A mailbox changed: its phones hear of it, each in its protocol's form. */
    private void changed(String user) {
        Mailbox mb = Mailbox.open(user);
        for (Phone p : phones) {
            String text = mb == null || !p.number.equals(user) ? null : notification(p.port, mb);
            if (text != null)
                p.deliver(SERVER_NUMBER, p.port, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The notification of the protocol that uses port, null for another port. */
    private String notification(int port, Mailbox mb) {
        int unread = 0;
        for (Mailbox.Message m : mb.listMessages())
            if (!m.isSeen() && !m.isDeleted())
                unread++;
        switch (port) {
        case ACISION_SMS_PORT:
            return "MWI:" + unread;
        case ALU_SMS_PORT:
            return "localhost:" + imapPort + "?m=" + mb.getUser();
        case MOVIUS_SMS_PORT:
            return "X-MUI-NEW: " + unread;
        default:
            return null;
        }
    }
}
