package com.lanretec.framework.os;

/**
 * The phone's network and call state. Network status 0 means no network; call status 4 means no
 * call in progress (idle).
 */
public interface Telephony {

    /** Told of every change of the call status, possibly off the serial thread. */
    interface TelephonyListener {
        void onCallStatusChange(int callEvent);
    }

    int getNetworkStatus();

    int getCallStatus();

    void addTelephonyListener(TelephonyListener l);

    void removeTelephonyListener(TelephonyListener l);
}
