// Stands in for the IMAP side of an ALU voicemail server: LOGIN, SELECT INBOX, FETCH of headers,
// structure and parts, STORE of \Seen and \Deleted, EXPUNGE, and GETMETADATA / SETMETADATA on the
// /private/vendor/vendor.alu/messaging/ entries (limits, audio types, greeting type, extended
// absence status, greeting bodies, TUI password), all on the shared Mailbox files.
package com.lanretec.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImapServer {
    public static final int PORT = 18143;
    private static final String PATH = "/private/vendor/vendor.alu/messaging/";
    private static final String BOUNDARY = "vvm-part-boundary";
    private static final Pattern TOKEN = Pattern.compile("\\(|\\)|\"[^\"]*\"|\\{\\d+\\}|[^\\s()]+");

    private final ServerSocket server;

    /** Listens on the loopback port and serves every connection on its own thread until close(). */
    public ImapServer(int port) throws IOException {
        server = StubServer.listen(port, "imap", s -> new Session(s).run());
    }

    /** The port listened on (the one given, or the one picked for port 0). */
    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    /** One client connection. */
    private static class Session {
        private final Socket socket;
        private InputStream in;
        private OutputStream out;
        private Mailbox mb;
        /** Uids of the selected INBOX by sequence number - 1. */
        private List<String> uids;

        Session(Socket s) {
            socket = s;
        }

        void run() {
            try (Socket s = socket) {
                in = new BufferedInputStream(s.getInputStream());
                out = s.getOutputStream();
                send("* OK IMAP4rev1 METADATA voicemail server ready");
                for (String line; (line = readLine()) != null;) {
                    List<Object> args = new ArrayList<>();
                    Matcher m = TOKEN.matcher(line);
                    while (m.find())
                        args.add(m.group());
                    if (args.size() < 2) {
                        send("* BAD missing command");
                        continue;
                    }
                    String tag = (String) args.remove(0);
                    String cmd = ((String) args.remove(0)).toUpperCase();
                    if (cmd.equals("UID") && !args.isEmpty())
                        cmd = "UID " + ((String) args.remove(0)).toUpperCase();
                    readLiterals(args);
                    String result = command(cmd, args);
                    send(tag + " " + result);
                }
            } catch (IOException | RuntimeException e) {
                // the client is gone or sent something unreadable
            }
        }

        /** Runs one command and returns its completion ("OK ...", "NO ..." or "BAD ..."). */
        private String command(String cmd, List<Object> a) throws IOException {
            if (cmd.equals("LOGIN")) {
                Mailbox m = a.size() == 2 ? Mailbox.open(str(a.get(0))) : null;
                if (m == null || !m.checkPassword(str(a.get(1))))
                    return "NO [AUTHENTICATIONFAILED] invalid user or password";
                mb = m;
                return "OK LOGIN completed";
            }
            if (mb == null)
                return "NO not logged in";
            switch (cmd) {
            case "SELECT":
                if (a.isEmpty() || !str(a.get(0)).equalsIgnoreCase("INBOX"))
                    return "NO no such mailbox";
                uids = new ArrayList<>();
                for (Mailbox.Message m : mb.listMessages())
                    uids.add(m.uid);
                // Of the untagged replies IMAP requires on SELECT, only EXISTS and the UIDVALIDITY
                // code are sent here; FLAGS and RECENT are left out.
                send("* " + uids.size() + " EXISTS");
                send("* OK [UIDVALIDITY " + mb.getSetting("uidValidity", "1") + "] UIDs valid");
                return "OK [READ-WRITE] SELECT completed";
            case "FETCH":
            case "UID FETCH":
                if (uids == null || a.size() < 2)
                    return "BAD FETCH needs a selected mailbox, a set and items";
                for (int seq : set(str(a.get(0)), cmd.startsWith("UID")))
                    fetch(seq, a.get(1));
                return "OK FETCH completed";
            // Unlike IMAP, no untagged FETCH with the new flags follows, whether or not the
            // operation ends in .SILENT, and STORE without UID is not accepted.
            case "UID STORE":
                if (uids == null || a.size() < 3)
                    return "BAD STORE needs a selected mailbox, a set, an operation and flags";
                // Any operation not starting with "+" clears the listed flags, so FLAGS, which
                // replaces the whole flag set in IMAP, acts here like -FLAGS.
                String op = str(a.get(1)).toUpperCase();
                for (int seq : set(str(a.get(0)), true))
                    for (Object f : list(a.get(2)))
                        mb.setFlag(uids.get(seq - 1), str(f), op.startsWith("+"));
                return "OK STORE completed";
            case "EXPUNGE":
                if (uids == null)
                    return "BAD no mailbox selected";
                List<String> gone = mb.expunge();
                for (int i = 0; i < uids.size();) {
                    if (gone.contains(uids.get(i))) {
                        uids.remove(i);
                        send("* " + (i + 1) + " EXPUNGE");
                    } else {
                        i++;
                    }
                }
                return "OK EXPUNGE completed";
            case "GETMETADATA":
                // The mailbox argument is skipped and the reply always names INBOX, unlike the
                // METADATA extension, which answers for the mailbox given.
                return getMetadata(a.size() < 2 ? new ArrayList<>() : list(a.get(1)));
            case "SETMETADATA":
                return a.size() < 2 ? "BAD SETMETADATA needs a mailbox and entries" : setMetadata(list(a.get(1)));
            // CAPABILITY, NOOP, LOGOUT, CLOSE and plain STORE all end here with BAD; LOGOUT gets
            // neither the BYE nor the closing of the connection that IMAP requires.
            default:
                return "BAD unknown command " + cmd;
            }
        }

        // ------------------------------------------------------------------ metadata

        private String getMetadata(List<Object> paths) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write("* METADATA INBOX (".getBytes());
            for (int i = 0; i < paths.size(); i++) {
                String path = str(paths.get(i));
                String name = path.startsWith(PATH) ? path.substring(PATH.length()) : path;
                String active = mb.getActiveGreeting();
                String value;
                switch (name) {
                case "MinPasswordDigits": value = mb.getSetting(name, "4"); break;
                case "MaxPasswordDigits": value = mb.getSetting(name, "8"); break;
                case "MaxGreetingLength": value = mb.getSetting(name, "60"); break;
                case "MaxRecordedNameLength": value = mb.getSetting(name, "10"); break;
                case "AudioAcceptTypes": value = mb.getSetting(name, "audio/amr"); break;
                case "EAGStatus": value = active.equals("ExtendedAbsence") ? "ON" : "OFF"; break;
                case "GreetingType": value = active.isEmpty() ? "StandardWithNumber" : active; break;
                default: value = null;
                }
                b.write(((i > 0 ? " " : "") + path + " ").getBytes());
                if (value != null) {
                    b.write(('"' + value + '"').getBytes());
                    continue;
                }
                byte[] audio = greetingName(name) == null ? null : mb.readGreeting(greetingName(name));
                // An unknown or unrecorded entry fails the whole command, and the entries already
                // built up are never sent, where the METADATA extension replies NIL for an entry
                // that does not exist.
                if (audio == null)
                    return "NO no such entry " + path;
                byte[] type = "Content-Type: audio/amr\n\n".getBytes();
                b.write(("{" + (type.length + audio.length) + "}\r\n").getBytes());
                b.write(type);
                b.write(audio);
            }
            b.write(")\r\n".getBytes());
            out.write(b.toByteArray());
            return "OK GETMETADATA completed";
        }

        private String setMetadata(List<Object> entries) {
            for (int i = 0; i + 1 < entries.size(); i += 2) {
                String path = str(entries.get(i));
                String name = path.startsWith(PATH) ? path.substring(PATH.length()) : path;
                Object v = entries.get(i + 1);
                // A NIL value, which removes an entry in the METADATA extension, arrives here as
                // the text NIL and is stored or activated as that text.
                String value = v instanceof byte[] ? null : str(v);
                if (name.equals("EAGStatus")) {
                    if (value.equalsIgnoreCase("ON"))
                        mb.activateGreeting("ExtendedAbsence");
                    else if (mb.getActiveGreeting().equals("ExtendedAbsence"))
                        mb.activateGreeting("");
                } else if (name.equals("GreetingType")) {
                    mb.activateGreeting(value.equals("StandardWithNumber") ? "" : value);
                } else if (name.equals("TUIPassword")) {
                    mb.setPassword(value);
                } else if (name.equals("AudioAcceptTypes")) {
                    mb.setSetting(name, value);
                } else if (greetingName(name) != null && v instanceof byte[]) {
                    // the literal holds "Content-Type: <mime>\n\n" before the audio
                    byte[] body = (byte[]) v;
                    int start = new String(body, StandardCharsets.ISO_8859_1).indexOf("\n\n") + 2;
                    mb.setGreeting(greetingName(name), Arrays.copyOfRange(body, start, body.length));
                } else {
                    return "NO cannot set " + path;
                }
            }
            return "OK SETMETADATA completed";
        }

        /** The Mailbox greeting behind a metadata entry name, or null when it names none. */
        private static String greetingName(String name) {
            if (name.equals("RecordedName"))
                return "StandardWithName";
            return name.startsWith("Greetings/") ? name.substring("Greetings/".length()) : null;
        }

        // ------------------------------------------------------------------ messages

        /** Sequence numbers of a set "n" or "lo:hi" of sequence numbers, or of uids when byUid. */
        private List<Integer> set(String s, boolean byUid) {
            List<Integer> seqs = new ArrayList<>();
            // Only a single number or one lo:hi range is read; IMAP also allows comma-separated
            // lists and "*" for the highest number, and here "*" makes parseInt throw, which ends
            // the session.
            String[] lh = s.split(":");
            for (int seq = 1; seq <= uids.size(); seq++) {
                int n = byUid ? Integer.parseInt(uids.get(seq - 1)) : seq;
                if (n >= Integer.parseInt(lh[0]) && n <= Integer.parseInt(lh[lh.length - 1]))
                    seqs.add(seq);
            }
            return seqs;
        }

        private void fetch(int seq, Object items) throws IOException {
            Mailbox.Message m = mb.getMessage(uids.get(seq - 1));
            if (m == null)
                return;
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(("* " + seq + " FETCH (UID " + m.uid).getBytes());
            for (Object o : list(items)) {
                String item = str(o).toUpperCase();
                if (item.equals("FLAGS")) {
                    b.write((" FLAGS (" + String.join(" ", m.flags) + ")").getBytes());
                } else if (item.equals("BODYSTRUCTURE")) {
                    b.write((" BODYSTRUCTURE " + structure(m)).getBytes());
                } else if (item.startsWith("BODY.PEEK[") || item.startsWith("BODY[")) {
                    String sec = item.substring(item.indexOf('[') + 1, item.indexOf(']'));
                    byte[] data = section(m, sec);
                    b.write((" BODY[" + sec + "] {" + data.length + "}\r\n").getBytes());
                    b.write(data);
                }
            }
            b.write(")\r\n".getBytes());
            out.write(b.toByteArray());
        }

        /** A message with several part files is multipart/mixed, else a single part. */
        private static boolean multipart(Mailbox.Message m) {
            return m.parts.size() > 1;
        }

        private String partHeader(Mailbox.Message m, int i) {
            if (m.parts.isEmpty())
                return "Content-Type: text/plain\r\n";
            String p = m.parts.get(i);
            String type = Mailbox.contentType(p);
            String h = "Content-Type: " + type + "\r\n";
            if (type.startsWith("text/"))
                return h + "Content-Transfer-Encoding: 8bit\r\nX-ALU-COMP-REASON: VTT\r\n";
            h += "Content-Transfer-Encoding: base64\r\nContent-Disposition: attachment; filename=" + p + "\r\n";
            return type.startsWith("audio/") ? h + "X-DURATION: " + m.duration + "\r\n" : h;
        }

        private byte[] partBody(Mailbox.Message m, int i) {
            if (m.parts.isEmpty())
                return new byte[0];
            String p = m.parts.get(i);
            byte[] raw = mb.readPart(m.uid, p);
            if (Mailbox.contentType(p).startsWith("text/"))
                return raw;
            return Base64.getMimeEncoder().encode(raw);
        }

        /** The message headers; a message that is not voice says NONVOICE (ALU clients skip it). */
        private byte[] header(Mailbox.Message m) {
            String context = m.type.equals("voice") ? "voice-message" : "NONVOICE " + m.type + "-message";
            String h = "From: " + m.from + "@localhost\r\nTo: " + mb.getUser() + "@localhost\r\n"
                    + "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(m.date).atOffset(ZoneOffset.UTC))
                    + "\r\nSubject: " + m.type + " message\r\nMessage-Context: " + context + "\r\nMIME-Version: 1.0\r\n";
            h += multipart(m) ? "Content-Type: multipart/mixed; boundary=" + BOUNDARY + "\r\n" : partHeader(m, 0);
            return (h + "\r\n").getBytes(StandardCharsets.UTF_8);
        }

        /** BODY[section] for HEADER, n.MIME (the headers of part n) or n (its body as sent). */
        private byte[] section(Mailbox.Message m, String sec) {
            if (sec.equals("HEADER"))
                return header(m);
            if (sec.endsWith(".MIME"))
                return (partHeader(m, Integer.parseInt(sec.substring(0, sec.length() - 5)) - 1) + "\r\n").getBytes();
            return partBody(m, Integer.parseInt(sec) - 1);
        }

        private String structure(Mailbox.Message m) {
            StringBuilder s = new StringBuilder("(");
            for (int i = 0; i < Math.max(1, m.parts.size()); i++) {
                String type = m.parts.isEmpty() ? "text/plain" : Mailbox.contentType(m.parts.get(i));
                int slash = type.indexOf('/');
                boolean text = type.startsWith("text/");
                byte[] body = partBody(m, i);
                s.append(multipart(m) ? "(" : "").append('"').append(type, 0, slash).append("\" \"").append(type.substring(slash + 1))
                        .append(text ? "\" (\"charset\" \"utf-8\")" : "\" NIL").append(" NIL NIL \"")
                        .append(text ? "8bit" : "base64").append("\" ").append(body.length)
                        .append(text ? " " + new String(body).split("\n", -1).length : "").append(multipart(m) ? ")" : "");
            }
            return s.append(multipart(m) ? " \"mixed\" (\"boundary\" \"" + BOUNDARY + "\"))" : ")").toString();
        }

        // ------------------------------------------------------------------ reading and writing

        private void send(String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** A line without its CRLF, null at the end of the stream. */
        private String readLine() throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != '\n';) {
                if (c < 0)
                    return null;
                if (c != '\r')
                    b.write(c);
            }
            return b.toString(StandardCharsets.ISO_8859_1);
        }

        /**
         * Replaces a trailing literal "{n}" by its n bytes (after the "+" continuation) and
         * tokenizes the rest of the command line after it; then folds parentheses into lists.
         */
        private void readLiterals(List<Object> args) throws IOException {
            while (!args.isEmpty() && args.get(args.size() - 1) instanceof String && ((String) args.get(args.size() - 1)).matches("\\{\\d+\\}")) {
                String lit = (String) args.remove(args.size() - 1);
                send("+ ready for literal data");
                byte[] data = in.readNBytes(Integer.parseInt(lit.substring(1, lit.length() - 1)));
                args.add(data);
                Matcher m = TOKEN.matcher(readLine());
                while (m.find())
                    args.add(m.group());
            }
            List<List<Object>> stack = new ArrayList<>();
            stack.add(new ArrayList<>());
            for (Object o : args) {
                if ("(".equals(o)) {
                    stack.add(new ArrayList<>());
                } else if (")".equals(o) && stack.size() > 1) {
                    List<Object> l = stack.remove(stack.size() - 1);
                    stack.get(stack.size() - 1).add(l);
                } else {
                    stack.get(stack.size() - 1).add(o);
                }
            }
            while (stack.size() > 1)
                stack.get(stack.size() - 2).add(stack.remove(stack.size() - 1));
            args.clear();
            args.addAll(stack.get(0));
        }

        /** An argument as a list: a parenthesized list, or a single item. */
        @SuppressWarnings("unchecked")
        private static List<Object> list(Object o) {
            if (o instanceof List)
                return (List<Object>) o;
            List<Object> l = new ArrayList<>();
            l.add(o);
            return l;
        }

        /** An atom or a quoted string without its quotes. */
        private static String str(Object o) {
            String s = String.valueOf(o);
            return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
        }
    }
}
