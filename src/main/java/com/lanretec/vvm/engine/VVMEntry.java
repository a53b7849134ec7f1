package com.lanretec.vvm.engine;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One message or greeting. Besides its fixed fields it keeps named values (DATE, DURATION, FROM,
 * GREETING_TYPE...). Values are kept as text, so a value set as a string reads back as a number
 * and the other way round; a value that is missing or does not parse gives the default.
 */
public class VVMEntry {
    /** Cache of the DATE value as a calendar, filled by the UI on first use. */
    public Calendar calendar;

    private int id = -1;
    private String refId = "";
    private int entryType;
    private int flags;
    private int dirtyFlag;
    private int attachmentId = -1;
    private Hashtable<String, String> values = new Hashtable<String, String>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** The server's id of this entry (UID, greeting name...); "" when it has none yet. */
    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    /** 0 voice, 1 fax, 2 video, 3 greeting, 7 and 8 missed call. */
    public int getEntryType() {
        return entryType;
    }

    public void setEntryType(int entryType) {
        this.entryType = entryType;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** What changed locally and is not yet on the server: 0 nothing, 1 deleted, 2 updated, 3 new. */
    public int getDirtyFlag() {
        return dirtyFlag;
    }

    void setDirtyFlag(int dirtyFlag) {
        this.dirtyFlag = dirtyFlag;
    }

    /** -1 while the entry has no attachment (recording, fax...). */
    public int getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(int attachmentId) {
        this.attachmentId = attachmentId;
    }

    /** True when the entry is in the trash (flag 0x200). */
    public boolean isDeleted() {
        return (flags & 0x200) != 0;
    }

    public String getValue(String key, String def) {
        String value = values.get(key);
        return value == null ? def : value;
    }

    public int getValue(String key, int def) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public long getValue(String key, long def) {
        try {
            return Long.parseLong(values.get(key));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A null value removes the key. */
    public void setValue(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void setValue(String key, int value) {
        values.put(key, Integer.toString(value));
    }

    public void setValue(String key, long value) {
        values.put(key, Long.toString(value));
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Names of the values set on this entry. */
    Enumeration<String> valueKeys() {
        return values.keys();
    }

    /** An independent copy; the calendar cache is not copied. */
    public VVMEntry cloneEntry() {
        VVMEntry copy = new VVMEntry();
        copy.copyFrom(this);
        return copy;
    }

    /** Takes over every field and value of another entry. */
    void copyFrom(VVMEntry other) {
        id = other.id;
        refId = other.refId;
        entryType = other.entryType;
        flags = other.flags;
        dirtyFlag = other.dirtyFlag;
        attachmentId = other.attachmentId;
        values = new Hashtable<String, String>(other.values);
    }
}
