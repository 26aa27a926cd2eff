package com.beltavio.android.backend.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/** Log4J appender that writes log events to the Android log (LogCat)
 *
 */
public class AndroidLogAppender extends AppenderSkeleton {
    /** tag for the appender's own error messages */
    private static final String TAG = "AndroidLogAppender";

    /** Defines the map of log levels to Android log priorities */
    private final Map<Level, Integer> levelPriorities;
    /** gives the depth of tag naming for the logger, as defined in the constructor */
    public final int logTagDepth;


    /**
     * Constructs an Android log appender using the pattern "%m [%t]".
     * The Android log tag consists of the last logTagDepth dotted
     * components of the logger's name.
     *
     * @param logTagDepth depth of tag naming, i.e., how many namespaces back you want
     *             to go in your logger to retrieve a name
     */
    public AndroidLogAppender(int logTagDepth) {
        super();
        this.logTagDepth = logTagDepth;
        levelPriorities = new HashMap<>();
        levelPriorities.put(Level.ALL, android.util.Log.VERBOSE);
        levelPriorities.put(Level.TRACE, android.util.Log.VERBOSE);
        levelPriorities.put(Level.DEBUG, android.util.Log.DEBUG);
        levelPriorities.put(Level.INFO, android.util.Log.INFO);
        levelPriorities.put(Level.WARN, android.util.Log.WARN);
        levelPriorities.put(Level.ERROR, android.util.Log.ERROR);
        levelPriorities.put(Level.FATAL, android.util.Log.ERROR);
        super.setLayout(new PatternLayout("%m [%t]"));
        super.activateOptions();
    }

    /** Append the given log event to the Android log (LogCat)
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

        String text = super.layout.format(theEvent);
        ThrowableInformation ti = theEvent.getThrowableInformation();
        // Appends the stack trace only when the layout does not render throwables itself.
        if (ti != null && ti.getThrowable() != null && this.layout.ignoresThrowable()) {
            text = text + "\n" + android.util.Log.getStackTraceString(ti.getThrowable());
        }
        final String tag = getShortLoggerName(theEvent, logTagDepth);
        // FATAL goes to Log.wtf, which may end the process depending on system settings.
        if (theEvent.getLevel() == Level.FATAL) {
            android.util.Log.wtf(tag, text);
        } else {
            // Unboxing fails with a null pointer exception for levels not in the map, such as OFF.
            final int priority = levelPriorities.get(theEvent.getLevel());
            android.util.Log.println(priority, tag, text);
        }
    }

    /** strips the name of the logger to the last depth many dotted names,
     * where 1=last dotted component, 2=2nd-to-last dotted component, ...
     * @param theEvent the logging event for which the logger-instance's
     *          name needs to be shortened.
     * @param depth the number of namespaces you want to be retained
     * @return the short-version of the logger's name
     */
    public static final String getShortLoggerName(LoggingEvent theEvent, int depth){
        // Depth 2 on "a.b.c.D" gives "c.D". A name with no usable dot, or ending in a dot, is
        // returned whole.
        final String loggerName = theEvent.getLoggerName();
        int dotCount=0;
        int dotPos=-1;
        // Stops at index 1, so a dot at position 0 never counts.
        for (int i = loggerName.length()-1; dotCount <= depth - 1 && i > 0; i--) {
            if ('.' == loggerName.charAt(i)) {
                dotCount++;
                dotPos=i;
            }
        }
        return dotPos>0&&(dotPos+1)<loggerName.length()
                ?loggerName.substring(dotPos+1)
                :loggerName;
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
