/*
 * Creates one Logger when the class loads and returns that same instance to every caller.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.Logger;

/** Gives the process-wide logger. */
public class FactoryLogger {
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }
}
