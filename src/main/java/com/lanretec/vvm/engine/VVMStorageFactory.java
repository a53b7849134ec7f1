package com.lanretec.vvm.engine;

import java.io.File;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Hands out the storages, one live object per name (case ignored), so that the UI and the engine
 * share it. They are kept under "storage" in the data folder; a new data folder gives new objects.
 */
public class VVMStorageFactory {
    private static final String[] NAMES = {"INBOX", "GREETINGS", "UI_TEMP_STORAGE"};
    /** The storages' flags: the inbox syncs local changes (4) and offers deposits (0x20, ALU only). */
    private static final int[] DEFAULT_FLAGS = {0x24, 0, 0};

    private static final Hashtable<String, VVMStorageImpl> storages = new Hashtable<String, VVMStorageImpl>();

    /** The storage of this name, null for an unknown name. */
    public static synchronized VVMStorage createStorage(String name) {
        String key = name.toUpperCase(Locale.ROOT);
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(key)) {
                File folder = new File(new File(VVMSettings.getDataFolder(), "storage"), key);
                VVMStorageImpl storage = storages.get(key);
                if (storage == null || !storage.folder.equals(folder)) {
                    storage = new VVMStorageImpl(key, folder, DEFAULT_FLAGS[i]);
                    storages.put(key, storage);
                }
                return storage;
            }
        }
        return null;
    }
}
