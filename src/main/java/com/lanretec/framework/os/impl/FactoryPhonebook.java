/*
 * Gives the process a single phonebook, a StubPhonebook created on the first getPhonebook call and
 * reused on every later call.
 */
package com.lanretec.framework.os.impl;

import com.lanretec.framework.os.Phonebook;
import com.lanretec.stubs.phone.StubPhonebook;

/** Gives the process-wide phonebook. */
public class FactoryPhonebook {
    private static Phonebook phonebook;

    public static Phonebook getPhonebook() {
        // Null only until the first call, so the stub is built once.
        if (phonebook == null) {
            phonebook = new StubPhonebook();
        }
        return phonebook;
    }
}
