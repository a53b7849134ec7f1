/*
 * Gives the process a single telephony observer, a StubTelephony created on the first call and
 * reused on every later call.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.Telephony;
import com.lanretec.stubs.phone.StubTelephony;

/** Gives the process-wide telephony observer. */
public class FactoryTelephony {
    private static Telephony telephony;

    public static Telephony getTelephonyObserver() {
        // Null only until the first call, so the stub is built once.
        if (telephony == null) {
            telephony = new StubTelephony();
        }
        return telephony;
    }
}
