package com.lanretec.framework.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

/**
 * Key/value bag carried as an IPC message payload. Values are kept as text, so an int can be read
 * back from any decimal string. Wire form (serialize/assign): the entry count, then key and value
 * of each entry, as DataOutputStream int and UTF strings.
 */
public class ValuesCollection {
    private final Hashtable<String, String> values = new Hashtable<String, String>();

    public void setValue(String key, int v) {
        values.put(key, String.valueOf(v));
    }

    public void setValue(String key, String v) {
        values.put(key, v);
    }

    /** The value parsed as a decimal int; dflt when missing or not a number. */
    public int getValue(String key, int dflt) {
        String v = values.get(key);
        try {
            return v != null ? Integer.parseInt(v.trim()) : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    public String getValue(String key, String dflt) {
        String v = values.get(key);
        return v != null ? v : dflt;
    }

    public byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(values.size());
            for (Map.Entry<String, String> e : values.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Replaces the contents with those of a serialize() result; null or empty gives none. */
    public void assign(byte[] payload) {
        values.clear();
        if (payload == null || payload.length == 0) {
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        try {
            for (int n = in.readInt(); n > 0; n--) {
                values.put(in.readUTF(), in.readUTF());
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("bad payload", e);
        }
    }
}
