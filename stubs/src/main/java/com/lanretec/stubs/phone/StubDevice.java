// Stands in for the phone's dialler, its messaging composer (SMS, MMS, e-mail, voice SMS), its
// notification area, its own number and its proximity sensor, which a desktop lacks. Dialled
// numbers and composed messages are appended to phone.log in the data folder and shown in a
// dialog; the new-voicemail notification is only logged there.
package com.lanretec.stubs.phone;

import com.lanretec.framework.os.impl.FactoryLogger;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class StubDevice {
    /** Message types the composer handles: 1 SMS, 2 MMS, 4 e-mail, 8 voice SMS. */
    private static final int MESSAGE_TYPES = 1 | 2 | 4 | 8;

    static boolean proximityLock;

    /** The app's data folder: system property vvm.data, default ~/.vvm. */
    static File dataDir() {
        File dir = new File(System.getProperty("vvm.data", System.getProperty("user.home") + File.separator + ".vvm"));
        dir.mkdirs();
        return dir;
    }

    public static void callNumber(String number) {
        report("Call", "Dialling " + number);
    }

    /** Composes a message of the given type; an attachment is read to its end and closed. */
    public static void send(int type, String address, String subject, String text, InputStream attachment, String mimeType) {
        String msg = "To: " + address + "\nSubject: " + subject + "\n" + text;
        if (attachment != null) {
            long size;
            try (attachment) {
                size = attachment.transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                size = -1;
            }
            msg += "\nAttachment: " + mimeType + ", " + size + " bytes";
        }
        report(type == 1 ? "SMS" : type == 2 ? "MMS" : type == 4 ? "E-mail" : "Voice SMS", msg);
    }

    /** The composer handles every type, whatever the request. */
    public static int supportedMessageTypes(int requestBits) {
        return MESSAGE_TYPES;
    }

    /** The own number from system property vvm.phone_number; null as a desktop has no SIM. */
    public static String getPhoneNumber() {
        return System.getProperty("vvm.phone_number");
    }

    /** There is no proximity sensor: the lock state is kept and logged. */
    public static void setProximityScreenLock(boolean on) {
        proximityLock = on;
        FactoryLogger.getLogger().write(3, "PHONE", "proximity screen lock " + on);
    }

    /** The new-voicemail notification shown with text, or cleared for null: one line in phone.log. */
    public static void setNotification(String text) {
        log("Notification", text == null ? "cleared" : text);
    }

    /** Appends "time title: text" to phone.log and shows the text in a dialog. */
    private static void report(String title, String text) {
        log(title, text);
        dialog(title, text, JOptionPane.DEFAULT_OPTION, null);
    }

    private static void log(String title, String text) {
        try (Writer w = new FileWriter(new File(dataDir(), "phone.log"), true)) {
            w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + title + ": "
                    + text.replace('\n', '|') + "\n");
        } catch (IOException e) {
            FactoryLogger.getLogger().write(1, "PHONE", e);
        }
    }

    /**
     * Shows a non-modal dialog of body (a message or an array of labels and fields) on the event
     * thread; done hears true for OK, false for cancel or close.
     */
    static void dialog(String title, Object body, int optionType, Consumer<Boolean> done) {
        EventQueue.invokeLater(() -> {
            JOptionPane pane = new JOptionPane(body, JOptionPane.PLAIN_MESSAGE, optionType);
            JDialog d = pane.createDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(), title);
            d.setModal(false);
            pane.addPropertyChangeListener(JOptionPane.VALUE_PROPERTY, e -> {
                if (e.getNewValue() != JOptionPane.UNINITIALIZED_VALUE) {
                    d.dispose();
                    if (done != null) {
                        done.accept(Integer.valueOf(JOptionPane.OK_OPTION).equals(e.getNewValue()));
                    }
                }
            });
            d.setVisible(true);
        });
    }
}
