package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Sends one message at a time over plain SMTP on a SocketEngine: EHLO, AUTH PLAIN when there is
 * a user, MAIL, one RCPT per recipient, DATA, QUIT. The recipients' results are "address=code"
 * joined by ';'. Errors: -4 the connection failed, -2 the server refused a step or every recipient.
 * A desktop has no access points, so the APN settings and the network mode are not used.
 */
class SMTPEngine implements SocketEngine.SocketListener {
    private final String user;
    private final String pwd;
    private final String host;
    private final int port;
    private SMTPListener listener;
    private SocketEngine socket;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    /** Step whose reply is awaited: 0 greeting, 1 EHLO, 2 AUTH, 3 MAIL, 4 RCPT, 5 DATA, 6 message. */
    private int step;
    private InputStream message;
    private String from;
    private Vector to;
    private int rcpt;
    private int accepted;
    private String results;

    /** flag (passed false by the callers) is kept for the callers' signature; its use is unknown. */
    SMTPEngine(String apn, String apnUser, String apnPwd, String smtpUser, String smtpPwd, String smtpHost,
            int smtpPort, boolean flag, int networkMode, SMTPListener l) {
        user = smtpUser == null ? "" : smtpUser;
        pwd = smtpPwd == null ? "" : smtpPwd;
        host = smtpHost;
        port = smtpPort;
        listener = l;
    }

    /** Sends the MIME message from the sender to the addresses in to. */
    void send(InputStream mimeMessage, String sender, Vector to) {
        disconnect();
        message = mimeMessage;
        from = sender.indexOf('@') >= 0 ? sender : sender + "@" + host;
        this.to = to;
        rcpt = 0;
        accepted = 0;
        results = "";
        step = 0;
        line.reset();
        socket = new SocketEngine(host, port, this);
    }

    void disconnect() {
        if (socket != null)
            socket.close();
        socket = null;
    }

    void destroy() {
        disconnect();
        listener = null;
    }

    public void socketOnConnect(SocketEngine s) {
        // the server's greeting follows
    }

    public void socketOnError(SocketEngine s, IOException e) {
        if (s == socket) {
            FactoryLogger.getLogger().write(2, "ENG_ADP", e);
            done(-4);
        }
    }

    /** Collects lines; a reply ends with the line that has a space after its code. */
    public void socketOnData(SocketEngine s, byte[] data, int len) {
        for (int i = 0; i < len && s == socket; i++) {
            line.write(data[i]);
            if (data[i] == '\n') {
                String l = line.toString().trim();
                line.reset();
                if (l.length() >= 3 && (l.length() == 3 || l.charAt(3) == ' '))
                    reply(Integer.parseInt(l.substring(0, 3)));
            }
        }
    }

    private void reply(int code) {
        if (listener != null)
            listener.smtpPing();
        if (step == 4) {
            results += (rcpt > 0 ? ";" : "") + to.elementAt(rcpt) + "=" + code;
            if (code / 100 == 2)
                accepted++;
            if (++rcpt < to.size())
                command("RCPT TO:<" + to.elementAt(rcpt) + ">", 4);
            else if (accepted > 0)
                command("DATA", 5);
            else
                done(-2);
        } else if (code >= 400) {
            FactoryLogger.getLogger().write(2, "ENG_ADP", "SMTP step " + step + " refused: " + code);
            done(-2);
        } else if (step == 0) {
            command("EHLO localhost", 1);
        } else if (step == 1 && user.length() > 0) {
            byte[] auth = ("\0" + user + "\0" + pwd).getBytes();
            command("AUTH PLAIN " + new String(new Base64Encoder().encode(auth, false)), 2);
        } else if (step <= 2) {
            command("MAIL FROM:<" + from + ">", 3);
        } else if (step == 3) {
            command("RCPT TO:<" + to.elementAt(0) + ">", 4);
        } else if (step == 5) {
            step = 6;
            try {
                // lines starting with a dot get another one
                String body = new String(message.readAllBytes(), "ISO-8859-1").replace("\n.", "\n..");
                socket.send(body.getBytes("ISO-8859-1"));
                socket.send((body.endsWith("\r\n") ? ".\r\n" : "\r\n.\r\n").getBytes());
            } catch (IOException e) {
                FactoryLogger.getLogger().write(2, "ENG_ADP", e);
                done(-8);
            }
        } else {
            socket.send("QUIT\r\n".getBytes());
            done(0);
        }
    }

    private void command(String cmd, int next) {
        step = next;
        socket.send((cmd + "\r\n").getBytes());
    }

    private void done(int error) {
        disconnect();
        if (listener != null)
            listener.smtpOnSend(error, error == 0 ? results : null);
    }
}
