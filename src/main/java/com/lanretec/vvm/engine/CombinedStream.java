package com.lanretec.vvm.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Base64;

/**
 * Reads head, then body, then tail as one stream, e.g. an XML envelope around greeting audio.
 * The body goes out Base64-encoded unless told otherwise. available() gives the whole remaining
 * length, as the HTTP and IMAP callers size their requests with it.
 */
class CombinedStream extends InputStream {
    private final ByteArrayInputStream data;

    CombinedStream(String head, InputStream body, String tail) {
        this(head, body, tail, true);
    }

    CombinedStream(String head, InputStream body, String tail, boolean base64) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(head.getBytes("UTF-8"));
            byte[] b = body.readAllBytes();
            out.write(base64 ? Base64.getEncoder().encode(b) : b);
            out.write(tail.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        data = new ByteArrayInputStream(out.toByteArray());
    }

    public int read() {
        return data.read();
    }

    public int read(byte[] b, int off, int len) {
        return data.read(b, off, len);
    }

    public int available() {
        return data.available();
    }
}
