package com.lanretec.vvm.engine;

/** Hears how an SMTPEngine send goes. Calls come on the serial thread. */
interface SMTPListener {
    /** The send is over: error 0 with the recipients' results, or a negative error code. */
    void smtpOnSend(int error, String rcptResults);

    /** The server answered a step; the send is alive. */
    void smtpPing();
}
