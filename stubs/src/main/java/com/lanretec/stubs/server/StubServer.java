// Stands in for the operators' voicemail servers: one program serving the mailboxes under
// stubs/mailbox/ (system property stubs.mailbox) on loopback ports, one part per protocol.
package com.lanretec.stubs.server;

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
}
