package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.utils.Base64Encoder;
import com.lanretec.framework.utils.CommonUtils;
import com.lanretec.framework.utils.EventDispatcher;
import com.lanretec.framework.utils.StandardDateParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * IMAP base of a protocol adapter. Every command carries the tag "vvmqw" and imapState tells
 * what its reply completes. Replies are cut into responses (a line with its literals); untagged
 * ones are collected until the tagged line, which goes to checkResponse() and then, when that
 * returns 1, to parseResponse() with the collected data (or the tagged line when there is none).
 * A body literal (states 7 and 35) goes to parseResponse() in raw socket chunks as they come; the
 * bytes after it come back in an EventWrapper(100) and are read as if just received.
 *
 * States: 1 waiting for the server greeting, 3 LOGIN, 37 after login (the next step is the
 * session), 36 SELECT, 5 FETCH of the headers, 8 FETCH of a body structure, 9 FETCH of the parts'
 * MIME headers, 7/35/40 FETCH of a part (reply started, literal under way, literal done), 10 STORE
 * \Seen, 11 STORE \Deleted, 12 EXPUNGE, 26/27 APPEND (sent, literal sent).
 */
abstract class IMAPAdapter extends VVMAdapter implements SocketEngine.SocketListener, EventDispatcher.DispatcherListener {
    static final String TAG = "vvmqw";
    private static final byte[] CRLF = { '\r', '\n' };

    /** One MIME part of the message being downloaded. The root holds the top-level parts. */
    static class MessageSection {
        /** IMAP part address, e.g. "2"; "1" for the body of a single-part message. */
        String address = "1";
        /** MIME type, e.g. "audio/amr". */
        String type = "";
        /** The message's content (voice, fax...) as opposed to extras like a transcription. */
        boolean main;
        /** To be downloaded. */
        boolean useful;
        /** Base64 transfer encoding: decoded on download. */
        boolean base64;
        /** Top-level parts of a multipart; null for a single part. */
        MessageSection[] subsections;
        /** The part's MIME headers. */
        Hashtable headers = new Hashtable();
        /** Where the part goes: the main part to the entry's attachment, others to memory. */
        OutputStream downData;
        /** Size of the part's literal, and bytes of it read (negative: lines still to skip). */
        int attachmentLength;
        int attachmentRead;
    }

    protected SocketEngine socketEngine;
    protected int imapState;
    /** The tagged line that completed the last command, with its CRLF. */
    protected ByteArrayOutputStream lastLineStream = new ByteArrayOutputStream();
    /** Target of the download under way (the entry's attachment). */
    protected OutputStream mainPart;
    protected MessageSection msgStructure;
    /** Index of the part being fetched. */
    protected int curAttachment;
    /** Literal sent on the server's "+" continuation, then CRLF. */
    protected InputStream upData;
    /** The SMTP server for deposits and its login (none when empty). */
    protected String smtpHost;
    protected int smtpPort;
    protected String smtpUser;
    protected String smtpPwd;
    /** Access point for the SMTP connection; a desktop has none, so they stay empty. */
    protected String apn = "";
    protected String apnUser = "";
    protected String apnPwd = "";

    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final ByteArrayOutputStream untagged = new ByteArrayOutputStream();
    /** Data received after a literal while its remainder waits in the dispatcher. */
    private final ByteArrayOutputStream held = new ByteArrayOutputStream();
    private boolean holding;
    private final Base64Encoder decoder = new Base64Encoder();
    /** Items of the FETCH response being read. */
    private Vector fetched;
    private boolean expunge;
    /** fetchPart, not fetchAttachments, is under way. */
    private boolean partOnly;

    // ---------------------------------------------------------------- session

    protected void loadSettings() {
        super.loadSettings();
        smtpHost = VVMSettings.get("PROTO_SMTP_HOST", strHost, protocol);
        smtpPort = VVMSettings.get("PROTO_SMTP_PORT", 25, protocol);
        smtpUser = VVMSettings.get("PROTO_SMTP_USERNAME", "", protocol);
        smtpPwd = VVMSettings.get("PROTO_SMTP_PASSWORD", "", protocol);
    }

    protected void connect() {
        closeSocket();
        EventDispatcher.cleanListenerQueue(this);
        input.reset();
        untagged.reset();
        held.reset();
        holding = false;
        expunge = false;
        partOnly = false;
        upData = null;
        imapState = 1;
        socketEngine = new SocketEngine(strHost, port, this);
    }

    /** Drops the connection and connects again within the same action. */
    protected void reconnect() {
        disconnect();
        resetConnectTimer();
        connect();
    }

    protected void disconnect() {
        closeSocket();
        imapState = 0;
    }

    public void destroy() {
        disconnect();
        EventDispatcher.cleanListenerQueue(this);
        super.destroy();
    }

    private void closeSocket() {
        if (socketEngine != null)
            socketEngine.close();
        socketEngine = null;
    }

    /** The server greeted: log in. */
    protected void login() {
        imapState = 3;
        send("LOGIN " + strUser + " " + strPwd);
    }

    /** Logged in: by default the session goes on at once. */
    protected void handleMetadata() {
        adapterOnConnect();
    }

    /** The line without its leading tag, so that it starts with " OK", " NO" or " BAD". */
    protected String removeTag(String line) {
        return line.startsWith(TAG) ? line.substring(TAG.length()) : line;
    }

    /** The server's greeting length limit (seconds) holds for every normal greeting type. */
    protected void limitAllNormalGreetings(int maxSeconds) {
        VVMSettings.set("PROTO_MAX_NORMAL_GREETING", maxSeconds, protocol);
    }

    /** The IMAP folder of a storage. */
    protected String getFolderName(String folder) {
        return folder.equalsIgnoreCase("INBOX") ? "INBOX" : folder;
    }

    /** The caller's number from a From header such as "Name <+1555@host>". */
    protected String normalizeFrom(String from) {
        return parseAddress(from);
    }

    /** A number as a mail address: with the server's domain unless it has one. */
    protected String appendDomain(String number) {
        return number.indexOf('@') >= 0 ? number : number + "@" + strHost;
    }

    private void send(String command) {
        socketEngine.send((TAG + " " + command + "\r\n").getBytes());
    }

    // ---------------------------------------------------------------- hooks

    protected void getHeaders() {
        imapState = 36;
        send("SELECT " + getFolderName(getStorageName()));
    }

    protected void fetchAttachments(VVMEntry remote, OutputStream out) {
        partOnly = false;
        curEntry = remote;
        mainPart = out;
        imapState = 8;
        send("UID FETCH " + remote.getRefId() + " (BODYSTRUCTURE)");
    }

    /** Fetches the part whose address the remote entry names into the local entry. */
    protected void fetchPart(VVMEntry local, VVMEntry remote) {
        partOnly = true;
        curEntry = local;
        mainPart = null;
        msgStructure = new MessageSection();
        MessageSection part = new MessageSection();
        part.address = remote.getValue("FIELD_MISSING_PART_FLAG", "");
        part.useful = true;
        part.downData = new ByteArrayOutputStream();
        msgStructure.subsections = new MessageSection[] { part };
        curAttachment = -1;
        nextPart();
    }

    protected void updateFlags(VVMEntry local, VVMEntry remote) {
        imapState = 10;
        send("UID STORE " + local.getRefId() + ((local.getFlags() & 1) != 0 ? " +" : " -") + "FLAGS.SILENT (\\Seen)");
    }

    protected void deleteEntry(VVMEntry local) {
        imapState = 11;
        send("UID STORE " + local.getRefId() + " +FLAGS.SILENT (\\Deleted)");
    }

    /** Appends the entry as a message to the action's folder; the literal follows on "+". */
    protected void upload(int flag, VVMEntry entry, InputStream is) {
        try {
            upData = makeMessage(flag, entry, is);
            imapState = 26;
            send("APPEND " + getFolderName(getStorageName()) + " {" + upData.available() + "}");
        } catch (IOException | java.io.UncheckedIOException e) {
            FactoryLogger.getLogger().write(2, LOG_TAG, e);
            endSession(-8);
        }
    }

    /** Expunges what was deleted, then ends. */
    protected void finalizeAction() {
        if (expunge) {
            expunge = false;
            imapState = 12;
            send("EXPUNGE");
        } else {
            endSession(0);
        }
    }

    /**
     * A message of entry for the server: its recipients and, Base64-encoded, the content of is.
     * flag is the upload flag, which does not change the message. A failed read of is throws
     * UncheckedIOException.
     */
    protected InputStream makeMessage(int flag, VVMEntry entry, InputStream is) {
        String to = "";
        String[] rcpt = CommonUtils.split(entry.getValue("TO_RECIPIENTS", ""), ';');
        for (int i = 0; i < rcpt.length; i++)
            to += (i > 0 ? ", " : "") + appendDomain(rcpt[i]);
        String mime = entry.getValue("MIME_TYPE", "");
        String head = "From: " + appendDomain(strUser) + "\r\nTo: " + to + "\r\nDate: "
                + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))
                + "\r\nSubject: voice message\r\nMessage-Context: voice-message\r\nMIME-Version: 1.0\r\nContent-Type: "
                + (mime.length() > 0 ? mime : "audio/amr") + "\r\nContent-Transfer-Encoding: base64\r\nX-DURATION: "
                + entry.getValue("DURATION", 0) + "\r\n\r\n";
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.writeBytes(head.getBytes());
        try {
            if (is != null)
                msg.writeBytes(new Base64Encoder().encode(is.readAllBytes(), true));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        msg.writeBytes(CRLF);
        return new ByteArrayInputStream(msg.toByteArray());
    }

    // ---------------------------------------------------------------- replies

    /** The tagged line's verdict: 1 carry on; else the session has ended. */
    protected int checkResponse() {
        String line = removeTag(new String(lastLineStream.toByteArray()));
        if (line.startsWith(" OK"))
            return 1;
        FactoryLogger.getLogger().write(2, LOG_TAG, "IMAP state " + imapState + ":" + line.trim());
        endSession(imapState == 3 ? -5 : -2);
        return -1;
    }

    /** Handles a reply by imapState (see the class comment); false stops reading. */
    protected boolean parseResponse(byte[] r, int off, int len) {
        switch (imapState) {
        case 3:
            handleMetadata();
            break;
        case 37:
            adapterOnConnect();
            break;
        case 36:
            int exists = 0;
            for (String l : new String(r, off, len).split("\n"))
                if (l.trim().endsWith(" EXISTS"))
                    exists = Integer.parseInt(l.trim().split(" ")[1]);
            tempMsgs = new VVMEntry[exists];
            if (exists == 0) {
                adapterOnFetchHeaders(tempMsgs);
            } else {
                imapState = 5;
                send("FETCH 1:" + exists + " (UID FLAGS BODYSTRUCTURE BODY.PEEK[HEADER])");
            }
            break;
        case 5:
            int[] p = { off };
            for (int i = 0; p[0] < off + len;) {
                if (fetchItems(parse(r, p, off + len, false)))
                    headerToEntryList(headers((String) item("BODY[HEADER]")), i++);
            }
            adapterOnFetchHeaders(tempMsgs);
            break;
        case 8:
            fetchItems(parse(r, new int[] { off }, off + len, false));
            msgStructure = structure((Vector) item("BODYSTRUCTURE"));
            String items = "";
            for (MessageSection s : parts())
                items += (items.length() > 0 ? " " : "") + "BODY.PEEK[" + mimeSection(s) + "]";
            imapState = 9;
            send("UID FETCH " + curEntry.getRefId() + " (" + items + ")");
            break;
        case 9:
            fetchItems(parse(r, new int[] { off }, off + len, false));
            for (MessageSection s : parts()) {
                s.headers = headers((String) item("BODY[" + mimeSection(s) + "]"));
                fixMessageByAttachmentHeader(curEntry, s);
            }
            selectAttachments(msgStructure);
            for (MessageSection s : parts())
                s.downData = s.main ? mainPart : new ByteArrayOutputStream();
            curAttachment = -1;
            nextPart();
            break;
        case 7:
        case 35:
            readPart(r, off, len);
            break;
        case 40:
            nextPart();
            break;
        case 10:
            adapterOnChange();
            break;
        case 11:
            expunge = true;
            adapterOnDelete();
            break;
        case 12:
            endSession(0);
            break;
        case 27:
            adapterOnUpload(null, null);
            break;
        default:
            break;
        }
        return true;
    }

    /** Makes the entry of message fetchId from its headers and the FETCH items read with them. */
    protected void headerToEntryList(Hashtable headers, int fetchId) {
        Vector flags = (Vector) item("FLAGS");
        if (flags != null && flags.contains("\\Deleted"))
            return;
        VVMEntry e = new VVMEntry();
        e.setRefId((String) item("UID"));
        e.setFlags(flags != null && flags.contains("\\Seen") ? 1 : 0);
        Object from = CommonUtils.hashtableGetIgnoreCase(headers, "From");
        if (from != null)
            e.setValue("FROM", normalizeFrom((String) from));
        try {
            e.setValue("DATE", StandardDateParser.parse((String) CommonUtils.hashtableGetIgnoreCase(headers, "Date")));
        } catch (RuntimeException ex) {
            FactoryLogger.getLogger().write(3, LOG_TAG, "no date in message " + e.getRefId());
        }
        MessageSection root = structure((Vector) item("BODYSTRUCTURE"));
        for (MessageSection s : partsOf(root)) {
            if (s.main)
                e.setValue("MIME_TYPE", s.type);
            else if (s.type.startsWith("text/"))
                // a part besides the content (the transcription), fetched with fetchPart when missing
                e.setValue("FIELD_MISSING_PART_FLAG", s.address);
        }
        tempMsgs[fetchId] = e;
    }

    /** Reads what the protocol needs from a part's MIME headers into the entry. */
    protected abstract void fixMessageByAttachmentHeader(VVMEntry e, MessageSection part);

    /** Marks the parts to download: by default the main one. */
    protected void selectAttachments(MessageSection root) {
        for (MessageSection s : partsOf(root))
            s.useful = s.main;
    }

    /** Every useful part is in: the download (or the part) is complete. */
    protected void finishAttachments() {
        if (partOnly)
            adapterOnDownloadPart();
        else
            adapterOnDownload(mainPart);
    }

    /** The part being downloaded; the message itself when it has no parts. */
    protected MessageSection getCurrentMsgSection() {
        return parts()[curAttachment];
    }

    private MessageSection[] parts() {
        return partsOf(msgStructure);
    }

    private static MessageSection[] partsOf(MessageSection root) {
        return root.subsections == null || root.subsections.length == 0 ? new MessageSection[] { root } : root.subsections;
    }

    private String mimeSection(MessageSection s) {
        return msgStructure.subsections == null ? "HEADER" : s.address + ".MIME";
    }

    /** Fetches the next useful part, or finishes. */
    private void nextPart() {
        MessageSection[] parts = parts();
        do {
            curAttachment++;
        } while (curAttachment < parts.length && !parts[curAttachment].useful);
        if (curAttachment >= parts.length) {
            finishAttachments();
            return;
        }
        decoder.reset();
        imapState = 7;
        send("UID FETCH " + curEntry.getRefId() + " BODY.PEEK[" + parts[curAttachment].address + "]");
    }

    /** A chunk of a part's reply: "* n FETCH (... {size}" CRLF, then the literal. */
    private void readPart(byte[] d, int off, int len) {
        MessageSection s = getCurrentMsgSection();
        int pos = off;
        if (imapState == 7) {
            int nl = indexOf(d, '\n', off, off + len);
            String first = new String(d, off, nl - off);
            int ob = first.lastIndexOf('{');
            s.attachmentLength = ob < 0 ? 0 : Integer.parseInt(first.substring(ob + 1, first.indexOf('}', ob)));
            s.attachmentRead = 0;
            pos = nl + 1;
            imapState = 35;
        }
        int n = Math.min(off + len - pos, s.attachmentLength - s.attachmentRead);
        try {
            if (s.base64)
                decoder.decode(d, pos, n, s.downData);
            else
                s.downData.write(d, pos, n);
        } catch (IOException e) {
            FactoryLogger.getLogger().write(2, LOG_TAG, e);
            endSession(-8);
            return;
        }
        s.attachmentRead += n;
        if (s.attachmentRead >= s.attachmentLength) {
            imapState = 40;
            EventDispatcher.postMessage(this, new EventWrapper(100, Arrays.copyOfRange(d, pos + n, off + len)));
        }
    }

    // ---------------------------------------------------------------- input

    public void socketOnConnect(SocketEngine s) {
        // the server's greeting follows
    }

    public void socketOnData(SocketEngine s, byte[] data, int len) {
        if (s == socketEngine) {
            resetActionTimer();
            received(data, len);
        }
    }

    public void socketOnError(SocketEngine s, IOException e) {
        if (s == socketEngine) {
            FactoryLogger.getLogger().write(2, LOG_TAG, e);
            disconnect();
            endSession(-4);
        }
    }

    /** EventWrapper(100): the bytes after a literal, read before anything received since. */
    public void dispatcherOnMessage(Object message) {
        EventWrapper w = (EventWrapper) message;
        if (w.code == 100 && socketEngine != null) {
            holding = false;
            byte[] later = held.toByteArray();
            held.reset();
            received((byte[]) w.data, ((byte[]) w.data).length);
            received(later, later.length);
        }
    }

    private void received(byte[] data, int len) {
        if (holding) {
            held.write(data, 0, len);
        } else if (imapState == 7 || imapState == 35) {
            raw(data, len);
        } else {
            input.write(data, 0, len);
            lines();
        }
    }

    /**
     * A part's reply goes to parseResponse in raw chunks, the first once its first line is whole.
     * A tagged reply instead (no literal) is read as lines.
     */
    private void raw(byte[] data, int len) {
        if (imapState == 7) {
            input.write(data, 0, len);
            data = input.toByteArray();
            len = data.length;
            if (indexOf(data, '\n', 0, len) < 0)
                return;
            if (data[0] != '*') {
                lines();
                return;
            }
            input.reset();
        }
        SocketEngine s = socketEngine;
        parseResponse(data, 0, len);
        if (imapState == 40 && s == socketEngine)
            holding = true;
    }

    /** Handles every whole response in input; the rest stays for later. */
    private void lines() {
        byte[] b = input.toByteArray();
        input.reset();
        SocketEngine s = socketEngine;
        int pos = 0;
        for (int end; s == socketEngine && (end = responseEnd(b, pos)) > 0; pos = end) {
            if (!response(Arrays.copyOfRange(b, pos, end))) {
                pos = b.length;
                break;
            }
            if (imapState == 7) {
                pos = end;
                break;
            }
        }
        if (s != socketEngine || pos == b.length)
            return;
        if (imapState == 7)
            raw(Arrays.copyOfRange(b, pos, b.length), b.length - pos);
        else
            input.write(b, pos, b.length - pos);
    }

    /** One response: tagged completion, "+" continuation or untagged data. */
    private boolean response(byte[] r) {
        if (new String(r, 0, Math.min(r.length, TAG.length() + 1)).equals(TAG + " ")) {
            lastLineStream.reset();
            lastLineStream.write(r, 0, r.length);
            byte[] data = untagged.size() > 0 ? untagged.toByteArray() : r;
            untagged.reset();
            SocketEngine s = socketEngine;
            if (checkResponse() != 1 || s != socketEngine)
                return false;
            return parseResponse(data, 0, data.length);
        }
        if (r[0] == '+') {
            if (upData != null) {
                socketEngine.send(upData);
                socketEngine.send(CRLF);
                upData = null;
                imapState = 27;
            }
        } else if (imapState == 1) {
            if (new String(r).startsWith("* OK")) {
                login();
            } else {
                disconnect();
                endSession(-4);
                return false;
            }
        } else {
            untagged.write(r, 0, r.length);
        }
        return true;
    }

    /** End of the response starting at pos (after its last line, past any literals), or -1. */
    private static int responseEnd(byte[] b, int pos) {
        for (int i = pos;;) {
            int nl = indexOf(b, '\n', i, b.length);
            if (nl < 0)
                return -1;
            int e = nl > i && b[nl - 1] == '\r' ? nl - 1 : nl;
            int ob = e - 1;
            while (ob > i && b[ob - 1] >= '0' && b[ob - 1] <= '9')
                ob--;
            if (e - 1 <= ob || b[e - 1] != '}' || b[ob - 1] != '{')
                return nl + 1;
            i = nl + 1 + Integer.parseInt(new String(b, ob, e - 1 - ob));
            if (i > b.length)
                return -1;
        }
    }

    private static int indexOf(byte[] b, char c, int from, int to) {
        for (int i = from; i < to; i++)
            if (b[i] == c)
                return i;
        return -1;
    }

    // ---------------------------------------------------------------- parsing

    /**
     * Reads IMAP data from p[0]: atoms and strings (quoted or literal) as String, NIL as null,
     * parenthesized lists as Vector; up to the ')' closing a list, or the end of the line.
     */
    private static Vector<Object> parse(byte[] b, int[] p, int end, boolean inList) {
        Vector<Object> v = new Vector<Object>();
        while (p[0] < end) {
            byte c = b[p[0]++];
            if (inList ? c == ')' : c == '\n')
                return v;
            if (c == ' ' || c == '\r' || c == '\n') {
                continue;
            } else if (c == '(') {
                v.addElement(parse(b, p, end, true));
            } else if (c == '"') {
                int s = p[0];
                p[0] = indexOf(b, '"', s, end) + 1;
                v.addElement(new String(b, s, p[0] - 1 - s));
            } else if (c == '{') {
                int close = indexOf(b, '}', p[0], end);
                int n = Integer.parseInt(new String(b, p[0], close - p[0]));
                int s = indexOf(b, '\n', close, end) + 1;
                v.addElement(new String(b, s, n, java.nio.charset.StandardCharsets.ISO_8859_1));
                p[0] = s + n;
            } else {
                int s = p[0] - 1;
                while (p[0] < end && " ()\r\n".indexOf(b[p[0]]) < 0)
                    p[0]++;
                String atom = new String(b, s, p[0] - s);
                v.addElement(atom.equals("NIL") ? null : atom);
            }
        }
        return v;
    }

    /** Keeps the items of a "* n FETCH (...)" response; false when it is none. */
    private boolean fetchItems(Vector response) {
        boolean fetch = response.size() > 3 && "FETCH".equalsIgnoreCase(String.valueOf(response.elementAt(2)));
        fetched = fetch ? (Vector) response.elementAt(3) : new Vector();
        return fetch;
    }

    /** The value of a FETCH item, e.g. "UID" or "BODY[HEADER]", or null. */
    private Object item(String name) {
        for (int i = 0; i + 1 < fetched.size(); i += 2)
            if (name.equalsIgnoreCase(String.valueOf(fetched.elementAt(i))))
                return fetched.elementAt(i + 1);
        return null;
    }

    /** Header fields by name, folded lines joined. */
    private static Hashtable<String, String> headers(String text) {
        Hashtable<String, String> h = new Hashtable<String, String>();
        String key = null;
        for (String line : (text == null ? "" : text).split("\r?\n")) {
            if (line.length() == 0)
                break;
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && key != null) {
                h.put(key, h.get(key) + " " + line.trim());
            } else if (line.indexOf(':') > 0) {
                key = line.substring(0, line.indexOf(':')).trim();
                h.put(key, line.substring(line.indexOf(':') + 1).trim());
            }
        }
        return h;
    }

    /**
     * A BODYSTRUCTURE as sections. A multipart's top-level parts become subsections and the first
     * that is not text is the main one; a single part is the main one itself.
     */
    private static MessageSection structure(Vector bs) {
        MessageSection root = part(bs, "1");
        for (MessageSection s : partsOf(root))
            if (root.subsections == null || !s.type.startsWith("text/")) {
                s.main = true;
                break;
            }
        return root;
    }

    private static MessageSection part(Vector bs, String address) {
        MessageSection s = new MessageSection();
        s.address = address;
        if (bs == null || bs.isEmpty())
            return s;
        if (bs.elementAt(0) instanceof Vector) {
            Vector<MessageSection> parts = new Vector<MessageSection>();
            for (int i = 0; i < bs.size() && bs.elementAt(i) instanceof Vector; i++)
                parts.addElement(part((Vector) bs.elementAt(i), String.valueOf(i + 1)));
            s.type = "multipart/" + String.valueOf(bs.elementAt(parts.size())).toLowerCase();
            s.subsections = parts.toArray(new MessageSection[parts.size()]);
        } else {
            s.type = (bs.elementAt(0) + "/" + bs.elementAt(1)).toLowerCase();
            s.base64 = bs.size() > 5 && "base64".equalsIgnoreCase(String.valueOf(bs.elementAt(5)));
        }
        return s;
    }
}
