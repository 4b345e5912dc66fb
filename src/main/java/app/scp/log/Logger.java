/*
 * Every level method checks the enabled flag, which is fixed at construction, and passes the
 * message to the matching android.util.Log call under the one tag.
 */
package app.scp.log;

import android.util.Log;

/**
 * Tagged log output over android.util.Log; an instance made with enabled false writes nothing.
 */
public class Logger {
    private final String tag;
    private final boolean enabled;

    public Logger(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }

    public void debug(String message) {
        // String.valueOf turns a null message into the text "null" before it reaches Log.
        if (enabled) Log.d(tag, String.valueOf(message));
    }

    /**
     * log is an alias, so its messages go out at debug level.
     */
    public void log(String message) {
        debug(message);
    }

    public void info(String message) {
        if (enabled) Log.i(tag, String.valueOf(message));
    }

    public void warn(String message) {
        if (enabled) Log.w(tag, String.valueOf(message));
    }

    public void error(String message) {
        if (enabled) Log.e(tag, String.valueOf(message));
    }
}
