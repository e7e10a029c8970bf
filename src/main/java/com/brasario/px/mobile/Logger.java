/*
 * Filters messages by a level fixed at creation, formats them with String.format and writes them
 * to android.util.Log. with() builds the root logger. subLog() derives a logger with a suffixed
 * tag that keeps the same level and shares the same ErrorReporter instance.
 */
package com.brasario.px.mobile;

import android.util.Log;

/**
 * Writes to android.util.Log under the tag "BrasarioPX", or "BrasarioPX-<name>" for sub-loggers.
 */
public final class Logger {
    final ErrorReporter errorReporter;
    public final LogLevel logLevel;
    private final String tag;

    private Logger(String tag, LogLevel logLevel) {
        this(tag, logLevel, new ErrorReporter());
    }

    private Logger(String tag, LogLevel logLevel, ErrorReporter errorReporter) {
        this.tag = tag;
        this.logLevel = logLevel;
        this.errorReporter = errorReporter;
    }

    public static Logger with(LogLevel logLevel) {
        return new Logger("BrasarioPX", logLevel);
    }

    private boolean isLoggable(LogLevel level) {
        // A message passes when the configured level's ordinal is at least the message level's
        // ordinal, so the declaration order of LogLevel decides which levels get through.
        return this.logLevel.ordinal() >= level.ordinal();
    }

    public void verbose(String msg, Object... args) {
        if (isLoggable(LogLevel.VERBOSE)) {
            // Formatting runs only after the level check, so filtered calls skip String.format and
            // any format errors it would throw.
            Log.v(this.tag, String.format(msg, args));
        }
    }

    public void info(String msg, Object... args) {
        if (isLoggable(LogLevel.INFO)) {
            Log.i(this.tag, String.format(msg, args));
        }
    }

    public void debug(String msg, Object... args) {
        if (isLoggable(LogLevel.DEBUG)) {
            Log.d(this.tag, String.format(msg, args));
        }
    }

    public void error(Throwable throwable, String msg, Object... args) {
        if (isLoggable(LogLevel.INFO)) {
            Log.e(this.tag, String.format(msg, args), throwable);
        }
    }

    public Logger subLog(String subLogName) {
        return new Logger("BrasarioPX-" + subLogName, this.logLevel, this.errorReporter);
    }
}
