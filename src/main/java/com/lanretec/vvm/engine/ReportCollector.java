package com.lanretec.vvm.engine;

/**
 * Usage counters (MESSAGES_OPENED, GREETING_CHANGED...), kept in the settings as
 * REPORT_&lt;counter&gt;.
 */
public class ReportCollector {
    public static void increment(String counter) {
        String key = "REPORT_" + counter;
        VVMSettings.set(key, VVMSettings.get(key, 0) + 1);
        VVMSettings.saveSettings();
    }
}
