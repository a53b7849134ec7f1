package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings: global keys, and per-protocol keys kept as
 * "&lt;PROTOCOL NAME&gt;_&lt;KEY&gt;" (for example MOVIUS_PROTO_USERNAME). The defaults ship as
 * default_settings.properties on the classpath; changed values are kept in settings.properties in
 * the data folder once saveSettings is called. The values are read again whenever the data
 * folder (system property vvm.data) changes.
 */
public class VVMSettings {
    private static final String DEFAULTS = "/default_settings.properties";
    static final String FILE_NAME = "settings.properties";

    private static File loadedFolder;
    private static Properties values;

    /** The app's data folder: system property vvm.data, by default ~/.vvm. */
    public static File getDataFolder() {
        return new File(System.getProperty("vvm.data", System.getProperty("user.home") + File.separator + ".vvm"));
    }

    private static Properties values() {
        File folder = getDataFolder();
        if (values == null || !folder.equals(loadedFolder)) {
            Properties defaults = new Properties();
            read(defaults, VVMSettings.class.getResourceAsStream(DEFAULTS));
            values = new Properties(defaults);
            File file = new File(folder, FILE_NAME);
            if (file.exists()) {
                try {
                    read(values, new FileInputStream(file));
                } catch (IOException e) {
                    FactoryLogger.getLogger().write(1, "VVM_SET", e);
                }
            }
            loadedFolder = folder;
        }
        return values;
    }

    private static void read(Properties into, InputStream in) {
        if (in != null) {
            try (InputStream is = in) {
                into.load(is);
            } catch (IOException e) {
                FactoryLogger.getLogger().write(1, "VVM_SET", e);
            }
        }
    }

    private static String protocolKey(String key, int protocol) {
        return ProtocolManager.getProtocolName(protocol) + "_" + key;
    }

    /** The value, or def (which may be null) when the key is not set. */
    public static String get(String key, String def) {
        return values().getProperty(key, def);
    }

    /** The value, or def when the key is not set or is not a number. */
    public static int get(String key, int def) {
        try {
            return Integer.parseInt(values().getProperty(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static String get(String key, String def, int protocol) {
        return get(protocolKey(key, protocol), def);
    }

    public static int get(String key, int def, int protocol) {
        return get(protocolKey(key, protocol), def);
    }

    public static long get(String key, long def, int protocol) {
        try {
            return Long.parseLong(values().getProperty(protocolKey(key, protocol)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static void set(String key, int value) {
        values().setProperty(key, Integer.toString(value));
    }

    public static void set(String key, int value, int protocol) {
        set(protocolKey(key, protocol), value);
    }

    public static void set(String key, long value, int protocol) {
        values().setProperty(protocolKey(key, protocol), Long.toString(value));
    }

    public static void set(String key, String value, int protocol) {
        values().setProperty(protocolKey(key, protocol), value);
    }

    /** Writes the values changed from the defaults to the data folder. */
    public static void saveSettings() {
        Properties props = values();
        loadedFolder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(loadedFolder, FILE_NAME))) {
            props.store(out, "VVM settings");
        } catch (IOException e) {
            FactoryLogger.getLogger().write(1, "VVM_SET", e);
        }
    }
}
