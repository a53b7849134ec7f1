package com.lanretec.resource;

import java.util.Hashtable;

/**
 * String table base. The subclass RC fills {@link #resources} in its constructor; the table is
 * created on the first {@link #getString} call.
 */
public class ResourceBundle {
    protected Hashtable<String, String> resources = new Hashtable<String, String>();

    private static ResourceBundle bundle;

    /** The value of key, or the key itself when the table has no such entry. */
    public static String getString(String key) {
        if (bundle == null) {
            bundle = new RC();
        }
        String value = bundle.resources.get(key);
        return value != null ? value : key;
    }
}
