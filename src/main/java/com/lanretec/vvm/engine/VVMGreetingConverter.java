package com.lanretec.vvm.engine;

/**
 * Greeting types and the names the servers give them: the greeting &lt;NAME&gt; of Acision
 * (protocol 1) and the METADATA entry of ALU (protocol 3). Movius names its greetings itself.
 */
public class VVMGreetingConverter {
    private static final String ALU_PATH = "/private/vendor/vendor.alu/messaging/";

    /** Rows: greeting type, then its name for protocol 1 and for protocol 3 (null: none). */
    private static final Object[][] NAMES = {
        {1, "Normal Greeting", ALU_PATH + "Greetings/Personal"},
        {2, "Voice Signature", ALU_PATH + "RecordedName"},
        {3, "No Message Greeting", null},
        {4, "Temporary Greeting", ALU_PATH + "Greetings/ExtendedAbsence"},
        {5, "Busy Greeting", null},
        {6, "No Answer Greeting", null},
        {7, "After Hours Greeting", null},
    };

    private static VVMGreetingConverter instance;

    public static VVMGreetingConverter getInstance() {
        if (instance == null) {
            instance = new VVMGreetingConverter();
        }
        return instance;
    }

    /** The server's name of a greeting type, null when the protocol has no such greeting. */
    public String mapGreetingType(int greetingType, int protocol) {
        int column = protocol == 1 ? 1 : protocol == 3 ? 2 : 0;
        for (int i = 0; i < NAMES.length && column > 0; i++) {
            if (NAMES[i][0].equals(greetingType)) {
                return (String) NAMES[i][column];
            }
        }
        return null;
    }

    /** The greeting type of a server's greeting name (case ignored), 0 when unknown. */
    public int mapGreetingType(String serverName) {
        for (int i = 0; i < NAMES.length; i++) {
            if (serverName.equalsIgnoreCase((String) NAMES[i][1]) || serverName.equalsIgnoreCase((String) NAMES[i][2])) {
                return (Integer) NAMES[i][0];
            }
        }
        return 0;
    }
}
