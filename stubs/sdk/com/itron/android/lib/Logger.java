/*
 * Stand-in for the Itron SDK's com.itron.android.lib.Logger: a debug logger keyed on a class,
 * over android.util.Log (called members only).
 */
package com.itron.android.lib;

import android.util.Log;

public class Logger {
    private final String tag;
    private boolean debug;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getInstance(Class<?> c) {
        return new Logger(c.getSimpleName());
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void debug(String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }
}
