package com.lanretec.vvm.engine;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * What one protocol supports: its greeting types, which of them may have several greetings, the
 * greeting length limits and the entry flags it keeps on the server. The supported greeting types
 * are the per-protocol setting PROTO_GREETING_TYPES (an adapter may narrow them for an older
 * server); the length limits are the settings PROTO_MAX_NORMAL_GREETING and PROTO_MAX_VS_GREETING
 * that the adapters learn from the server.
 */
public class VVMProtocol {
    /**
     * Read (1) and active greeting (2) are kept on the server. Deleted (0x200) gives the app its
     * trash, kept on the phone: no adapter sends it, only a delete for good reaches the server.
     */
    private static final int SUPPORTED_ENTRY_FLAGS = 0x203;

    private final int type;
    private final String defaultGreetingTypes;
    private final int[] multipleGreetingTypes;

    VVMProtocol(int type, int[] greetingTypes, int[] multipleGreetingTypes) {
        this.type = type;
        this.defaultGreetingTypes = join(greetingTypes);
        this.multipleGreetingTypes = multipleGreetingTypes;
    }

    /** The protocol id (1 Acision, 3 ALU, 8 Movius). */
    public int getType() {
        return type;
    }

    public String getName() {
        return ProtocolManager.getProtocolName(type);
    }

    public int[] getGreetingTypes() {
        return parse(VVMSettings.get("PROTO_GREETING_TYPES", defaultGreetingTypes, type));
    }

    /** Takes effect at once; ProtocolManager.store() saves it. */
    public void setGreetingTypes(int[] greetingTypes) {
        VVMSettings.set("PROTO_GREETING_TYPES", join(greetingTypes), type);
    }

    /**
     * The greeting rows to show, in the order of the global setting VVM_GREETINGS_TYPES_ORDER:
     * the server default (0) and each supported type.
     */
    public int[] getGreetingsOrder() {
        int[] supported = getGreetingTypes();
        return Arrays.stream(parse(VVMSettings.get("VVM_GREETINGS_TYPES_ORDER", "0,1,2,3,4,5,6,7")))
                .filter(t -> t == 0 || Arrays.stream(supported).anyMatch(s -> s == t)).toArray();
    }

    /** The greeting types of which several greetings may be kept (may be empty). */
    public int[] getMultipleGreetingTypes() {
        return multipleGreetingTypes;
    }

    /** Longest recording in seconds: voice signature (2) has its own limit. */
    public int getMaxGreetingLenSec(int greetingType) {
        if (greetingType == 2) {
            return VVMSettings.get("PROTO_MAX_VS_GREETING", 10, type);
        }
        return VVMSettings.get("PROTO_MAX_NORMAL_GREETING", 60, type);
    }

    /** The entry flags that are synced to the server. */
    public int getSupportedEntryFlags() {
        return SUPPORTED_ENTRY_FLAGS;
    }

    private static String join(int[] values) {
        return Arrays.stream(values).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    private static int[] parse(String list) {
        return Arrays.stream(list.split(",")).map(String::trim).filter(v -> v.length() > 0)
                .mapToInt(Integer::parseInt).toArray();
    }
}
