// Stands in for the phone's audio/video player and voice recorder: there is no sound device, so
// playback runs on a clock over the media's real length (AMR frames of 20 ms, or the MP4/3GP movie
// header) and recording writes silent AMR frames for the time recorded. One player or recording
// holds the device at a time.
package com.lanretec.stubs.phone;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.ui.MediaManager;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import javax.swing.Timer;

public class StubMediaManager implements MediaManager {
    /** Bytes after the header byte of each AMR frame type, narrow band and wide band. */
    private static final int[] AMR_NB = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    /** A 4.75 kbit/s AMR frame of all-zero speech bits: header byte, then 12 bytes. */
    private static final byte[] SILENT_FRAME = {0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /** The manager holding the audio device, and the device's route and volume. */
    private static StubMediaManager device;
    private static boolean speaker;
    private static int volume = 50;

    private MediaManagerListener listener;
    /** Counts loads and stops, so that states posted for an earlier media are dropped. */
    private int session;
    private long duration = -1;
    private long position;
    /** Clock time at which playing went on from position, -1 while not playing. */
    private long since = -1;
    private final Timer endTimer = new Timer(0, e -> ended());

    private OutputStream recordOut;
    private long recordStart;
    private int recordMax;
    private long recorded;
    private final Timer recordTimer = new Timer(0, e -> recordLimit());

    public StubMediaManager() {
        endTimer.setRepeats(false);
        recordTimer.setRepeats(false);
    }

    public boolean startPlay(InputStream is, String mimeType, MediaManagerListener l, boolean autoStart) {
        stopPlayer();
        listener = l;
        long length = -1;
        int error = 4;
        try (is) {
            length = mediaLength(is.readAllBytes());
            error = 3;
        } catch (IOException | NullPointerException e) {
            FactoryLogger.getLogger().write(2, "PHONE", "media not readable: " + e);
        }
        if (length < 0) {
            post(error);
            return false;
        }
        takeDevice();
        duration = length;
        if (autoStart) {
            resumePlay();
        }
        post(0);
        return true;
    }

    public void stopPlayer() {
        endTimer.stop();
        session++;
        since = -1;
        duration = -1;
        position = 0;
        if (device == this && recordOut == null) {
            device = null;
        }
    }

    public void pausePlay() {
        if (since >= 0) {
            position = getCurrentPosition();
            since = -1;
            endTimer.stop();
        }
    }

    public void resumePlay() {
        if (duration >= 0 && since < 0) {
            takeDevice();
            since = now();
            endTimer.setInitialDelay((int)(duration - position));
            endTimer.restart();
        }
    }

    public void seekTo(int ms) {
        position = Math.max(0, Math.min(ms, duration));
        if (since >= 0) {
            since = -1;
            resumePlay();
        }
    }

    public long getDuration() {
        return duration;
    }

    public long getCurrentPosition() {
        return since < 0 ? position : Math.min(duration, position + now() - since);
    }

    public void removeListener(MediaManagerListener l) {
        if (listener == l) {
            listener = null;
        }
    }

    public void close() {
        stopPlayer();
        stopRecord();
        listener = null;
        hideVideo();
    }

    public void setSpeaker(boolean on) {
        speaker = on;
    }

    public boolean speakerOn() {
        return speaker;
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int v) {
        volume = Math.max(0, Math.min(100, v));
    }

    public int getVolumeStep() {
        return 10;
    }

    /** A desktop has no ringer; system property vvm.ringer_mode stands for its mode (default 0, normal). */
    public int getMode() {
        return Integer.getInteger("vvm.ringer_mode", 0);
    }

    /** There is no video surface: the area is only logged. */
    public void setupVideoDisplay(int x, int y, int width, int height) {
        FactoryLogger.getLogger().write(3, "PHONE", "video area " + new Rectangle(x, y, width, height));
    }

    public void hideVideo() {
        FactoryLogger.getLogger().write(3, "PHONE", "video hidden");
    }

    public boolean startRecord(OutputStream out, int maxMs, MediaManagerListener l) {
        stopRecord();
        stopPlayer();
        listener = l;
        try {
            out.write("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            FactoryLogger.getLogger().write(1, "PHONE", e);
            return false;
        }
        takeDevice();
        recordOut = out;
        recordMax = maxMs;
        recordStart = now();
        recordTimer.setInitialDelay(maxMs);
        recordTimer.restart();
        post(0);
        return true;
    }

    public long stopRecord() {
        if (recordOut != null) {
            recordTimer.stop();
            OutputStream out = recordOut;
            recordOut = null;
            if (device == this) {
                device = null;
            }
            long frames = Math.min(now() - recordStart, recordMax) / 20;
            try (out) {
                for (long i = 0; i < frames; i++) {
                    out.write(SILENT_FRAME);
                }
                recorded = frames * 20;
            } catch (IOException e) {
                FactoryLogger.getLogger().write(1, "PHONE", e);
                recorded = 0;
                post(4);
            }
        }
        return recorded;
    }

    /** Length in ms of AMR or MP4/3GP content, -1 for anything else. */
    public static long mediaLength(byte[] b) {
        if (new String(b, 0, Math.min(b.length, 6), StandardCharsets.ISO_8859_1).equals("#!AMR\n")) {
            long frames = 0;
            for (int i = 6; i < b.length; i += 1 + AMR_NB[(b[i] >> 3) & 15]) {
                frames++;
            }
            return frames * 20;
        }
        int m = new String(b, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (m >= 0 && m + 36 <= b.length) {
            boolean v1 = b[m + 4] == 1;
            long scale = number(b, m + (v1 ? 24 : 16), 4);
            return scale == 0 ? -1 : number(b, m + (v1 ? 28 : 20), v1 ? 8 : 4) * 1000 / scale;
        }
        return -1;
    }

    /** The big-endian unsigned number of n bytes at off. */
    private static long number(byte[] b, int off, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    private static long now() {
        return System.nanoTime() / 1000000L;
    }

    /** Makes this manager hold the device; the previous holder stops and hears 10. */
    private void takeDevice() {
        StubMediaManager old = device;
        device = this;
        if (old != null && old != this) {
            old.stopRecord();
            old.stopPlayer();
            old.post(10);
        }
    }

    private void ended() {
        position = duration;
        since = -1;
        post(2);
    }

    private void recordLimit() {
        stopRecord();
        post(2);
    }

    /** Tells the listener the state later on the event thread, unless the media changed meanwhile. */
    private void post(int state) {
        MediaManagerListener l = listener;
        int s = session;
        EventQueue.invokeLater(() -> {
            if (l != null && l == listener && s == session) {
                l.playerUpdate(state);
            }
        });
    }
}
