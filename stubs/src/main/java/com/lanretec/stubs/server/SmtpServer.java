// Stands in for the SMTP side of an ALU voicemail server, where the client deposits voice messages:
// EHLO, AUTH PLAIN (a mailbox and its PIN), MAIL, RCPT (an address whose local part names a
// mailbox), DATA, QUIT. A message goes into each recipient's mailbox as a new unread
// voice message: its audio (the body) and its X-DURATION.
package com.lanretec.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmtpServer {
    public static final int PORT = 18025;

    private final ServerSocket server;

    /** Listens on the loopback port and serves every connection on its own thread until close(). */
    public SmtpServer(int port) throws IOException {
        server = StubServer.listen(port, "smtp", SmtpServer::session);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private static void session(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            reply(out, "220 localhost ESMTP voicemail deposit");
            List<Mailbox> to = new ArrayList<>();
            for (String line; (line = in.readLine()) != null;) {
                String cmd = (line.length() > 4 ? line.substring(0, 4) : line).toUpperCase();
                String arg = line.length() > 5 ? line.substring(5).trim() : "";
                if (cmd.equals("EHLO")) {
                    reply(out, "250-localhost\r\n250 AUTH PLAIN");
                } else if (cmd.equals("AUTH")) {
                    String[] a = new String(Base64.getDecoder().decode(arg.substring(arg.indexOf(' ') + 1)), StandardCharsets.UTF_8).split("\0", -1);
                    Mailbox mb = a.length == 3 ? Mailbox.open(a[1]) : null;
                    reply(out, mb != null && mb.checkPassword(a[2]) ? "235 authenticated" : "535 invalid user or password");
                } else if (cmd.equals("MAIL")) {
                    to.clear();
                    reply(out, "250 OK");
                } else if (cmd.equals("RCPT")) {
                    Mailbox mb = Mailbox.open(user(arg));
                    if (mb != null)
                        to.add(mb);
                    reply(out, mb != null ? "250 OK" : "550 no such mailbox");
                } else if (cmd.equals("DATA")) {
                    if (to.isEmpty()) {
                        reply(out, "503 no valid recipients");
                        continue;
                    }
                    reply(out, "354 end with <CRLF>.<CRLF>");
                    StringBuilder msg = new StringBuilder();
                    for (String l; (l = in.readLine()) != null && !l.equals(".");)
                        msg.append(l.startsWith(".") ? l.substring(1) : l).append("\r\n");
                    deposit(msg.toString(), to);
                    to.clear();
                    reply(out, "250 stored");
                } else if (cmd.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else {
                    reply(out, "500 unknown command");
                }
            }
        } catch (IOException | RuntimeException e) {
            // the client is gone or sent something unreadable
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    /** The local part of an address like "TO:<5551002@localhost>" or "Name <5551002@host>". */
    private static String user(String address) {
        String a = address.substring(address.indexOf('<') + 1);
        a = a.indexOf('>') >= 0 ? a.substring(0, a.indexOf('>')) : a;
        a = a.substring(a.indexOf(':') + 1);
        return (a.indexOf('@') >= 0 ? a.substring(0, a.indexOf('@')) : a).trim();
    }

    /**
     * Stores the message, a single part as clients send it, in each mailbox as a new voice message:
     * its body is the audio in Base64.
     */
    private static void deposit(String msg, List<Mailbox> to) {
        int end = msg.indexOf("\r\n\r\n");
        Map<String, String> headers = new HashMap<>();
        for (String l : (end < 0 ? msg : msg.substring(0, end)).split("\r\n"))
            if (l.indexOf(':') > 0)
                headers.put(l.substring(0, l.indexOf(':')).trim().toLowerCase(), l.substring(l.indexOf(':') + 1).trim());
        byte[] audio = Base64.getMimeDecoder().decode(end < 0 ? "" : msg.substring(end + 4));
        for (Mailbox mb : to)
            mb.addMessage("voice", user(headers.getOrDefault("from", "")), System.currentTimeMillis(),
                    Integer.parseInt(headers.getOrDefault("x-duration", "0")), Map.of("voice.amr", audio));
    }
}
