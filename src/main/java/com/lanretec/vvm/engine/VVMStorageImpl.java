/*
 * Keeps one storage's entries in a TreeMap keyed by id, so every listing comes in ascending id
 * order, which is the add order because ids come from a counter that only rises and is saved. The
 * map holds private copies: addNewEntry stores a clone and the getters return clones, so a caller
 * changes stored data only through updateEntry, applyDirtyFlag, setDirtyFlag or the delete
 * methods. Each of these rewrites entries.properties through save(), and the constructor reads
 * that file back through load(). The dirty flag moves from 3 on add, through 2 on edit or 1 on
 * delete, and the engine settles it with getAllEntries, setDirtyFlag and removeEntry.
 */
package com.lanretec.vvm.engine;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.os.impl.FactoryLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A storage kept in its own folder: entries.properties holds the next id and every entry, written
 * again on each change; attachment n is the file n.att. Methods are synchronized because the UI
 * also updates entries from worker threads.
 */
public class VVMStorageImpl extends VVMStorage {
    private static final String FILE_NAME = "entries.properties";

    private final String name;
    /**
     * Package-visible so that VVMStorageFactory can compare it with the current data folder and
     * build a new object when the folder has changed.
     */
    final File folder;
    private final int flags;
    /**
     * Saved as "next" with the entries, so ids keep rising across restarts and an id freed by
     * removeEntry is not handed out again.
     */
    private int nextId = 1;
    private final TreeMap<Integer, VVMEntry> entries = new TreeMap<Integer, VVMEntry>();

    /** Reads the storage from its folder. */
    VVMStorageImpl(String name, File folder, int flags) {
        this.name = name;
        this.folder = folder;
        this.flags = flags;
        // With no file yet, the storage starts empty and nextId stays 1.
        load();
    }

    public String getName() {
        return name;
    }

    /** Deposits (0x20) are offered while the current protocol's adapter deposits messages: ALU (3). */
    public int getFlags() {
        // For example, the inbox's 0x24 reads as 0x24 under protocol 3 but as 0x04 under protocol
        // 8.
        return ProtocolManager.getInstance().getCurrentProtocol() == 3 ? flags : flags & ~0x20;
    }

    public synchronized VVMEntry[] getEntries(int includedFlagsMask, int excludedFlagsMask) {
        Vector<VVMEntry> found = new Vector<VVMEntry>();
        for (VVMEntry entry : entries.values()) {
            int entryFlags = entry.getFlags();
            // Example: with included mask 0x2 and excluded mask 0x200, flags 0x3 match, flags
            // 0x203 do not; masks 0 and 0 match every entry not deleted locally.
            if (entry.getDirtyFlag() != 1 && (entryFlags & includedFlagsMask) == includedFlagsMask
                    && (entryFlags & excludedFlagsMask) == 0) {
                // A clone, so that changing the returned entry leaves the stored one as it was.
                found.addElement(entry.cloneEntry());
            }
        }
        return found.toArray(new VVMEntry[found.size()]);
    }

    /** Every entry, those deleted locally (dirty flag 1) included; for the engine. */
    public synchronized VVMEntry[] getAllEntries() {
        VVMEntry[] all = new VVMEntry[entries.size()];
        int i = 0;
        for (VVMEntry entry : entries.values()) {
            all[i++] = entry.cloneEntry();
        }
        return all;
    }

    public synchronized VVMEntry getEntry(int id) {
        VVMEntry entry = entries.get(id);
        // An entry deleted locally looks absent to the UI, just as in getEntries.
        return entry == null || entry.getDirtyFlag() == 1 ? null : entry.cloneEntry();
    }

    public synchronized int addNewEntry(VVMEntry entry) {
        // The id, dirty flag and attachment id are set on the caller's object before the clone is
        // taken, so the caller keeps a matching copy.
        entry.setId(nextId++);
        entry.setDirtyFlag(3);
        // -1 means no attachment; getEntryAttachment returns null for it until
        // createEntryAttachment sets one.
        entry.setAttachmentId(-1);
        entries.put(entry.getId(), entry.cloneEntry());
        save();
        return entry.getId();
    }

    /**
     * The attachment id and dirty flag stay the storage's own; the given entry gets them back.
     * Nothing happens for an id not stored.
     */
    public synchronized void updateEntry(VVMEntry entry) {
        VVMEntry stored = entries.get(entry.getId());
        if (stored != null) {
            // copyFrom overwrites every field, so the attachment id and dirty flag are saved first
            // and put back afterwards.
            int attachmentId = stored.getAttachmentId();
            int dirtyFlag = stored.getDirtyFlag();
            stored.copyFrom(entry);
            stored.setAttachmentId(attachmentId);
            stored.setDirtyFlag(dirtyFlag);
            entry.setAttachmentId(attachmentId);
            // Marks the entry updated, copies the resulting dirty flag to the caller's entry and
            // writes the file; updateEntry itself does not save.
            applyDirtyFlag(entry);
        }
    }

    public synchronized void applyDirtyFlag(VVMEntry entry) {
        VVMEntry stored = entries.get(entry.getId());
        if (stored != null) {
            // Only a clean entry becomes 2: a new one (3) edited before sync still reaches the
            // server as an add, and one deleted (1) stays deleted.
            if (stored.getDirtyFlag() == 0) {
                stored.setDirtyFlag(2);
            }
            entry.setDirtyFlag(stored.getDirtyFlag());
            save();
        }
    }

    /** Sets the dirty flag, e.g. 0 once the engine has brought the server up to date. */
    public synchronized void setDirtyFlag(VVMEntry entry, int dirtyFlag) {
        VVMEntry stored = entries.get(entry.getId());
        if (stored != null) {
            stored.setDirtyFlag(dirtyFlag);
            entry.setDirtyFlag(dirtyFlag);
            save();
        }
    }

    public synchronized void deleteEntry(VVMEntry entry) {
        VVMEntry stored = entries.get(entry.getId());
        // Dirty flag 3 means the server has never had the entry, so it is removed for good; any
        // other stored entry is hidden with flag 1 until the engine deletes it on the server.
        if (stored != null && stored.getDirtyFlag() == 3) {
            removeEntry(entry);
        } else if (stored != null) {
            stored.setDirtyFlag(1);
            save();
        }
    }

    /** Removes the entry and its attachment for good, whatever its dirty flag. */
    public synchronized void removeEntry(VVMEntry entry) {
        VVMEntry stored = entries.remove(entry.getId());
        if (stored != null) {
            // The file name comes from the removed copy's attachment id.
            attachmentFile(stored).delete();
            save();
        }
    }

    public synchronized void deleteAllEntries() {
        // The attachment files go first, while the entries that name them are still in the map.
        for (VVMEntry entry : entries.values()) {
            attachmentFile(entry).delete();
        }
        entries.clear();
        save();
    }

    public synchronized StorageInputStream getEntryAttachment(VVMEntry entry) {
        VVMEntry stored = entries.get(entry.getId());
        try {
            // A failure to open the file is logged and gives null, the same as an entry with no
            // attachment.
            return stored == null || stored.getAttachmentId() == -1 ? null : new StorageInputStream(attachmentFile(stored));
        } catch (IOException e) {
            log(e);
            return null;
        }
    }

    /** The attachment id is the entry's id. Null for an entry not stored. */
    public synchronized StorageOutputStream createEntryAttachment(VVMEntry entry) {
        VVMEntry stored = entries.get(entry.getId());
        if (stored == null) {
            return null;
        }
        // Attachment n is always the file of entry n, so a second call writes to the same file
        // name.
        stored.setAttachmentId(stored.getId());
        entry.setAttachmentId(stored.getId());
        // The attachment id is written before the stream is opened, so it stays recorded even when
        // opening fails.
        save();
        try {
            return new StorageOutputStream(attachmentFile(stored));
        } catch (IOException e) {
            log(e);
            return null;
        }
    }

    private File attachmentFile(VVMEntry entry) {
        // For example, attachment id 7 gives the file 7.att in the storage folder.
        return new File(folder, entry.getAttachmentId() + ".att");
    }

    private void save() {
        Properties props = new Properties();
        props.setProperty("next", Integer.toString(nextId));
        for (VVMEntry entry : entries.values()) {
            // Entry 7 is written as keys such as e.7.ref, e.7.dirty and e.7.v.<value key>.
            String prefix = "e." + entry.getId() + ".";
            props.setProperty(prefix + "ref", entry.getRefId());
            props.setProperty(prefix + "type", Integer.toString(entry.getEntryType()));
            props.setProperty(prefix + "flags", Integer.toString(entry.getFlags()));
            props.setProperty(prefix + "dirty", Integer.toString(entry.getDirtyFlag()));
            props.setProperty(prefix + "att", Integer.toString(entry.getAttachmentId()));
            for (Enumeration<String> keys = entry.valueKeys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                props.setProperty(prefix + "v." + key, entry.getValue(key, ""));
            }
        }
        // The folder may not exist before the first save.
        folder.mkdirs();
        // The whole file is written again, so it always holds nextId and every entry.
        try (OutputStream out = new FileOutputStream(new File(folder, FILE_NAME))) {
            props.store(out, name);
        } catch (IOException e) {
            log(e);
        }
    }

    private void load() {
        File file = new File(folder, FILE_NAME);
        if (!file.exists()) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            log(e);
            return;
        }
        nextId = Integer.parseInt(props.getProperty("next", "1"));
        for (String key : props.stringPropertyNames()) {
            if (!key.startsWith("e.")) {
                continue;
            }
            // The limit of 3 keeps dots in a value key: "e.7.v.a.b" splits into "e", "7" and
            // "v.a.b".
            String[] parts = key.split("\\.", 3);
            int id = Integer.parseInt(parts[1]);
            // Properties come back in no set order, so the entry is made on whichever of its keys
            // is met first.
            VVMEntry entry = entries.get(id);
            if (entry == null) {
                entry = new VVMEntry();
                entry.setId(id);
                entries.put(id, entry);
            }
            String value = props.getProperty(key);
            if (parts[2].startsWith("v.")) {
                // Strips "v." to get the value key; suffixes not named here are ignored.
                entry.setValue(parts[2].substring(2), value);
            } else if (parts[2].equals("ref")) {
                entry.setRefId(value);
            } else if (parts[2].equals("type")) {
                entry.setEntryType(Integer.parseInt(value));
            } else if (parts[2].equals("flags")) {
                entry.setFlags(Integer.parseInt(value));
            } else if (parts[2].equals("dirty")) {
                entry.setDirtyFlag(Integer.parseInt(value));
            } else if (parts[2].equals("att")) {
                entry.setAttachmentId(Integer.parseInt(value));
            }
        }
    }

    private static void log(Exception e) {
        FactoryLogger.getLogger().write(1, "VVM_STG", e);
    }
}
