// Stands in for the SMTP side of an ALU voicemail server, where the client deposits voice messages:
// EHLO/HELO, AUTH PLAIN (a mailbox and its PIN), MAIL, RCPT (an address whose local part names a
// mailbox), DATA, RSET, NOOP, QUIT. A message goes into each recipient's mailbox as a new unread
// voice message: its audio (the body, or the first part that is not text) and its X-DURATION.
package com.lanretec.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmtpServer {
    public static final int PORT = 18025;

    private final ServerSocket server;

    /** Listens on the loopback port and serves every connection on its own thread until close(). */
    public SmtpServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> session(s), "smtp session").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, "smtp server");
        t.start();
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
                } else if (cmd.equals("HELO") || cmd.equals("NOOP")) {
                    reply(out, "250 OK");
                } else if (cmd.equals("AUTH")) {
                    String[] a = new String(Base64.getDecoder().decode(arg.substring(arg.indexOf(' ') + 1)), StandardCharsets.UTF_8).split("\0", -1);
                    Mailbox mb = a.length == 3 ? Mailbox.open(a[1]) : null;
                    reply(out, mb != null && mb.checkPassword(a[2]) ? "235 authenticated" : "535 invalid user or password");
                } else if (cmd.equals("MAIL") || cmd.equals("RSET")) {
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
                    deposit(new Part(msg.toString()), to);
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

    /** Stores the message in each mailbox as a new voice message. */
    private static void deposit(Part msg, List<Mailbox> to) {
        Part audio = msg;
        for (Part p : msg.parts())
            if (!p.type().startsWith("text/")) {
                audio = p;
                break;
            }
        String duration = audio.headers.getOrDefault("x-duration", msg.headers.getOrDefault("x-duration", "0"));
        String file = "voice." + (audio.type().equals("audio/wav") ? "wav" : "amr");
        for (Mailbox mb : to) {
            Map<String, byte[]> parts = new HashMap<>();
            parts.put(file, audio.content());
            mb.addMessage("voice", user(msg.headers.getOrDefault("from", "")), System.currentTimeMillis(), Integer.parseInt(duration.trim()), parts);
        }
    }

    /** A MIME entity with CRLF line ends: its headers (names in lower case) and body. */
    private static final class Part {
        final Map<String, String> headers = new HashMap<>();
        final String body;

        Part(String text) {
            int end = text.indexOf("\r\n\r\n");
            body = end < 0 ? "" : text.substring(end + 4);
            String key = null;
            for (String l : (end < 0 ? text : text.substring(0, end)).split("\r\n")) {
                if (!l.isEmpty() && (l.charAt(0) == ' ' || l.charAt(0) == '\t') && key != null) {
                    headers.put(key, headers.get(key) + " " + l.trim());
                } else if (l.indexOf(':') > 0) {
                    key = l.substring(0, l.indexOf(':')).trim().toLowerCase();
                    headers.put(key, l.substring(l.indexOf(':') + 1).trim());
                }
            }
        }

        String type() {
            return headers.getOrDefault("content-type", "text/plain").split(";")[0].trim().toLowerCase();
        }

        /** The parts of a multipart, none for a single part. */
        List<Part> parts() {
            List<Part> out = new ArrayList<>();
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(headers.getOrDefault("content-type", ""));
            if (type().startsWith("multipart/") && b.find()) {
                String[] chunks = body.split("(^|\r\n)--" + Pattern.quote(b.group(1)));
                for (int i = 1; i < chunks.length && !chunks[i].startsWith("--"); i++)
                    out.add(new Part(chunks[i].substring(chunks[i].indexOf("\r\n") + 2)));
            }
            return out;
        }

        byte[] content() {
            if ("base64".equalsIgnoreCase(headers.getOrDefault("content-transfer-encoding", "").trim()))
                return Base64.getMimeDecoder().decode(body);
            return body.getBytes(StandardCharsets.ISO_8859_1);
        }
    }
}
