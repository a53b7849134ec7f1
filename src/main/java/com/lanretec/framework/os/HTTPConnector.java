package com.lanretec.framework.os;

import com.lanretec.framework.os.impl.UtilsOS;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * HTTP client on java.net. Each request runs on a worker thread; the listener hears on the serial
 * thread, in order: the body in chunks, then once length -1 with the response headers. A new
 * request or abort() silences whatever an earlier request still had to deliver; abort() of a
 * request under way reports httpOnError(-4).
 */
public class HTTPConnector {
    public interface HTTPListener {
        /** -4 aborted, -1 connection failed. */
        void httpOnError(int code);

        /** One body chunk (length >= 0), or the end of the response (length -1). */
        void httpOnResponse(int status, byte[] data, int length, Hashtable headers);
    }

    private static final int CHUNK = 4096;

    private HTTPListener listener;
    private String user;
    private String password;
    private int networkMode;
    private int bypassWiFiAPNType;
    /** Counts requests and aborts; a delivery whose number is no longer current is dropped. */
    private int generation;
    private boolean running;

    public void setListener(HTTPListener l) {
        listener = l;
    }

    /** Sends basic authentication with every later request. */
    public void setAuthentication(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Kept for the connectors of phones; a desktop has one network. */
    public void setNetworkMode(int mode) {
        networkMode = mode;
    }

    /** Kept for the connectors of phones; a desktop has no access point types. */
    public void setBypassWiFiAPNType(int type) {
        bypassWiFiAPNType = type;
    }

    /** Starts a request; headers may be null, body null with length 0. */
    public void makeRequest(final String url, final String method, Hashtable headers, InputStream body, int length) {
        final int gen = ++generation;
        running = true;
        final Hashtable<String, String> reqHeaders = new Hashtable<String, String>();
        if (headers != null)
            for (Enumeration e = headers.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                reqHeaders.put(k.toString(), headers.get(k).toString());
            }
        if (user != null)
            reqHeaders.put("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
        final byte[] data;
        try {
            data = body == null ? null : body.readNBytes(length);
        } catch (Exception e) {
            deliverError(gen, -1);
            return;
        }
        Thread t = new Thread(() -> run(gen, url, method, reqHeaders, data), "http");
        t.setDaemon(true);
        t.start();
    }

    private void run(int gen, String url, String method, Hashtable<String, String> headers, byte[] data) {
        try {
            // a path may hold names with spaces (greetings)
            HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            c.setRequestMethod(method);
            for (Map.Entry<String, String> h : headers.entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
            if (data != null) {
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(data);
                }
            }
            final int status = c.getResponseCode();
            final Hashtable<String, String> respHeaders = new Hashtable<String, String>();
            for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
                if (h.getKey() != null)
                    respHeaders.put(h.getKey(), String.join(",", h.getValue()));
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            if (in != null) {
                byte[] buf = new byte[CHUNK];
                int n;
                while ((n = in.read(buf)) > 0)
                    deliver(gen, status, java.util.Arrays.copyOf(buf, n), n, respHeaders);
                in.close();
            }
            deliver(gen, status, new byte[0], -1, respHeaders);
        } catch (Exception e) {
            deliverError(gen, -1);
        }
    }

    private void deliver(final int gen, final int status, final byte[] data, final int length, final Hashtable headers) {
        UtilsOS.runSerially(() -> {
            if (gen != generation || listener == null)
                return;
            if (length == -1)
                running = false;
            listener.httpOnResponse(status, data, length, headers);
        });
    }

    private void deliverError(final int gen, final int code) {
        UtilsOS.runSerially(() -> {
            if (gen != generation || listener == null)
                return;
            running = false;
            listener.httpOnError(code);
        });
    }

    /** Stops the request under way, which then reports httpOnError(-4). */
    public void abort() {
        int gen = ++generation;
        if (running)
            deliverError(gen, -4);
        running = false;
    }

    /** Stops everything; the listener hears nothing more. */
    public void destroy() {
        generation++;
        running = false;
        listener = null;
    }
}
