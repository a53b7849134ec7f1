// Stands in for the phone's telephony, which a desktop lacks: the network is present and no call
// is in progress until setNetworkStatus or setCallStatus says otherwise.
package com.lanretec.stubs.phone;

import com.lanretec.framework.os.Telephony;
import java.util.Vector;

public class StubTelephony implements Telephony {
    private final Vector<TelephonyListener> listeners = new Vector<>();
    private int networkStatus = 1;
    private int callStatus = 4;

    public int getNetworkStatus() {
        return networkStatus;
    }

    public int getCallStatus() {
        return callStatus;
    }

    public void addTelephonyListener(TelephonyListener l) {
        listeners.addElement(l);
    }

    public void removeTelephonyListener(TelephonyListener l) {
        listeners.removeElement(l);
    }

    /** 0 takes the network away, any other value brings it back. */
    public void setNetworkStatus(int status) {
        networkStatus = status;
    }

    /** Changes the call status (4 idle) and tells every listener. */
    public void setCallStatus(int status) {
        callStatus = status;
        for (TelephonyListener l : new Vector<>(listeners)) {
            l.onCallStatusChange(status);
        }
    }
}
