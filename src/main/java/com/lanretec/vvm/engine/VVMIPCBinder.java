package com.lanretec.vvm.engine;

/**
 * Created by name (VVMIPCWrapper.openSession) when the UI opens its session: starts the engine,
 * whose own wrapper becomes the other end of the session.
 */
public class VVMIPCBinder {
    public VVMIPCBinder() {
        new VVMEngine();
    }
}
