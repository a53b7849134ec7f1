package com.lanretec.vvm.ui;

import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.ui.impl.FactoryUIManager;
import com.lanretec.framework.ui.impl.SwingUIManager;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.InputStream;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Plays and records voice in a small modal dialog over the media manager. One dialog is open at a
 * time; record and play return at once and the listener hears the result when the dialog closes:
 * 0 success, 1 cancelled, otherwise the media manager's error state (3, 4 or 10). The recorded
 * duration is given in seconds. userData is handed back unchanged.
 */
public class PlayerRecorder implements MediaManager.MediaManagerListener, SCTimer.SCTimerListener {

    public interface PlayerRecorderListener {
        void playerRecorderRecordResult(int result, int duration, Object userData);

        void playerRecorderPlayResult(int result, Object userData);
    }

    private static final int RESULT_CANCELLED = 1;
    private static final int CLOCK_TICK = 200; // ms

    private static PlayerRecorder playerRecorder;

    private final MediaManager mediaManager = FactoryMediaManager.getMediaManager();
    private final SCTimer clock = new SCTimer(this);

    private JDialog dialog;
    private JLabel timeLabel;
    private PlayerRecorderListener listener;
    private Object userData;
    /** Set while the record dialog is open; null for the play dialog. */
    private StorageOutputStream out;
    private int maxSeconds;
    private boolean started;
    private long recordStart;

    public static PlayerRecorder getPlayerRecorder() {
        if (playerRecorder == null) {
            playerRecorder = new PlayerRecorder();
        }
        return playerRecorder;
    }

    /**
     * Opens the record dialog. The first button starts recording into out and then reads
     * stopCaption; pressing it again, or reaching maxSeconds, ends the take with result 0.
     */
    public void record(int maxSeconds, StorageOutputStream out, String recordCaption, String stopCaption,
            String cancelCaption, Object userData, PlayerRecorderListener l) {
        cancel();
        this.out = out;
        this.maxSeconds = maxSeconds;
        final JButton recordButton = new JButton(recordCaption);
        recordButton.addActionListener(e -> {
            if (!started) {
                started = true;
                recordButton.setText(stopCaption);
                dialog.pack();
                if (!mediaManager.startRecord(this.out, maxSeconds * 1000, this)) {
                    finish(4, 0);
                }
            } else {
                finish(0, mediaManager.stopRecord());
            }
        });
        JButton cancelButton = new JButton(cancelCaption);
        cancelButton.addActionListener(e -> finish(RESULT_CANCELLED, 0));
        open(ResourceBundle.getString("TXT_RECORDING_J"), userData, l, recordButton, cancelButton);
    }

    /**
     * Opens the play dialog and starts playing in. mimeType may be null, as the content decides
     * the format. Stopping or reaching the end gives result 0.
     */
    public void play(InputStream in, String stopCaption, String mimeType, Object userData, PlayerRecorderListener l) {
        cancel();
        JButton stopButton = new JButton(stopCaption);
        stopButton.addActionListener(e -> finish(0, 0));
        open(ResourceBundle.getString("TXT_PLAYING_J"), userData, l, stopButton);
        mediaManager.startPlay(in, mimeType == null ? "" : mimeType, this, true);
    }

    /** Closes an open dialog, stopping playback or recording; the listener hears result 1. */
    public void cancel() {
        if (dialog != null) {
            finish(RESULT_CANCELLED, 0);
        }
    }

    public void playerUpdate(int state) {
        if (dialog == null) {
            return;
        }
        if (state == 0) {
            recordStart = System.currentTimeMillis();
            clock.setTimer(0);
        } else if (state == 2) {
            // The end of the media, or the time limit of a recording
            finish(0, out != null ? mediaManager.stopRecord() : 0);
        } else {
            finish(state, 0);
        }
    }

    /** Shows the elapsed time against the limit (recording) or the media's length (playing). */
    public void scTimerOnTimer(Object data) {
        if (dialog == null) {
            return;
        }
        if (out != null) {
            timeLabel.setText(time((int) ((System.currentTimeMillis() - recordStart) / 1000), maxSeconds));
        } else {
            timeLabel.setText(time((int) (mediaManager.getCurrentPosition() / 1000),
                    (int) (mediaManager.getDuration() / 1000)));
        }
        clock.setTimer(CLOCK_TICK);
    }

    private static String time(int elapsed, int total) {
        return DateFormatter.formatDuration(elapsed) + " / " + DateFormatter.formatDuration(total);
    }

    private void open(String title, Object userData, PlayerRecorderListener l, JButton... buttons) {
        this.userData = userData;
        listener = l;
        started = false;
        final JDialog d = new JDialog(((SwingUIManager) FactoryUIManager.getUIManager()).getWindow(), title,
                JDialog.ModalityType.APPLICATION_MODAL);
        timeLabel = new JLabel(time(0, out != null ? maxSeconds : 0), SwingConstants.CENTER);
        JPanel panel = new JPanel(new BorderLayout(8, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(timeLabel);
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (JButton b : buttons) {
            bar.add(b);
        }
        panel.add(bar, BorderLayout.SOUTH);
        d.setContentPane(panel);
        d.getRootPane().setDefaultButton(buttons[0]);
        // Closing the window counts as the last button: Cancel when recording, Stop when playing.
        final JButton last = buttons[buttons.length - 1];
        d.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        d.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                last.doClick();
            }
        });
        d.pack();
        d.setLocationRelativeTo(null);
        dialog = d;
        // A modal dialog blocks in setVisible, so it is opened after record or play has returned.
        SwingUtilities.invokeLater(() -> {
            if (dialog == d) {
                d.setVisible(true);
            }
        });
    }

    /**
     * Closes the dialog and stops the media, then tells the listener. A recording's length in ms
     * is rounded up to whole seconds. The state is cleared first, so the listener may open the
     * next dialog, as a recording is played back for confirmation.
     */
    private void finish(int result, long recordedMs) {
        JDialog d = dialog;
        dialog = null;
        clock.resetTimer();
        d.dispose();
        // Without a window manager (Xvfb) the focus does not go back to the owner by itself.
        d.getOwner().requestFocus();
        PlayerRecorderListener l = listener;
        Object data = userData;
        listener = null;
        userData = null;
        if (out != null) {
            StorageOutputStream o = out;
            out = null;
            if (started && result != 0) {
                mediaManager.stopRecord();
            }
            try {
                // Left open when recording never started
                o.close();
            } catch (IOException e) {
                result = 4;
            }
            if (l != null) {
                l.playerRecorderRecordResult(result, (int) ((recordedMs + 999) / 1000), data);
            }
        } else {
            mediaManager.stopPlayer();
            if (l != null) {
                l.playerRecorderPlayResult(result, data);
            }
        }
    }
}
