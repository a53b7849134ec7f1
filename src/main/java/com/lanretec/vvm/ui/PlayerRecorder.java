package com.lanretec.vvm.ui;

import com.lanretec.framework.os.StorageOutputStream;
import com.lanretec.framework.ui.DialogBase;
import com.lanretec.framework.ui.MediaManager;
import com.lanretec.framework.ui.impl.FactoryMediaManager;
import com.lanretec.framework.utils.DateFormatter;
import com.lanretec.framework.utils.SCTimer;
import com.lanretec.resource.ResourceBundle;

import java.io.IOException;
import java.io.InputStream;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Plays and records voice in a small modal dialog over the media manager. One dialog is open at a
 * time; record and play return at once and the listener hears the result when the dialog closes:
 * 0 success, 1 cancelled, otherwise the media manager's error state (3, 4 or 10). The recorded
 * duration is given in seconds. userData is handed back unchanged.
 */
public class PlayerRecorder implements MediaManager.MediaManagerListener, SCTimer.SCTimerListener,
        DialogBase.DialogListener {

    public interface PlayerRecorderListener {
        void playerRecorderRecordResult(int result, int duration, Object userData);

        void playerRecorderPlayResult(int result, Object userData);
    }

    private static final int RESULT_CANCELLED = 1;
    private static final int CLOCK_TICK = 200; // ms

    private static PlayerRecorder playerRecorder;

    private final MediaManager mediaManager = FactoryMediaManager.getMediaManager();
    private final SCTimer clock = new SCTimer(this);

    /** The open dialog, null when none is open. */
    private DialogBase dialog;
    private JLabel timeLabel;
    private PlayerRecorderListener listener;
    private Object userData;
    /** Set while recording is asked for; null when playing. */
    private StorageOutputStream out;
    private int maxSeconds;
    private String stopCaption;
    private String cancelCaption;
    private boolean started;
    private long recordStart;

    public static PlayerRecorder getPlayerRecorder() {
        if (playerRecorder == null) {
            playerRecorder = new PlayerRecorder();
        }
        return playerRecorder;
    }

    /**
     * Opens the record dialog. Its first button starts recording into out in a dialog whose first
     * button reads stopCaption; pressing that, or reaching maxSeconds, ends the take with result 0.
     */
    public void record(int maxSeconds, StorageOutputStream out, String recordCaption, String stopCaption,
            String cancelCaption, Object userData, PlayerRecorderListener l) {
        cancel();
        this.out = out;
        this.maxSeconds = maxSeconds;
        this.stopCaption = stopCaption;
        this.cancelCaption = cancelCaption;
        this.userData = userData;
        listener = l;
        started = false;
        open("TXT_RECORDING_J", recordCaption, cancelCaption);
    }

    /**
     * Opens the play dialog and starts playing in. mimeType may be null, as the content decides
     * the format. Stopping or reaching the end gives result 0.
     */
    public void play(InputStream in, String stopCaption, String mimeType, Object userData, PlayerRecorderListener l) {
        cancel();
        this.userData = userData;
        listener = l;
        open("TXT_PLAYING_J", stopCaption);
        mediaManager.startPlay(in, mimeType, this, true);
    }

    /** Closes an open dialog, stopping playback or recording; the listener hears result 1. */
    public void cancel() {
        if (dialog != null) {
            dialog.dismiss(RESULT_CANCELLED);
        }
    }

    public void playerUpdate(int state) {
        if (dialog == null) {
            return;
        }
        if (state == 0) {
            recordStart = System.currentTimeMillis();
            clock.setTimer(0);
        } else {
            // 2 is the end of the media, or the time limit of a recording
            dialog.dismiss(state == 2 ? 0 : state);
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

    /**
     * A dialog closed (closing the window counts as its last button: Cancel when recording, Stop
     * when playing). The first button of the record dialog starts recording. Otherwise the media
     * stops and the listener hears the result; a recording's length in ms is rounded up to whole
     * seconds. The state is cleared first, so the listener may open the next dialog, as a
     * recording is played back for confirmation.
     */
    public boolean onResult(int result, Object data) {
        dialog = null;
        clock.resetTimer();
        if (out != null && !started && result == 0) {
            started = true;
            open("TXT_RECORDING_J", stopCaption, cancelCaption);
            if (!mediaManager.startRecord(out, maxSeconds * 1000, this)) {
                dialog.dismiss(4);
            }
            return true;
        }
        PlayerRecorderListener l = listener;
        Object ud = userData;
        listener = null;
        userData = null;
        if (out != null) {
            StorageOutputStream o = out;
            out = null;
            long recordedMs = started ? mediaManager.stopRecord() : 0;
            try {
                // Left open when recording never started
                o.close();
            } catch (IOException e) {
                result = 4;
            }
            if (l != null) {
                l.playerRecorderRecordResult(result, (int) ((recordedMs + 999) / 1000), ud);
            }
        } else {
            mediaManager.stopPlayer();
            if (l != null) {
                l.playerRecorderPlayResult(result, ud);
            }
        }
        return true;
    }

    private static String time(int elapsed, int total) {
        return DateFormatter.formatDuration(elapsed) + " / " + DateFormatter.formatDuration(total);
    }

    /** Shows a dialog with the time and the buttons; the first is the default. */
    private void open(String titleKey, String... buttons) {
        final JLabel label = new JLabel(time(0, out != null ? maxSeconds : 0), SwingConstants.CENTER);
        timeLabel = label;
        dialog = new DialogBase(ResourceBundle.getString(titleKey), null, buttons) {
            protected JComponent createInput() {
                return label;
            }
        };
        dialog.show(this);
    }
}
