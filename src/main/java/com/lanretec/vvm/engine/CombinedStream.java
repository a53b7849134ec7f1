package com.lanretec.vvm.engine;

import com.lanretec.framework.utils.Base64Encoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * Reads head, then body, then tail as one stream, e.g. an XML envelope around greeting audio.
 * The body goes out Base64-encoded unless told otherwise. available() gives the whole remaining
 * length, as the HTTP and IMAP callers size their requests with it.
 */
class CombinedStream extends ByteArrayInputStream {

    CombinedStream(String head, InputStream body, String tail) {
        this(head, body, tail, true);
    }

    CombinedStream(String head, InputStream body, String tail, boolean base64) {
        super(join(head, body, tail, base64));
    }

    private static byte[] join(String head, InputStream body, String tail, boolean base64) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(head.getBytes("UTF-8"));
            byte[] b = body.readAllBytes();
            out.write(base64 ? new Base64Encoder().encode(b, false) : b);
            out.write(tail.getBytes("UTF-8"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
