package com.lanretec.vvm.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanretec.resource.ResourceBundle;
import com.lanretec.stubs.server.AcisionServer;
import com.lanretec.vvm.engine.VVMSettings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the app tests share: before each, a fresh data folder and a copy of the sample mailbox
 * 5551001 for the stand-ins; the Acision stand-in, work and waiting on the event thread, and
 * answering the app's dialogs.
 */
abstract class AppTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void useTempData() throws Exception {
        System.setProperty("vvm.data", tmp.newFolder("data").getPath());
        Path boxes = tmp.newFolder("mailbox").toPath();
        Path sample = Path.of("stubs/mailbox");
        try (Stream<Path> files = Files.walk(sample.resolve("5551001"))) {
            for (Path p : (Iterable<Path>) files::iterator)
                Files.copy(p, boxes.resolve(sample.relativize(p).toString()));
        }
        System.setProperty("stubs.mailbox", boxes.toString());
    }

    /** Starts the Acision stand-in on port and points protocol 1 at it. */
    static AcisionServer startAcision(int port) throws Exception {
        VVMSettings.set("PROTO_HOST", "http://localhost:" + port + "/", 1);
        return new AcisionServer(port);
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A VVMApp started on the event thread. */
    static VVMApp startApp() throws Exception {
        return onEdt(() -> {
            VVMApp app = new VVMApp();
            app.start();
            return app;
        });
    }

    /** Waits up to 10 s for condition, checked on the event thread every 50 ms. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = false;
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            met = onEdt(condition);
        }
        assertTrue("timed out", met);
    }

    /** Runs c on the event thread; gives its result or throws what it threw. */
    static <T> T onEdt(Callable<T> c) throws Exception {
        Object[] result = new Object[2];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = c.call();
            } catch (Throwable e) {
                result[1] = e;
            }
        });
        if (result[1] instanceof Error)
            throw (Error) result[1];
        if (result[1] != null)
            throw (Exception) result[1];
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /**
     * Answers the app's dialog (modal, not a wait dialog; the phone's are not modal) with value
     * (null: none) and OK; returns its texts.
     */
    static String answer(String value) throws Exception {
        JDialog d = null;
        for (int i = 0; i < 200 && d == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal()
                        && ((JDialog) w).getRootPane().getDefaultButton() != null)
                    d = (JDialog) w;
        }
        assertNotNull(d);
        JDialog dialog = d;
        return onEdt(() -> {
            StringBuilder texts = new StringBuilder();
            collect(dialog.getContentPane(), value, texts);
            dialog.getRootPane().getDefaultButton().doClick();
            return texts.toString().trim();
        });
    }

    private static void collect(Container c, String value, StringBuilder texts) {
        for (Component child : c.getComponents()) {
            if (child instanceof JTextField && value != null)
                ((JTextField) child).setText(value);
            else if (child instanceof JList && value != null)
                ((JList<?>) child).setSelectedValue(value, false);
            else if (child instanceof JTextArea || child instanceof JLabel)
                texts.append(child instanceof JLabel ? ((JLabel) child).getText() : ((JTextArea) child).getText()).append('\n');
            else if (child instanceof Container)
                collect((Container) child, value, texts);
        }
    }

    /** Clicks the button with the text of key in the open dialog, once it shows. */
    static void press(String key) throws Exception {
        JButton[] button = new JButton[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    find(w, ResourceBundle.getString(key), button);
                }
            }
            return button[0] != null;
        });
        SwingUtilities.invokeAndWait(button[0]::doClick);
    }

    /** Records a second in the open recorder, plays it back and keeps it. */
    static void recordAndKeep() throws Exception {
        press("TXT_CBARECORD");
        Thread.sleep(1100);
        press("TXT_CBASTOP_RECORDING");
        press("TXT_CBASTOP");
        press("TXT_CMDYES");
    }

    private static void find(Container c, String text, JButton[] button) {
        for (Component k : c.getComponents()) {
            if (k instanceof JButton && text.equals(((JButton) k).getText())) {
                button[0] = (JButton) k;
            } else if (k instanceof Container) {
                find((Container) k, text, button);
            }
        }
    }
}
