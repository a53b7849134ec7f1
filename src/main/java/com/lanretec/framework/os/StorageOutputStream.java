package com.lanretec.framework.os;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writes an item into the app's storage, such as an entry's attachment. The item is replaced
 * from its start.
 */
public class StorageOutputStream extends FileOutputStream {
    public StorageOutputStream(File file) throws FileNotFoundException {
        super(file);
    }

    /** Copies everything left in the input stream; the input stays open. */
    public void write(InputStream in) throws IOException {
        in.transferTo(this);
    }
}
