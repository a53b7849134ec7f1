/*
 * Tests VVMStorageImpl, reached through VVMStorageFactory, on a temporary vvm.data folder. It
 * covers sharing of storages by name, entries and attachments that survive a reload, deletion by
 * id alone, and the dirty flags that track local changes for sync. reload opens a second
 * VVMStorageImpl on the same folder, so any value read back through it must have come from what
 * was saved there, not from the shared instance.
 */
package com.lanretec.vvm.engine;

import static org.junit.Assert.*;

import com.lanretec.framework.os.StorageInputStream;
import com.lanretec.framework.os.StorageOutputStream;

import java.io.ByteArrayInputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VVMStorageTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private VVMStorageImpl inbox;

    @Before
    public void setUp() {
        System.setProperty("vvm.data", temp.getRoot().getPath());
        // Lower-case 'inbox' yields the same instance that is later asked for as 'INBOX'; the cast
        // relies on the factory returning a VVMStorageImpl.
        inbox = (VVMStorageImpl) VVMStorageFactory.createStorage("inbox");
    }

    private VVMEntry reload() {
        // [0] takes the first entry, so callers keep just one entry in the inbox.
        return new VVMStorageImpl("INBOX", inbox.folder, 0).getEntries()[0];
    }

    @Test
    public void storagesAreSharedByCaseInsensitiveName() {
        assertSame(inbox, VVMStorageFactory.createStorage("INBOX"));
        // An unknown name gives null rather than a new storage.
        assertNull(VVMStorageFactory.createStorage("OUTBOX"));
    }

    @Test
    public void entryAndAttachmentSurviveReload() throws Exception {
        VVMEntry entry = new VVMEntry();
        entry.setRefId("uid7");
        entry.setEntryType(1);
        // DURATION is stored as the string "31" but reads back as the int 31, while FROM read as
        // an int falls back to the default -1.
        entry.setFlags(0x81);
        entry.setValue("FROM", "555-0100");
        entry.setValue("FAX_PAGES_NO", 2);
        entry.setValue("DATE", 1700000000123L);
        entry.setValue("DURATION", "31");
        int id = inbox.addNewEntry(entry);
        StorageOutputStream os = inbox.createEntryAttachment(entry);
        // This write takes an InputStream and copies its 3 bytes into the attachment.
        os.write(new ByteArrayInputStream(new byte[] {1, 2, 3}));
        os.close();

        VVMEntry loaded = reload();
        assertEquals(id, loaded.getId());
        assertEquals("uid7", loaded.getRefId());
        assertEquals(1, loaded.getEntryType());
        assertEquals(0x81, loaded.getFlags());
        assertEquals("555-0100", loaded.getValue("FROM", ""));
        assertEquals(2, loaded.getValue("FAX_PAGES_NO", 0));
        assertEquals(1700000000123L, loaded.getValue("DATE", 0L));
        assertEquals(31, loaded.getValue("DURATION", 0));
        assertEquals(-1, loaded.getValue("FROM", -1));
        assertNull(loaded.getValue("TEXT", (String) null));
        // The reloaded entry keeps the attachment id, and a third instance opens the same 3-byte
        // file.
        assertEquals(entry.getAttachmentId(), loaded.getAttachmentId());
        StorageInputStream is = new VVMStorageImpl("INBOX", inbox.folder, 0).getEntryAttachment(loaded);
        assertEquals(3, is.available());
        assertArrayEquals(new byte[] {1, 2, 3}, is.readAllBytes());
        is.close();
    }

    @Test
    public void deleteNeedsOnlyTheId() throws Exception {
        VVMEntry entry = new VVMEntry();
        inbox.addNewEntry(entry);
        inbox.createEntryAttachment(entry).close();
        VVMEntry bare = new VVMEntry();
        // bare carries only the id, so deleteEntry has to find the stored entry by that id alone.
        bare.setId(entry.getId());
        inbox.deleteEntry(bare);
        // never on the server, so it goes at once with its attachment
        assertEquals(0, inbox.getAllEntries().length);
        // getEntryAttachment on the original entry object now returns null, and a fresh instance
        // confirms that the removal was saved.
        assertNull(inbox.getEntryAttachment(entry));
        assertEquals(0, new VVMStorageImpl("INBOX", inbox.folder, 0).getAllEntries().length);
    }

    @Test
    public void dirtyFlagsFollowAddUpdateDelete() {
        VVMEntry added = new VVMEntry();
        inbox.addNewEntry(added);
        // An entry added locally starts with dirty flag 3, and an update leaves it at 3.
        assertEquals(3, added.getDirtyFlag());
        inbox.updateEntry(added);
        assertEquals(3, inbox.getEntry(added.getId()).getDirtyFlag());

        VVMEntry synced = new VVMEntry();
        inbox.addNewEntry(synced);
        // setDirtyFlag 0 makes the entry look synced; changing its flags then sets dirty flag 2.
        inbox.setDirtyFlag(synced, 0);
        synced.setFlags(0x200);
        inbox.updateEntry(synced);
        assertEquals(2, inbox.getEntry(synced.getId()).getDirtyFlag());
        // getEntriesHaving and getEntriesExcluding split the entries by bit 0x200: synced has it
        // and added does not.
        assertEquals(synced.getId(), inbox.getEntriesHaving(0x200)[0].getId());
        assertEquals(added.getId(), inbox.getEntriesExcluding(0x200)[0].getId());

        // A synced entry is not removed at once: getEntry and getEntries no longer show it, but
        // getAllEntries still holds it second, with dirty flag 1, unlike the never-synced entry in
        // deleteNeedsOnlyTheId.
        inbox.deleteEntry(synced);
        assertNull(inbox.getEntry(synced.getId()));
        assertEquals(1, inbox.getEntries().length);
        VVMEntry pending = inbox.getAllEntries()[1];
        assertEquals(synced.getId(), pending.getId());
        assertEquals(1, pending.getDirtyFlag());
    }
}
