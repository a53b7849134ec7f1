package com.lanretec.vvm.engine;

import com.lanretec.resource.ResourceBundle;

/**
 * The protocols the engine speaks, by id: 1 Acision, 3 ALU, 8 Movius. The global setting
 * VVM_PROTOCOL picks the current one.
 */
public class ProtocolManager {
    private static ProtocolManager instance;

    private final VVMProtocol[] protocols = {
        new VVMProtocol(1, new int[] {1, 2, 4, 5, 6, 7}, new int[0]),
        new VVMProtocol(3, new int[] {1, 2, 4}, new int[0]),
        new VVMProtocol(8, new int[] {1}, new int[] {1}),
    };

    public static ProtocolManager getInstance() {
        if (instance == null) {
            instance = new ProtocolManager();
        }
        return instance;
    }

    /** The name a protocol's settings keys start with, e.g. "MOVIUS" for MOVIUS_PROTO_USERNAME. */
    public static String getProtocolName(int protocol) {
        switch (protocol) {
        case 1:
            return "ACISION";
        case 3:
            return "ALU";
        case 8:
            return "MOVIUS";
        default:
            return "PROTOCOL" + protocol;
        }
    }

    public int getCurrentProtocol() {
        return VVMSettings.get("VVM_PROTOCOL", 0);
    }

    /** The protocol with this id, or null for an unknown id. */
    public VVMProtocol getProtocolByType(int protocol) {
        for (int i = 0; i < protocols.length; i++) {
            if (protocols[i].getType() == protocol) {
                return protocols[i];
            }
        }
        return null;
    }

    public VVMProtocol getCurrentProtocolObject() {
        return getProtocolByType(getCurrentProtocol());
    }

    public VVMProtocol[] getProtocols() {
        return protocols;
    }

    /** Saves what was changed on the protocols (their greeting types). */
    public void store() {
        VVMSettings.saveSettings();
    }

    /** Busy (5), no answer (6) and after hours (7) greetings play only on their condition. */
    public static boolean isGreetingConditional(int greetingType) {
        return greetingType == 5 || greetingType == 6 || greetingType == 7;
    }

    /** The display name of a greeting type, "" for an unknown type. */
    public static String resolveGreetingTypeInResource(int greetingType) {
        String key;
        switch (greetingType) {
        case 0:
            key = "TXT_GREETING_DEFAULT";
            break;
        case 1:
        case 8:
            key = "TXT_GREETING_NORMAL";
            break;
        case 2:
            key = "TXT_GREETING_VS";
            break;
        case 3:
            key = "TXT_GREETING_NOMESSAGE";
            break;
        case 4:
            key = "TXT_GREETING_TEMP";
            break;
        case 5:
            key = "TXT_GREETING_BUSY";
            break;
        case 6:
            key = "TXT_GREETING_NOANSWER";
            break;
        case 7:
            key = "TXT_GREETING_AFTERHOURS";
            break;
        default:
            return "";
        }
        return ResourceBundle.getString(key);
    }
}
