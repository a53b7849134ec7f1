/*
 * Serializes a ValuesCollection, loads the result into another with assign and reads typed values
 * back with defaults.
 */
package com.lanretec.framework.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValuesCollectionTest {

    @Test
    public void roundTripKeepsNegativeIntsAndReadsDecimalStringsAsInts() {
        ValuesCollection sent = new ValuesCollection();
        sent.setValue("ACTION_RESULT", -2);
        sent.setValue("PS_CHANGE_FLAG", "3");
        sent.setValue("STORAGE_NAME", "inbox");
        ValuesCollection received = new ValuesCollection();
        received.assign(sent.serialize());
        assertEquals(-2, received.getValue("ACTION_RESULT", 0));
        // The value was set as the string "3", but the int getter parses it.
        assertEquals(3, received.getValue("PS_CHANGE_FLAG", 0));
        assertEquals("inbox", received.getValue("STORAGE_NAME", ""));
        // A key never set returns the given default.
        assertEquals(-1, received.getValue("REQUEST_ID", -1));
        received.assign(null);
        // assign(null) leaves no values, so the default comes back.
        assertEquals("", received.getValue("STORAGE_NAME", ""));
    }
}
