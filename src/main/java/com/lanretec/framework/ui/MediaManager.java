package com.lanretec.framework.ui;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Audio/video player and voice recorder. Times are in milliseconds. The listener hears the
 * player states on the serial thread: 0 ready (playing), 2 end of media (the media stays loaded
 * at its end), 3 unsupported media, 4 read or write error, 10 stopped because another player or
 * recording took the device. While recording, 0 means started and 2 that the time limit ended it.
 */
public interface MediaManager {

    interface MediaManagerListener {
        void playerUpdate(int state);
    }

    /**
     * Loads the media and starts it (or, with autoStart false, keeps it paused until
     * resumePlay). The content decides the format. False when nothing could be loaded.
     */
    boolean startPlay(InputStream is, String mimeType, MediaManagerListener l, boolean autoStart);

    void stopPlayer();

    void pausePlay();

    void resumePlay();

    void seekTo(int ms);

    /** Length of the loaded media, -1 when none is loaded. */
    long getDuration();

    long getCurrentPosition();

    void removeListener(MediaManagerListener l);

    /** Stops playback and recording and drops the listener; the manager stays usable. */
    void close();

    void setSpeaker(boolean on);

    boolean speakerOn();

    /** Volume 0..100. */
    int getVolume();

    void setVolume(int volume);

    int getVolumeStep();

    /** Ringer mode: 0 normal, non-zero silent or vibrate. */
    int getMode();

    void setupVideoDisplay(int x, int y, int width, int height);

    void hideVideo();

    /**
     * Records voice as AMR into out for at most maxMs; the stream is closed when the recording
     * ends. False when out cannot be written.
     */
    boolean startRecord(OutputStream out, int maxMs, MediaManagerListener l);

    /** Ends a running recording and gives the length of the last recording. */
    long stopRecord();
}
