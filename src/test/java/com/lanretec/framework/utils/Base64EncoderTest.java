/*
 * Feeds a base64 body with CRLF breaks to the streaming decoder in uneven chunks, then round-trips
 * the same text through encode and the one-shot decode.
 */
package com.lanretec.framework.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Base64EncoderTest {

    @Test
    public void streamingDecodeCarriesQuantaAcrossChunks() throws Exception {
        byte[] body = "SGVsbG8s\r\nIHdv\r\ncmxkIQ==".getBytes(StandardCharsets.US_ASCII);
        Base64Encoder encoder = new Base64Encoder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.reset();
        // Cuts such as 3, after SGV, fall inside a four-character group, so the decoder must keep
        // the partial group until the next call.
        int[] cuts = { 0, 3, 5, 11, 13, 19, body.length };
        for (int i = 1; i < cuts.length; i++) {
            encoder.decode(body, cuts[i - 1], cuts[i] - cuts[i - 1], out);
        }
        assertEquals("Hello, world!", out.toString("US-ASCII"));
        byte[] encoded = encoder.encode("Hello, world!".getBytes(StandardCharsets.US_ASCII), false);
        assertEquals("Hello, world!", new String(encoder.decode(encoded), StandardCharsets.US_ASCII));
    }
}
