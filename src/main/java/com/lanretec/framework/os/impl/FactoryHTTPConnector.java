package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.HTTPConnector;

public class FactoryHTTPConnector {
    /** A new connector each call; its owner sets the listener. */
    public static HTTPConnector getHTTPConnector() {
        return new HTTPConnector();
    }
}
