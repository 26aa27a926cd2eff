package com.beltavio.android.backend.utils;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/** Log4J appender that shows log events as toasts
 *
 */
public class AndroidToastAppender extends AppenderSkeleton {

    /**
     * Events below this level are ignored.
     */
    private Level threshold=Level.INFO;

    /** tag for the appender's own error messages */
    private static final String TAG = "AndroidToastAppender";


    /**
     * Constructs a toast appender using the pattern "%m".
     *
     * @param aThreshold Minimum level to show as Toast
     */
    public AndroidToastAppender(final Level aThreshold) {
        super();
        super.setLayout(new PatternLayout("%m"));
        super.activateOptions();

        threshold=aThreshold;
    }

    /** Show the given log event as a toast, if its level reaches the threshold
     * @param theEvent the event to append
     */
    protected void append(LoggingEvent theEvent) {
        if (this.closed) {
            android.util.Log.e(TAG, "appender already closed");
            return;
        }
        if (super.layout == null) {
            android.util.Log.e(TAG, "layout must not be null");
            return;
        }

        // Toasts are shown through AppHelper, so nothing appears unless AppHelper is ready.
        if(theEvent.getLevel().isGreaterOrEqual(threshold)) {
            AppHelper.showToast(this.layout.format(theEvent));
        }
    }

    /** sets the appender to closed (any remaining log info will not be written) */
    public void close() {
        this.closed = true;
    }

    /** Android logging pattern requires layout to use */
    public boolean requiresLayout() {
        return true;
    }
}
