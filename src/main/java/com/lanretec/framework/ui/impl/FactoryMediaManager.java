package com.lanretec.framework.ui.impl;

import com.lanretec.framework.ui.MediaManager;
import com.lanretec.stubs.phone.StubMediaManager;

/** Gives a new media manager; all of them share the one audio device. */
public class FactoryMediaManager {

    public static MediaManager getMediaManager() {
        return new StubMediaManager();
    }
}
