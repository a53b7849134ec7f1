package com.lanretec.framework.utils;

/** The standard CRC-32 (IEEE 802.3, as java.util.zip), its value as an int. */
public class CRC32 {
    private final java.util.zip.CRC32 crc = new java.util.zip.CRC32();

    public void update(byte[] data) {
        crc.update(data);
    }

    public int value() {
        return (int) crc.getValue();
    }
}
