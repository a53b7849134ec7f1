// Stands in for the Acision voicemail server: XML over HTTP under http://localhost:18081/<user>/,
// basic authentication with the mailbox PIN, answered from and applied to the Mailbox files.
// Deleting moves a message to folder/Deleted; a batch delete there removes it for good.
package com.lanretec.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AcisionServer {
    public static final int PORT = 18081;
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
    /** Acision greeting names and the Mailbox names of the same greetings; others are kept as named. */
    private static final String[][] GREETINGS = {
        {"Normal Greeting", "Personal"},
        {"Voice Signature", "StandardWithName"},
        {"Temporary Greeting", "ExtendedAbsence"},
    };

    private final HttpServer server;

    public AcisionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/", 3);
        Mailbox mb = path.length > 1 ? Mailbox.open(path[1]) : null;
        String rest = path.length > 2 ? path[2] : "";
        boolean post = ex.getRequestMethod().equals("POST");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        if (mb == null || !authorized(ex, mb)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"vvm\"");
            status = reply(ex, 401, "text/plain", new byte[0]);
        } else {
            try {
                status = route(ex, mb, rest, post, body);
            } catch (RuntimeException e) {
                status = reply(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        }
        System.out.println("acision " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }

    private static boolean authorized(HttpExchange ex, Mailbox mb) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic "))
            return false;
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        return pair.equals(mb.getUser() + ":" + mb.getPassword());
    }

    private int route(HttpExchange ex, Mailbox mb, String rest, boolean post, String body) throws IOException {
        String[] p = rest.split("/");
        String what = p[0].toLowerCase();
        if (!post && what.equals("inventory")) {
            long used = mb.getUsed();
            return xml(ex, "<INVENTORY><QUOTA><SPACEUSED>" + used + "</SPACEUSED><SPACEAVAILABLE>"
                    + Math.max(0, mb.getQuota() - used) + "</SPACEAVAILABLE></QUOTA></INVENTORY>");
        }
        if (what.equals("inbox") && p.length == 1)
            return post ? updateMessages(ex, mb, body) : xml(ex, "<INBOX>" + list(mb, false) + "</INBOX>");
        if (!post && what.equals("inbox") && p.length == 2)
            return partList(ex, mb, p[1]);
        if (!post && what.equals("inbox") && p.length == 3) {
            Mailbox.Message m = mb.getMessage(p[1]);
            int i = Integer.parseInt(p[2]) - 1;
            if (m == null || i < 0 || i >= m.parts.size())
                return reply(ex, 404, "text/plain", new byte[0]);
            return reply(ex, 200, Mailbox.contentType(m.parts.get(i)), mb.readPart(m.uid, m.parts.get(i)));
        }
        if (what.equals("greeting") && p.length == 1)
            return post ? updateGreetings(ex, mb, body) : xml(ex, "<greetings>" + greetings(mb) + "</greetings>");
        if (!post && what.equals("greeting") && p.length == 2) {
            byte[] audio = mb.readGreeting(toMailbox(p[1]));
            return audio == null ? reply(ex, 404, "text/plain", new byte[0]) : reply(ex, 200, "audio/amr", audio);
        }
        if (post && what.equals("settings")) {
            String pin = field(body, "newpin", "New Pin");
            if (pin == null || !pin.matches("\\d{4,8}"))
                return reply(ex, 400, "text/plain", new byte[0]);
            mb.setPassword(pin);
            return xml(ex, "<pinchange><status>OK</status></pinchange>");
        }
        if (rest.equalsIgnoreCase("folder/Deleted")) {
            if (!post)
                return xml(ex, "<DELETED>" + list(mb, true) + "</DELETED>");
            for (String msg : blocks(body, "msg"))
                if ("delete".equalsIgnoreCase(field(msg, "action"))) {
                    Mailbox.Message m = mb.getMessage(field(msg, "uid"));
                    if (m != null && m.isDeleted())
                        mb.remove(m.uid);
                }
            return xml(ex, "<messages_update><status>OK</status></messages_update>");
        }
        return reply(ex, 404, "text/plain", new byte[0]);
    }

    /** The messages in the inbox (deleted false) or in the Deleted folder. */
    private static String list(Mailbox mb, boolean deleted) {
        StringBuilder sb = new StringBuilder();
        for (Mailbox.Message m : mb.listMessages()) {
            if (m.isDeleted() != deleted)
                continue;
            sb.append("<MSG><UID>").append(m.uid).append("</UID><UNREAD>").append(m.isSeen() ? "NO" : "YES")
                .append("</UNREAD><CALLID>tel:").append(m.from).append("</CALLID><DATE>")
                .append(DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(m.date).atOffset(ZoneOffset.UTC)))
                .append("</DATE><TYPE>").append(m.type.equals("missed") ? "MISSEDCALL" : m.type.toUpperCase())
                .append("</TYPE><AVAILABLE>TRUE</AVAILABLE></MSG>");
        }
        return sb.toString();
    }

    private static int partList(HttpExchange ex, Mailbox mb, String uid) throws IOException {
        Mailbox.Message m = mb.getMessage(uid);
        if (m == null)
            return reply(ex, 404, "text/plain", new byte[0]);
        StringBuilder sb = new StringBuilder("<MSG><UID>" + uid + "</UID><attachments>");
        for (int i = 0; i < m.parts.size(); i++) {
            String part = m.parts.get(i);
            String name = part.equals(m.mediaPart())
                    ? m.type.substring(0, 1).toUpperCase() + m.type.substring(1) + "-Message" : part;
            sb.append("<attachment><PART>").append(i + 1).append("</PART><FILENAME>").append(name)
                .append("</FILENAME></attachment>");
        }
        return xml(ex, sb.append("</attachments></MSG>").toString());
    }

    private static int updateMessages(HttpExchange ex, Mailbox mb, String body) throws IOException {
        for (String msg : blocks(body, "msg")) {
            String uid = field(msg, "uid");
            String action = String.valueOf(field(msg, "action")).toLowerCase();
            boolean known = mb.getMessage(uid) != null;
            if (known && action.equals("read"))
                mb.setFlag(uid, Mailbox.FLAG_SEEN, true);
            else if (known && action.equals("unread"))
                mb.setFlag(uid, Mailbox.FLAG_SEEN, false);
            else if (known && action.equals("delete"))
                mb.delete(uid);
            else
                return reply(ex, 404, "text/plain", new byte[0]);
        }
        return xml(ex, "<messages_update><status>OK</status></messages_update>");
    }

    private static String greetings(Mailbox mb) {
        StringBuilder sb = new StringBuilder();
        Set<String> active = mb.getActiveGreetings();
        for (String g : mb.listGreetings())
            sb.append("<greeting><Name>").append(toAcision(g)).append("</Name><status>")
                .append(active.contains(g) ? "active" : "inactive").append("</status></greeting>");
        return sb.toString();
    }

    /** Uploads (with data) and activations; an unknown greeting without data gives 404. */
    private static int updateGreetings(HttpExchange ex, Mailbox mb, String body) throws IOException {
        for (String g : blocks(body, "greeting")) {
            String name = toMailbox(field(g, "name"));
            String action = String.valueOf(field(g, "action")).toLowerCase();
            String data = field(g, "data");
            if (data != null)
                mb.setGreeting(name, Base64.getMimeDecoder().decode(data));
            else if (mb.readGreeting(name) == null)
                return reply(ex, 404, "text/plain", new byte[0]);
            if (action.equals("activate") || action.equals("deactivate"))
                mb.setGreetingActive(name, action.equals("activate"));
        }
        return xml(ex, "<greeting_update><status>OK</status></greeting_update>");
    }

    private static String toMailbox(String acision) {
        for (String[] g : GREETINGS)
            if (g[0].equalsIgnoreCase(acision))
                return g[1];
        return acision;
    }

    private static String toAcision(String mailbox) {
        for (String[] g : GREETINGS)
            if (g[1].equals(mailbox))
                return g[0];
        return mailbox;
    }

    /** Contents of every <tag>...</tag> (case ignored), old and new request formats alike. */
    private static List<String> blocks(String xml, String tag) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(xml);
        while (m.find())
            out.add(m.group(1));
        return out;
    }

    /** Trimmed content of the first of the tags found, or null. */
    private static String field(String xml, String... tags) {
        for (String t : tags) {
            List<String> b = blocks(xml, t);
            if (!b.isEmpty())
                return b.get(0).trim();
        }
        return null;
    }

    private static int xml(HttpExchange ex, String body) throws IOException {
        return reply(ex, 200, "text/xml", (XML + body).getBytes(StandardCharsets.UTF_8));
    }

    private static int reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return status;
    }
}
