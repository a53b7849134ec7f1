// Stands in for the operators' voicemail servers: one program serving the mailboxes under
// stubs/mailbox/ (system property stubs.mailbox) on loopback ports, one part per protocol.
package com.lanretec.stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.Consumer;

public class StubServer {
    /** Starts every protocol part on its port; each part serves until the program ends. */
    public static void main(String[] args) throws Exception {
        System.out.println("mailboxes in " + Mailbox.root().getAbsolutePath());
        // One line per protocol part: new <Part>(<Part>.PORT);
        new AcisionServer(AcisionServer.PORT);
        new MoviusServer(MoviusServer.PORT);
        new ImapServer(ImapServer.PORT);
        new SmtpServer(SmtpServer.PORT);
        new SmsGateway(SmsGateway.PORT);
        System.out.println("stand-in server running");
    }

    /** Listens on the loopback port and serves each connection on its own thread until the socket closes. */
    static ServerSocket listen(int port, String name, Consumer<Socket> session) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> session.accept(s), name + " session").start();
                }
            } catch (IOException e) {
                // closed
            }
        }, name + " server").start();
        return server;
    }
}
