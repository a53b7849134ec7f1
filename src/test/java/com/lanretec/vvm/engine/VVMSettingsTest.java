/*
 * Checks that VVMSettings keeps values apart per protocol number, supplies defaults for unset
 * values, and saves to and reads from the folder named by the vvm.data property, switching to
 * another folder's values when that property changes.
 */
package com.lanretec.vvm.engine;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VVMSettingsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void protocolSettingsAreKeptApartAndSurviveReload() throws Exception {
        String data = temp.newFolder("data").getPath();
        System.setProperty("vvm.data", data);
        // In a fresh data folder, protocol 3's PROTO_PORT reads as 18143 before anything has been
        // set.
        assertEquals(18143, VVMSettings.get("PROTO_PORT", 0, 3));
        VVMSettings.set("PROTO_USERNAME", "acision-user", 1);
        VVMSettings.set("PROTO_USERNAME", "alu-user", 3);
        // 1700000000123 does not fit in an int, so reading it back checks that longs keep every
        // digit.
        VVMSettings.set("PROTO_GET_SMS_TIMESTAMP", 1700000000123L, 3);
        VVMSettings.saveSettings();

        // another data folder has its own values; coming back reads the saved file
        System.setProperty("vvm.data", temp.newFolder("other").getPath());
        // The other folder has no saved file, so protocol 3's user name is the default 5551001 and
        // not alu-user.
        assertEquals("5551001", VVMSettings.get("PROTO_USERNAME", "", 3));
        System.setProperty("vvm.data", data);
        assertEquals("acision-user", VVMSettings.get("PROTO_USERNAME", "", 1));
        assertEquals("alu-user", VVMSettings.get("PROTO_USERNAME", "", 3));
        assertEquals(1700000000123L, VVMSettings.get("PROTO_GET_SMS_TIMESTAMP", 0L, 3));
        // Protocol 1 was never given the timestamp, so it reads the passed default, 0L.
        assertEquals(0L, VVMSettings.get("PROTO_GET_SMS_TIMESTAMP", 0L, 1));
    }
}
