package com.lanretec.framework.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 codec. The streaming decode keeps an unfinished quantum across calls until reset(), so
 * input may be cut anywhere; line breaks and other non-alphabet bytes are skipped.
 */
public class Base64Encoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private int bits;
    private int count;

    public void reset() {
        bits = 0;
        count = 0;
    }

    /** Decodes len bytes at off, writing every completed byte to out. */
    public void decode(byte[] data, int off, int len, OutputStream out) throws IOException {
        for (int i = off; i < off + len; i++) {
            int c = data[i];
            if (c == '=') {
                // padding ends the quantum: 2 chars give 1 byte, 3 chars give 2
                if (count == 2) {
                    out.write(bits >> 4);
                } else if (count == 3) {
                    out.write(bits >> 10);
                    out.write(bits >> 2);
                }
                reset();
                continue;
            }
            int v = c >= 0 ? ALPHABET.indexOf(c) : -1;
            if (v < 0) {
                continue;
            }
            bits = bits << 6 | v;
            if (++count == 4) {
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                reset();
            }
        }
    }

    /** Decodes a whole base64 text, padded or not. */
    public byte[] decode(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        reset();
        decode(data, 0, data.length, out);
        decode(new byte[] { '=' }, 0, 1, out);
        return out.toByteArray();
    }

    /** Encodes data; lineBreaks true wraps the output in lines of 76 chars. */
    public byte[] encode(byte[] data, boolean lineBreaks) {
        return (lineBreaks ? Base64.getMimeEncoder() : Base64.getEncoder()).encode(data);
    }
}
