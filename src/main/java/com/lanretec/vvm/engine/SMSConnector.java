package com.lanretec.vvm.engine;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.stubs.phone.StubSmsRadio;

/**
 * The phone's SMS as the engine uses them, through its SMS radio (which reaches the network at
 * the global settings VVM_SMS_GATEWAY_HOST and VVM_SMS_GATEWAY_PORT). The SMS that come to the
 * app's SMS port go to the engine; results and SMS are delivered on the serial thread.
 */
class SMSConnector implements StubSmsRadio.Receiver {

    /** Hears what became of an SMS sent. */
    interface SMSListener {
        /** 0: the SMS went out; -1: there is no network for it. */
        void smsOnSend(int state);
    }

    private final VVMEngine engine;
    private int port;

    /** Starts listening on the SMS port of the current protocol. */
    SMSConnector(VVMEngine engine) {
        this.engine = engine;
        listen(VVMSettings.get("PROTO_SMS_PORT", 0, ProtocolManager.getInstance().getCurrentProtocol()));
    }

    /** The app's SMS are those that come to port from now on. */
    void listen(int port) {
        this.port = port;
        StubSmsRadio.listen(VVMSettings.get("VVM_SMS_GATEWAY_HOST", "localhost"), VVMSettings.get("VVM_SMS_GATEWAY_PORT", 0), port, this);
    }

    /**
     * Sends data to number, fromPort true as a data SMS from the app's port (the answer comes
     * back there), else as a text SMS. The listener may be null.
     */
    void sendSms(final String number, final byte[] data, final boolean fromPort, final SMSListener l) {
        final int from = fromPort ? port : 0;
        Thread t = new Thread(() -> {
            final int state = StubSmsRadio.send(number, from, data);
            if (l != null)
                UtilsOS.runSerially(() -> l.smsOnSend(state));
        }, "sms send");
        t.setDaemon(true);
        t.start();
    }

    public void smsReceived(String from, int port, final byte[] data) {
        FactoryLogger.getLogger().write(3, "ENG", "SMS from " + from + " on port " + port);
        UtilsOS.runSerially(() -> engine.smsReceived(data));
    }
}
