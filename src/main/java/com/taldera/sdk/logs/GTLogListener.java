package com.taldera.sdk.logs;

import android.support.annotation.Keep;

/**
 * Log listener used to receive internal SDK logs.
 */
@Keep
public interface GTLogListener
{
    /**
     * Print a log based on log level
     *
     * @param logLevel   The log level for the log
     * @param tag        The tag for the log
     * @param logMessage The message for the log
     */
    void log(int logLevel, String tag, String logMessage);
}
