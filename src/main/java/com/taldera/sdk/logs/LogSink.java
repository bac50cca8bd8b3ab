package com.taldera.sdk.logs;

/**
 * The LogSink that provides an internal way to log.
 */
interface LogSink
{
    /**
     * Log a verbose message
     *
     * @param message          the verbose message to log
     * @param formatParameters the optional parameters as needed
     */
    void verbose(String message, Object... formatParameters);

    /**
     * Log a verbose message associated with a Throwable
     *
     * @param throwable        the Throwable associated with the verbose message
     * @param message          the verbose message to log
     * @param formatParameters the optional parameters as needed
     */
    void verboseWithThrowable(Throwable throwable, String message, Object... formatParameters);

    /**
     * Log a debug message
     *
     * @param message          the message to be logged
     * @param formatParameters the optional parameters as needed
     */
    void debug(String message, Object... formatParameters);

    /**
     * Log a debug message with a Throwable included
     *
     * @param message          the debug message to log
     * @param throwable        the Throwable associated with the debug message
     * @param formatParameters the optional parameters as needed
     */
    void debugWithThrowable(Throwable throwable, String message, Object... formatParameters);

    /**
     * Log an info message associated with a Throwable
     *
     * @param message          the info message to log
     * @param throwable        the Throwable associated with the info message
     * @param formatParameters the optional parameters as needed
     */
    void infoWithThrowable(String message, Throwable throwable, Object... formatParameters);

    /**
     * Log an info message
     *
     * @param message          the info message to log
     * @param formatParameters the optional parameters as needed
     */
    void info(String message, Object... formatParameters);

    /**
     * Log an warning message associated with a Throwable
     *
     * @param throwable        the Throwable associated with the warn message
     * @param message          the warn message to log
     * @param formatParameters the optional parameters as needed
     */
    void warnWithThrowable(Throwable throwable, String message, Object... formatParameters);

    /**
     * Log a warning message
     *
     * @param message          the warn message to log
     * @param formatParameters the optional parameters as needed
     */
    void warn(String message, Object... formatParameters);

    /**
     * Log an error message associated with a Throwable
     *
     * @param throwable        the Throwable associated with the error message
     * @param message          the error message to log
     * @param formatParameters the optional parameters as needed
     */
    void errorWithThrowable(Throwable throwable, String message, Object... formatParameters);

    /**
     * Log an error message
     *
     * @param message          the error message to log
     * @param formatParameters the optional parameters as needed
     */
    void error(String message, Object... formatParameters);
}
