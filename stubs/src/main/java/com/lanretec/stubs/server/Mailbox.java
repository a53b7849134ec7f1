// Stands in for the mailbox store of the operators' voicemail servers: one folder per user under
// stubs/mailbox/<user>/ (system property "stubs.mailbox" names another root), read and written on
// every call so that all protocol parts of the stand-in server share one state.
//
// Layout of a user folder:
//   account.properties        password (the PIN), quota (bytes), nextUid, uidValidity,
//                             activeGreeting (the active greetings, comma separated), and free
//                             keys of the protocol parts (getSetting)
//   msg/<uid>/meta.properties type (voice|fax|video|missed), from, date (epoch ms), duration (s),
//                             flags (IMAP style, space separated: \Seen \Deleted), parts (files)
//   msg/<uid>/<part files>    e.g. voice.amr, fax.pdf, video.3gp, transcription.txt
//   greetings/<name>.amr      one file per greeting; names are the OMTP ones (Personal,
//                             StandardWithName, ExtendedAbsence, StandardWithNumber)
package com.lanretec.stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;

public class Mailbox {
    public static final String FLAG_SEEN = "\\Seen";
    public static final String FLAG_DELETED = "\\Deleted";

    private static final Map<String, Mailbox> OPEN = new HashMap<>();
    private static final List<Consumer<String>> LISTENERS = new ArrayList<>();

    private final String user;
    private final File dir;

    /** One message as kept in its meta.properties. */
    public static final class Message {
        public final String uid;
        public String type;
        public String from;
        public long date;
        public int duration;
        public final Set<String> flags = new LinkedHashSet<>();
        public final List<String> parts = new ArrayList<>();

        Message(String uid) {
            this.uid = uid;
        }

        public boolean isSeen() {
            return flags.contains(FLAG_SEEN);
        }

        public boolean isDeleted() {
            return flags.contains(FLAG_DELETED);
        }

        /** The first part that is not the transcription text (the audio, fax or video), or null. */
        public String mediaPart() {
            for (String p : parts)
                if (!p.endsWith(".txt"))
                    return p;
            return null;
        }
    }

    private Mailbox(String user, File dir) {
        this.user = user;
        this.dir = dir;
    }

    /** The folder holding all mailboxes. */
    public static File root() {
        return new File(System.getProperty("stubs.mailbox", "stubs/mailbox"));
    }

    /** The mailbox of user, or null when there is no folder for it. */
    public static synchronized Mailbox open(String user) {
        if (user == null || user.isEmpty() || user.contains("/") || user.contains(".."))
            return null;
        File d = new File(root(), user);
        if (!d.isDirectory())
            return null;
        String key = d.getAbsolutePath();
        Mailbox mb = OPEN.get(key);
        if (mb == null) {
            mb = new Mailbox(user, d);
            OPEN.put(key, mb);
        }
        return mb;
    }

    /** l gets the user name after every change of a mailbox (for notification SMS and the like). */
    public static synchronized void addChangeListener(Consumer<String> l) {
        LISTENERS.add(l);
    }

    private void changed() {
        List<Consumer<String>> ls;
        synchronized (Mailbox.class) {
            ls = new ArrayList<>(LISTENERS);
        }
        for (Consumer<String> l : ls)
            l.accept(user);
    }

    public String getUser() {
        return user;
    }

    // ------------------------------------------------------------------ account

    public synchronized String getSetting(String key, String def) {
        return load(new File(dir, "account.properties")).getProperty(key, def);
    }

    public synchronized void setSetting(String key, String value) {
        File f = new File(dir, "account.properties");
        Properties p = load(f);
        if (value == null)
            p.remove(key);
        else
            p.setProperty(key, value);
        save(p, f);
    }

    public String getPassword() {
        return getSetting("password", "");
    }

    public boolean checkPassword(String pwd) {
        return getPassword().equals(pwd);
    }

    public void setPassword(String pwd) {
        setSetting("password", pwd);
        changed();
    }

    /** Quota in bytes. */
    public long getQuota() {
        return Long.parseLong(getSetting("quota", "2000000"));
    }

    /** Bytes used by message parts and greetings. */
    public synchronized long getUsed() {
        return size(new File(dir, "msg")) + size(new File(dir, "greetings"));
    }

    private static long size(File f) {
        if (f.isFile())
            return f.length();
        long n = 0;
        File[] list = f.listFiles();
        if (list != null)
            for (File c : list)
                if (!c.getName().endsWith(".properties"))
                    n += size(c);
        return n;
    }

    // ------------------------------------------------------------------ messages

    /** All messages, those flagged deleted too, in uid order. */
    public synchronized List<Message> listMessages() {
        List<Message> out = new ArrayList<>();
        String[] names = new File(dir, "msg").list();
        if (names == null)
            return out;
        int[] uids = Arrays.stream(names).filter(n -> n.matches("\\d+")).mapToInt(Integer::parseInt).sorted().toArray();
        for (int uid : uids) {
            Message m = getMessage(String.valueOf(uid));
            if (m != null)
                out.add(m);
        }
        return out;
    }

    /** The message with this uid, or null. */
    public synchronized Message getMessage(String uid) {
        File meta = new File(msgDir(uid), "meta.properties");
        if (!meta.isFile())
            return null;
        Properties p = load(meta);
        Message m = new Message(uid);
        m.type = p.getProperty("type", "voice");
        m.from = p.getProperty("from", "");
        m.date = Long.parseLong(p.getProperty("date", "0"));
        m.duration = Integer.parseInt(p.getProperty("duration", "0"));
        for (String f : p.getProperty("flags", "").split(" "))
            if (!f.isEmpty())
                m.flags.add(f);
        for (String f : p.getProperty("parts", "").split(","))
            if (!f.isEmpty())
                m.parts.add(f);
        return m;
    }

    /** The bytes of one part file of a message, or null. */
    public synchronized byte[] readPart(String uid, String part) {
        return read(new File(msgDir(uid), part));
    }

    /** The transcription of a message, or null when it has none. */
    public String getTranscription(String uid) {
        byte[] b = readPart(uid, "transcription.txt");
        return b == null ? null : new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }

    /** MIME type of a part file, by its extension. */
    public static String contentType(String part) {
        String ext = part.substring(part.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
        case "amr": return "audio/amr";
        case "pdf": return "application/pdf";
        case "3gp": return "video/3gpp";
        case "txt": return "text/plain";
        default: return "application/octet-stream";
        }
    }

    /** Sets or clears one flag; false when there is no such message. */
    public boolean setFlag(String uid, String flag, boolean on) {
        synchronized (this) {
            Message m = getMessage(uid);
            if (m == null)
                return false;
            if (!(on ? m.flags.add(flag) : m.flags.remove(flag)))
                return true;
            writeMeta(m);
        }
        changed();
        return true;
    }

    /** Marks a message deleted (moved to the Deleted folder); expunge removes it. */
    public boolean delete(String uid) {
        return setFlag(uid, FLAG_DELETED, true);
    }

    /** Removes every message flagged deleted; returns their uids. */
    public List<String> expunge() {
        List<String> gone = new ArrayList<>();
        synchronized (this) {
            for (Message m : listMessages())
                if (m.isDeleted()) {
                    removeTree(msgDir(m.uid));
                    gone.add(m.uid);
                }
        }
        if (!gone.isEmpty())
            changed();
        return gone;
    }

    /** Removes one message at once; false when there is none. */
    public boolean remove(String uid) {
        synchronized (this) {
            if (getMessage(uid) == null)
                return false;
            removeTree(msgDir(uid));
        }
        changed();
        return true;
    }

    /**
     * Stores a new unread message (a deposit or a call). parts maps file names (their extension
     * gives the MIME type) to contents. Returns its uid.
     */
    public String addMessage(String type, String from, long date, int duration, Map<String, byte[]> parts) {
        String uid;
        synchronized (this) {
            uid = getSetting("nextUid", "1");
            setSetting("nextUid", String.valueOf(Integer.parseInt(uid) + 1));
            Message m = new Message(uid);
            m.type = type;
            m.from = from;
            m.date = date;
            m.duration = duration;
            File d = msgDir(uid);
            d.mkdirs();
            for (Map.Entry<String, byte[]> e : parts.entrySet()) {
                write(new File(d, e.getKey()), e.getValue());
                m.parts.add(e.getKey());
            }
            writeMeta(m);
        }
        changed();
        return uid;
    }

    private File msgDir(String uid) {
        return new File(new File(dir, "msg"), uid);
    }

    private void writeMeta(Message m) {
        Properties p = new Properties();
        p.setProperty("type", m.type);
        p.setProperty("from", m.from);
        p.setProperty("date", String.valueOf(m.date));
        p.setProperty("duration", String.valueOf(m.duration));
        p.setProperty("flags", String.join(" ", m.flags));
        p.setProperty("parts", String.join(",", m.parts));
        save(p, new File(msgDir(m.uid), "meta.properties"));
    }

    // ------------------------------------------------------------------ greetings

    /** Names of the recorded greetings, sorted. */
    public synchronized List<String> listGreetings() {
        List<String> out = new ArrayList<>();
        String[] names = new File(dir, "greetings").list();
        if (names != null)
            for (String n : names)
                if (n.endsWith(".amr"))
                    out.add(n.substring(0, n.length() - 4));
        out.sort(null);
        return out;
    }

    /** The audio of a greeting, or null when it is not recorded. */
    public synchronized byte[] readGreeting(String name) {
        return read(greetingFile(name));
    }

    public void setGreeting(String name, byte[] audio) {
        synchronized (this) {
            greetingFile(name).getParentFile().mkdirs();
            write(greetingFile(name), audio);
        }
        changed();
    }

    /** Deletes a greeting; it stops being active. */
    public void deleteGreeting(String name) {
        synchronized (this) {
            greetingFile(name).delete();
            Set<String> active = getActiveGreetings();
            if (active.remove(name))
                setSetting("activeGreeting", String.join(",", active));
        }
        changed();
    }

    /** Names of the active greetings in the order they became active; none for the server's default. */
    public Set<String> getActiveGreetings() {
        Set<String> active = new LinkedHashSet<>();
        for (String n : getSetting("activeGreeting", "").split(","))
            if (!n.isEmpty())
                active.add(n);
        return active;
    }

    /** The first active greeting, "" for the server's default (for protocols with one active greeting). */
    public String getActiveGreeting() {
        Set<String> active = getActiveGreetings();
        return active.isEmpty() ? "" : active.iterator().next();
    }

    /** Makes name the only active greeting ("" = the server's default). */
    public void activateGreeting(String name) {
        setSetting("activeGreeting", name);
        changed();
    }

    /** Switches one greeting on or off, the other active ones staying as they are. */
    public void setGreetingActive(String name, boolean on) {
        synchronized (this) {
            Set<String> active = getActiveGreetings();
            if (!(on ? active.add(name) : active.remove(name)))
                return;
            setSetting("activeGreeting", String.join(",", active));
        }
        changed();
    }

    private File greetingFile(String name) {
        return new File(new File(dir, "greetings"), name.replace('/', '_') + ".amr");
    }

    // ------------------------------------------------------------------ files

    private static Properties load(File f) {
        Properties p = new Properties();
        if (f.isFile()) {
            try (FileInputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return p;
    }

    private static void save(Properties p, File f) {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            p.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] read(File f) {
        try {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void write(File f, byte[] b) {
        try {
            Files.write(f.toPath(), b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void removeTree(File f) {
        File[] list = f.listFiles();
        if (list != null)
            for (File c : list)
                removeTree(c);
        f.delete();
    }
}
