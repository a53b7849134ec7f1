package com.lanretec.vvm.engine;

import java.util.Hashtable;

/**
 * One request queued for the engine. Ids: 1 sync, 2 deposit, 4 custom command, 6 activate,
 * 7 setup, 10 version check, 12 close wizard, 13 settings change, 14 protocol settings change.
 */
class Action {
    /** The action id. */
    int action;
    /** 1 for every action except a sync whose flags have bit 2, which gets 0. */
    int notify;
    /** Sync flags, setup flags or custom command id. */
    int flags;
    /** The storage a sync or deposit works on. */
    VVMStorage storage;
    /** Action data, e.g. "entry" of a deposit, "data" of a custom command. */
    Hashtable<String, Object> params;
    int networkMode;
    /** The id the engine gave the request, -1 until queued. */
    int requestId = -1;

    Action(int action, int notify) {
        this.action = action;
        this.notify = notify;
    }
}
