package com.lanretec.vvm.engine;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;

/**
 * A named list of entries ("INBOX", "GREETINGS", "UI_TEMP_STORAGE") shared by the UI and the
 * engine; obtained from VVMStorageFactory. The getters hand out copies: a change is kept only
 * through updateEntry. Each stored entry carries a dirty flag telling the engine what changed
 * locally: 3 added, 2 updated, 1 deleted (hidden from these getters until the engine has removed
 * it from the server too), 0 nothing.
 *
 * Storage flags: 1 and 2 ask the greetings view for a sync (mode 1 or 0), 4 has local changes
 * synced to the server, 0x20 offers voice-message deposits.
 */
public abstract class VVMStorage {
    public abstract String getName();

    public abstract int getFlags();

    /**
     * The entries having all bits of includedFlagsMask and none of excludedFlagsMask, in the
     * order they were added.
     */
    public abstract VVMEntry[] getEntries(int includedFlagsMask, int excludedFlagsMask);

    public VVMEntry[] getEntries() {
        return getEntries(0, 0);
    }

    public VVMEntry[] getEntriesHaving(int includedFlags) {
        return getEntries(includedFlags, 0);
    }

    public VVMEntry[] getEntriesExcluding(int excludedFlags) {
        return getEntries(0, excludedFlags);
    }

    /** The entry with this id, null when there is none. */
    public abstract VVMEntry getEntry(int id);

    /** Stores the entry as new (dirty flag 3) and gives it its id, which is returned. */
    public abstract int addNewEntry(VVMEntry entry);

    /** Stores the entry's fields and values over the entry with its id, and marks it updated. */
    public abstract void updateEntry(VVMEntry entry);

    /**
     * Deletes the entry with the given entry's id (the only field read). An entry not yet on the
     * server goes at once; any other is kept with dirty flag 1 for the engine.
     */
    public abstract void deleteEntry(VVMEntry entry);

    /** Removes every entry and attachment at once. */
    public abstract void deleteAllEntries();

    /** Marks the stored entry as changed locally (dirty flag 2 unless already 1 or 3). */
    public abstract void applyDirtyFlag(VVMEntry entry);

    /** The entry's attachment, null when it has none. */
    public abstract StorageInputStream getEntryAttachment(VVMEntry entry);

    /** Starts (or replaces) the entry's attachment and sets its attachment id. */
    public abstract StorageOutputStream createEntryAttachment(VVMEntry entry);
}
