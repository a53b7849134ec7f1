// Stands in for the Movius voicemail server: header-based HTTP on http://localhost:18082/, each
// request a POST whose x-mui-* headers carry the user, the command and its argument, answered with
// X-MUI-* headers from and applied to the Mailbox files. A client registers first: without
// x-mui-ini it gets the server's RSA public key (X-MUI-KEY), then with x-mui-ini 1 it sends the PIN
// encrypted with that key and the key's CRC-32 (x-mui-key); every later request (x-mui-ini 2)
// brings the encrypted PIN again. The key pair lives as long as the server, so after a restart a
// client is told to register again (X-MUI-RSP: auth with a new key). The client looks the headers
// up by their exact case, which the JDK's HttpServer changes, hence a small HTTP/1.1 server here.
// Messages are the mailbox's voice messages, named "<uid>/<audio file>"; the one greeting is the
// mailbox's active greeting.
package com.lanretec.stubs.server;

import com.lanretec.stubs.phone.StubMediaManager;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.crypto.Cipher;

public class MoviusServer {
    public static final int PORT = 18082;

    private final ServerSocket socket;
    private final KeyPair keys;
    /** The public modulus as sent (base64, escaped) and its CRC-32 as the client computes it. */
    private final String keyText;
    private final String keyHash;

    public MoviusServer(int port) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F4));
        keys = g.generateKeyPair();
        byte[] modulus = ((RSAPublicKey) keys.getPublic()).getModulus().toByteArray();
        if (modulus[0] == 0)
            modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
        keyText = escape(Base64.getEncoder().encodeToString(modulus));
        keyHash = Integer.toHexString((int) crc(modulus)).toUpperCase();
        socket = StubServer.listen(port, "movius", this::serve);
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() throws IOException {
        socket.close();
    }

    /** One request and its answer, then the connection closes. */
    private void serve(Socket s) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            readLine(in); // POST / HTTP/1.1
            Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in))
                h.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            byte[] body = in.readNBytes(Integer.parseInt(h.getOrDefault("Content-Length", "0")));
            Map<String, String> reply = new LinkedHashMap<>();
            byte[] out = answer(h, body, reply);
            StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
            for (Map.Entry<String, String> e : reply.entrySet())
                head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            head.append("Content-Length: ").append(out.length).append("\r\nConnection: close\r\n\r\n");
            s.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            s.getOutputStream().write(out);
            s.getOutputStream().flush();
            System.out.println("movius " + h.get("x-mui-usr") + " ini " + h.getOrDefault("x-mui-ini", "0") + " "
                    + h.get("x-mui-cmd") + " " + h.getOrDefault("x-mui-arg", "") + " -> " + reply);
        } catch (Exception e) {
            System.out.println("movius: " + e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0)
                throw new IOException("connection closed");
            if (c != '\r')
                b.write(c);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    /** Fills the reply headers and returns the body. */
    private byte[] answer(Map<String, String> h, byte[] body, Map<String, String> reply) {
        // the SMS port the client gave (its x-mui-sms is "<number> <port>") is the one notified
        String sms = h.get("x-mui-sms");
        if (sms != null)
            reply.put("X-MUI-SMS", sms.substring(sms.lastIndexOf(' ') + 1));
        Mailbox mb = Mailbox.open(h.get("x-mui-usr"));
        String ini = h.getOrDefault("x-mui-ini", "0");
        if (mb == null) {
            reply.put("X-MUI-RSP", "auth");
            reply.put("X-MUI-ARG", "disabled");
            return new byte[0];
        }
        if (!ini.equals("0")) {
            // a client holding another key (of a server before a restart) must register again
            String key = h.get("x-mui-key");
            boolean known = key == null || key.equals(keyHash);
            String pwd = known ? decrypt(h.get("x-mui-pwd")) : null;
            if (pwd == null || !mb.checkPassword(pwd))
                reply.put("X-MUI-RSP", known && pwd == null ? "badenc" : "auth");
            else if (ini.equals("1")) {
                reply.put("X-MUI-INI", "2");
                reply.put("X-MUI-Grt", mb.getSetting("maxGreetingSeconds", "60"));
                return new byte[0];
            } else
                return command(mb, h.getOrDefault("x-mui-cmd", ""), unescape(h.getOrDefault("x-mui-arg", "")), body, reply);
        }
        reply.put("X-MUI-INI", "1");
        reply.put("X-MUI-KEY", keyText);
        return new byte[0];
    }

    /** The PIN from "<PIN>\n<8 bytes of time>" encrypted with the public key, null if it does not decrypt. */
    private String decrypt(String pwd) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            byte[] plain = c.doFinal(Base64.getDecoder().decode(pwd));
            return new String(plain, 0, plain.length - 9, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private byte[] command(Mailbox mb, String cmd, String arg, byte[] body, Map<String, String> reply) {
        switch (cmd) {
        case "get-inbox":
            if (!arg.isEmpty()) {
                // "s", "u" or "d" and the message id: mark seen, unseen or delete
                Mailbox.Message m = message(mb, arg.substring(1));
                if (m == null || "sud".indexOf(arg.charAt(0)) < 0) {
                    reply.put("X-MUI-RSP", "error");
                    return new byte[0];
                }
                if (arg.charAt(0) == 'd')
                    mb.delete(m.uid);
                else
                    mb.setFlag(m.uid, Mailbox.FLAG_SEEN, arg.charAt(0) == 's');
            }
            StringBuilder list = new StringBuilder();
            int count = 0;
            for (Mailbox.Message m : mb.listMessages())
                if (m.type.equals("voice") && !m.isDeleted() && m.mediaPart() != null) {
                    count++;
                    list.append("id=").append(m.uid).append('/').append(m.mediaPart()).append("\ndur=").append(m.duration)
                            .append("\ndt=").append(m.date).append("\nphn=").append(m.from)
                            .append("\nseen=").append(m.isSeen() ? 1 : 0).append('\n');
                }
            reply.put("Content-Type", "text/plain");
            return ("count=" + count + "\n" + list).getBytes(StandardCharsets.UTF_8);
        case "get-msg":
            Mailbox.Message m = message(mb, arg);
            if (m == null) {
                reply.put("X-MUI-RSP", "error");
                return new byte[0];
            }
            reply.put("Content-Type", "audio/amr");
            reply.put("X-MUI-Dur", String.valueOf(m.duration));
            return mb.readPart(m.uid, m.mediaPart());
        case "set-grt":
            mb.setGreeting("Personal", body);
            mb.activateGreeting("Personal");
            break;
        case "del-grt":
            if (!mb.getActiveGreeting().isEmpty())
                mb.deleteGreeting(mb.getActiveGreeting());
            break;
        case "get-grt":
            break;
        default:
            reply.put("X-MUI-RSP", "error");
            return new byte[0];
        }
        // the active greeting: "1 <id> <seconds>" and its audio, or "0" for the server's default
        byte[] audio = mb.getActiveGreeting().isEmpty() ? null : mb.readGreeting(mb.getActiveGreeting());
        if (audio == null) {
            reply.put("X-MUI-ARG", "0");
            return new byte[0];
        }
        reply.put("X-MUI-ARG", "1 " + Long.toHexString(crc(audio)) + " " + Math.max(0, (StubMediaManager.mediaLength(audio) + 500) / 1000));
        reply.put("Content-Type", "audio/amr");
        return cmd.equals("get-grt") ? audio : new byte[0];
    }

    /** The message "<uid>/<audio file>", null when there is none. */
    private static Mailbox.Message message(Mailbox mb, String id) {
        int slash = id.indexOf('/');
        Mailbox.Message m = slash < 0 ? null : mb.getMessage(id.substring(0, slash));
        return m != null && id.substring(slash + 1).equals(m.mediaPart()) ? m : null;
    }

    /** Letters and digits stay, any other character becomes |hex|. */
    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(Character.isLetterOrDigit(c) && c < 128 ? String.valueOf(c) : "|" + Integer.toHexString(c) + "|");
        return b.toString();
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            int end = s.charAt(i) == '|' ? s.indexOf('|', i + 1) : -1;
            if (end < 0)
                b.append(s.charAt(i));
            else {
                b.append((char) Integer.parseInt(s.substring(i + 1, end), 16));
                i = end;
            }
        }
        return b.toString();
    }

    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }
}
