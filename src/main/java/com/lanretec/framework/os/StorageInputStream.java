package com.lanretec.framework.os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Reads an item kept in the app's storage, such as an entry's attachment. available() gives
 * the whole remaining length, so a reader can size a request from it before sending.
 */
public class StorageInputStream extends FileInputStream {
    public StorageInputStream(File file) throws FileNotFoundException {
        super(file);
    }
}
