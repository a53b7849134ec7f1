package com.lanretec.framework.os;

import com.lanretec.framework.utils.CommonUtils;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log writer returned by FactoryLogger. Levels: 1 error, 2 warning/info, 3 debug trace. Lines
 * with a level above the system property vvm.loglevel (default 2) are dropped; the rest go to
 * standard error as "time level tag message", a Throwable's stack trace after its line.
 */
public class Logger {
    private final int maxLevel = Integer.getInteger("vvm.loglevel", 2);

    public void write(String msg) {
        write(2, "", msg, null);
    }

    public void write(Throwable t) {
        write(1, "", String.valueOf(t), t);
    }

    public void write(int level, String tag, String msg) {
        write(level, tag, msg, null);
    }

    public void write(int level, String tag, Throwable t) {
        write(level, tag, String.valueOf(t), t);
    }

    /** The message is pattern with {n} replaced as by CommonUtils.format. */
    public void write(int level, Throwable t, String pattern, Object[] args) {
        write(level, "", CommonUtils.format(pattern, args), t);
    }

    private void write(int level, String tag, String msg, Throwable t) {
        if (level <= maxLevel) {
            System.err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " " + tag + " " + msg);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
