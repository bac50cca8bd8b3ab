package com.taldera.sdk.logs;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wrapper for Android logging functions.
 */
public final class Logger
{
    /**
     * NORMAL keeps info, warning and error output; NONE drops every level. These are the only two
     * values setLogLevel maps to a sink.
     */
    public enum LogLevel
    {
        NORMAL,
        NONE
    }

    // Default tag
    private static final String DEFAULT_TAG = "taldeRa";

    // Regex matching the numeric suffixes of anonymous class names (e.g. "$1")
    private static final Pattern anonymousSuffix = Pattern.compile("(\\$\\d+)+$");

    // The current log sink that the logger is using
    private static volatile LogSink sink;

    // The current log listener, if any, that is recieving logs
    private static volatile GTLogListener listener;

    /**
     * Reads the first frame of the current stack outside the Logger and its sinks, whichever
     * wrapper methods the call went through.
     */
    private static String callerTag()
    {
        // GET the Tag of the class where the Logger is called
        final StackTraceElement[] stackTraceElements = (new Throwable()).getStackTrace();
        int depth = 0;
        // Matches "...logs.Logger" and its sinks "...logs.Logger$1", but not a class such as "LoggerTest".
        while (depth < stackTraceElements.length && (stackTraceElements[depth].getClassName() + "$").startsWith(Logger.class.getName() + "$"))
        {
            depth++;
        }

        // A stack with no frame outside the Logger falls back to the default tag.
        if (stackTraceElements != null && stackTraceElements.length > depth)
        {
            return tagFromElement(stackTraceElements[depth]);
        }
        else
        {
            // Default tag in case if fails.
            return Logger.DEFAULT_TAG;
        }

    }

    /**
     * Returns formatted tag.
     */
    private static String tagFromElement(StackTraceElement element)
    {

        String className = element.getClassName();

        // Strips anonymous-class suffixes, e.g. "a.b.Foo$1$2" becomes "a.b.Foo". A named inner
        // class such as "Foo$Bar" is kept.
        final Matcher matcher = anonymousSuffix.matcher(className);

        if (matcher.find())
        {
            className = matcher.replaceAll("");
        }

        // Get the last part of the class name if it's a package - Here we don't need to get the package
        final int start = className.lastIndexOf('.');
        // "a.b.Foo" becomes "Foo". With no dot, lastIndexOf gives -1 and substring(0) keeps the
        // whole name.
        className = className.substring(start + 1);

        return className;
    }

    /**
     * Utility function to format a message.
     *
     * @param messageString    the message String
     * @param formatParameters the optional format parameters
     */
    private static String formatMessage(final String messageString, final Object... formatParameters)
    {
        // Only reached when parameters are present. A format string that does not match them
        // throws an IllegalFormatException out to the code that called the Logger method.
        return String.format(messageString, formatParameters);
    }

    /**
     * Prints the stack trace of the Throwable input parameter
     *
     * @param throwable the throwable to print
     */
    private static String stackTraceToString(Throwable throwable)
    {
        // 256 is only the starting capacity; the writer grows to fit any trace.
        StringWriter stringWriter = new StringWriter(256);
        PrintWriter printWriter = new PrintWriter(stringWriter, false);
        throwable.printStackTrace(printWriter);
        // Auto-flush is off, so flush before reading the buffer to leave no text behind in the
        // PrintWriter.
        printWriter.flush();
        return stringWriter.toString();
    }

    /**
     * Utility method to log a message to Android's native logging framework. If the message exceeds the max limit,
     * the message run through Android's Log class multiple times so it can be seen in it's entirety.
     *
     * @param severity   the severity of the log message
     * @param tag        the tag for the log message
     * @param logMessage the log message
     */
    private static void printLog(final int severity, final String tag, final String logMessage)
    {
        // The listener gets the whole message once, before any splitting, including messages of
        // 4000 characters or more. It is called synchronously on the logging thread.
        if (listener != null)
        {
            listener.log(severity, tag, logMessage);
        }

        // Messages shorter than 4000 characters go out in a single call. A message of exactly 4000
        // characters or more takes the splitting path below.
        final int maxLogSize = 4000;

        if (logMessage.length() < maxLogSize)
        {
            // ASSERT goes through Log.wtf; every other level goes through Log.println.
            if (severity == Log.ASSERT)
            {
                Log.wtf(tag, logMessage);
            }
            else
            {
                Log.println(severity, tag, logMessage);
            }

            return;
        }

        final int length = logMessage.length();
        int start = 0;
        // Splits on newlines first, then cuts each line into pieces of at most 4000 characters.
        // Example: a 9000-character line followed by "\nok" gives pieces of 4000, 4000 and 1000
        // characters, then "ok".
        while (start < length)
        {
            final int lineEnd = logMessage.indexOf('\n', start);
            final int endOfLine = lineEnd == -1 ? length : lineEnd;
            // A do-while, so an empty line (two newlines in a row) still produces one empty Log
            // call.
            do
            {
                final int end = Math.min(endOfLine, start + maxLogSize);
                final String sub = logMessage.substring(start, end);

                if (severity == Log.ASSERT)
                {
                    Log.wtf(tag, sub);
                }
                else
                {
                    Log.println(severity, tag, sub);
                }

                start = end;
            }
            while (start < endOfLine);
            // Skips the newline itself, so newline characters are never printed. If the message
            // ends in a newline, start reaches length and no trailing empty piece is logged.
            start += 1;
        }
    }

    /**
     * Utility method to log a message.
     *
     * @param severity         the log message severity
     * @param messageString    the log message
     * @param formatParameters the optional format parameters for the log message
     */
    private static void logFormatted(final int severity, final String messageString, final Object... formatParameters)
    {
        // No Throwable here; logMessage handles the message and its parameters.
        logMessage(severity, null, messageString, formatParameters);
    }

    /**
     * Utility method to log a message. Adds in the Throwable message to the log message if there is one
     *
     * @param severity         the log message severity
     * @param throwable        the Throwable that was the cause of this log
     * @param messageString    the log message
     * @param formatParameters the optional format parameters for the log message
     */
    private static void logMessage(final int severity, final Throwable throwable, final String messageString, final Object... formatParameters)
    {
        final String tag = callerTag();

        String resultMessage;

        // Null and "" are treated alike.
        final boolean isMessageEmpty = messageString == null || messageString.length() == 0;

        // If there is no message, check the Throwable status
        if (isMessageEmpty)
        {
            // With no message and no Throwable there is no output and no listener call.
            if (throwable == null)
            {
                return;
            }

            // With no message, the output is the stack trace alone.
            resultMessage = stackTraceToString(throwable);
        }
        // There was a message, so format it and append the stack trace if there is a Throwable
        else
        {
            // Formatting only happens when parameters are given. A message containing '%' that is
            // logged without parameters is printed as is rather than parsed.
            if (formatParameters != null && formatParameters.length > 0)
            {
                resultMessage = formatMessage(messageString, formatParameters);
            }

            // No format parameters, output the message as is
            else
            {
                resultMessage = messageString;
            }

            if (throwable != null)
            {
                // The trace starts on its own line, which also lets printLog split a long result
                // at that point.
                resultMessage = resultMessage + "\n" + stackTraceToString(throwable);
            }
        }

        printLog(severity, tag, resultMessage);
    }

    /**
     * Log a debug message
     *
     * @param message          the message to be logged
     * @param formatParameters the optional parameters as needed
     */
    public static void d(final String message, final Object... formatParameters)
    {
        // Formatting and tag work happen only in sinks that print, so levels the current sink
        // drops cost nothing beyond this call.
        sink.debug(message, formatParameters);
    }

    /**
     * Log a debug message associated with an error
     *
     * @param throwable        the Throwable associated with the debug message
     * @param message          the debug message to log
     * @param formatParameters the optional parameters as needed
     */
    public static void d(final Throwable throwable, final String message, final Object... formatParameters)
    {
        sink.debugWithThrowable(throwable, message, formatParameters);
    }

    /**
     * Log an error message
     *
     * @param message          the message to be logged
     * @param formatParameters the optional parameters as needed
     */
    public static void e(final String message, final Object... formatParameters)
    {
        sink.error(message, formatParameters);
    }

    /**
     * Log an error using a Throwable
     *
     * @param throwable the Throwable to be logged
     */
    public static void e(final Throwable throwable)
    {
        // Passes null as the message, so only the stack trace is logged, or nothing if throwable
        // is null.
        sink.errorWithThrowable(throwable, null);
    }

    /**
     * Log an error message associated with a Throwable
     *
     * @param throwable        the Throwable associated with the error message
     * @param message          the error message to log
     * @param formatParameters the optional parameters as needed
     */
    public static void e(final Throwable throwable, final String message, final Object... formatParameters)
    {
        sink.errorWithThrowable(throwable, message, formatParameters);
    }

    /**
     * Log an info message associated with a Throwable
     *
     * @param message          the info message to log
     * @param throwable        the Throwable associated with the info message
     * @param formatParameters the optional parameters as needed
     */
    public static void i(String message, Throwable throwable, Object... formatParameters)
    {
        // The parameter order differs from the other overloads: message first, then Throwable.
        sink.infoWithThrowable(message, throwable, formatParameters);
    }

    /**
     * Log an info message
     *
     * @param message          the info message to log
     * @param formatParameters the optional parameters as needed
     */
    public static void i(final String message, final Object... formatParameters)
    {
        sink.info(message, formatParameters);
    }

    /**
     * Sets the config for logging based on the log level
     *
     * @param level the desired log level
     */
    public static void setLogLevel(LogLevel level)
    {
        LogSink newSink;
        // Switching on a null level throws NullPointerException. Any unlisted value leaves the
        // current sink unchanged.
        switch (level)
        {
            case NORMAL:
                newSink = normalSink;
                break;
            case NONE:
                newSink = silentSink;
                break;
            default:
                return;
        }
        // A single volatile write, so a thread that is logging concurrently sees either the old
        // sink or the new one.
        sink = newSink;
    }

    /**
     * Sets the listener for internal SDK logs
     *
     * @param logListener the GTLogListener
     */
    public static void setLogListener(final GTLogListener logListener)
    {
        // Null removes the listener.
        listener = logListener;
    }

    /**
     * Log a verbose message
     *
     * @param message          the verbose message to log
     * @param formatParameters the optional parameters as needed
     */
    public static void v(final String message, final Object... formatParameters)
    {
        sink.verbose(message, formatParameters);
    }

    /**
     * Log a verbose message associated with a Throwable
     *
     * @param throwable        the Throwable associated with the verbose message
     * @param message          the verbose message to log
     * @param formatParameters the optional parameters as needed
     */
    public static void v(final Throwable throwable, final String message, final Object... formatParameters)
    {
        sink.verboseWithThrowable(throwable, message, formatParameters);
    }

    /**
     * Log a warning message
     *
     * @param message          the warning message to be logged
     * @param formatParameters the optional parameters as needed
     */
    public static void w(final String message, final Object... formatParameters)
    {
        sink.warn(message, formatParameters);
    }

    /**
     * Log a warning using a Throwable
     *
     * @param throwable the Throwable to be logged
     */
    public static void w(final Throwable throwable)
    {
        sink.warnWithThrowable(throwable, null);
    }

    /**
     * Log an warning message associated with a Throwable
     *
     * @param throwable        the Throwable associated with the warning message
     * @param message          the warning message to log
     * @param formatParameters the optional parameters as needed
     */
    public static void w(final Throwable throwable, final String message, final Object... formatParameters)
    {
        sink.warnWithThrowable(throwable, message, formatParameters);
    }

    /**
     * LogSink that logs messages of every level
     */
    private static final LogSink debugSink = new LogSink()
    {
        @Override
        public void verbose(final String message, final Object... formatParameters)
        {
            logFormatted(Log.VERBOSE, message, formatParameters);
        }

        @Override
        public void verboseWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
            logMessage(Log.VERBOSE, throwable, message, formatParameters);
        }

        @Override
        public void debug(final String message, final Object... formatParameters)
        {
            logFormatted(Log.DEBUG, message, formatParameters);
        }

        @Override
        public void debugWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
            logMessage(Log.DEBUG, throwable, message, formatParameters);
        }

        @Override
        public void info(final String message, final Object... formatParameters)
        {
            logFormatted(Log.INFO, message, formatParameters);
        }

        @Override
        public void infoWithThrowable(final String message, final Throwable throwable, final Object... formatParameters)
        {
            logMessage(Log.INFO, throwable, message, formatParameters);
        }

        @Override
        public void warn(final String message, final Object... formatParameters)
        {
            logFormatted(Log.WARN, message, formatParameters);
        }

        @Override
        public void warnWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
            logMessage(Log.WARN, throwable, message, formatParameters);
        }

        @Override
        public void error(final String message, final Object... formatParameters)
        {
            logFormatted(Log.ERROR, message, formatParameters);
        }

        @Override
        public void errorWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
            logMessage(Log.ERROR, throwable, message, formatParameters);
        }
    };

    /**
     * The LogSink used for LogLevel.NORMAL; verbose and debug messages are dropped
     */
    private static final LogSink normalSink = new LogSink()
    {
        // Verbose and debug calls return at once, with no formatting and no tag lookup.
        @Override
        public void verbose(final String message, final Object... formatParameters)
        {
        }

        @Override
        public void verboseWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
        }

        @Override
        public void debug(final String message, final Object... formatParameters)
        {
        }

        @Override
        public void debugWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
        }

        @Override
        public void info(final String message, final Object... formatParameters)
        {
            logFormatted(Log.INFO, message, formatParameters);
        }

        @Override
        public void infoWithThrowable(final String message, final Throwable throwable, final Object... formatParameters)
        {
            logMessage(Log.INFO, throwable, message, formatParameters);
        }

        @Override
        public void warn(final String message, final Object... formatParameters)
        {
            logFormatted(Log.WARN, message, formatParameters);
        }

        @Override
        public void warnWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
            logMessage(Log.WARN, throwable, message, formatParameters);
        }

        @Override
        public void error(final String message, final Object... formatParameters)
        {
            logFormatted(Log.ERROR, message, formatParameters);
        }

        @Override
        public void errorWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
            logMessage(Log.ERROR, throwable, message, formatParameters);
        }
    };

    /**
     * The silent LogSink for when logging is to be disabled
     */
    private static final LogSink silentSink = new LogSink()
    {
        @Override
        public void verbose(final String message, final Object... formatParameters)
        {
            // quiet
        }

        @Override
        public void verboseWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
            // quiet
        }

        @Override
        public void debug(final String message, final Object... formatParameters)
        {
            // quiet
        }

        @Override
        public void debugWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
            // quiet
        }

        @Override
        public void info(final String message, final Object... formatParameters)
        {
            // quiet
        }

        @Override
        public void infoWithThrowable(final String message, final Throwable throwable, final Object... formatParameters)
        {
            // quiet
        }

        @Override
        public void warn(final String message, final Object... formatParameters)
        {
            // quiet
        }

        @Override
        public void warnWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
            // quiet
        }

        @Override
        public void error(final String message, final Object... formatParameters)
        {
        }

        @Override
        public void errorWithThrowable(final Throwable throwable, final String message, final Object... formatParameters)
        {
        }
    };

    /**
     * This block must stay after the sink fields. Static initializers run in textual order, so
     * placed earlier it would read normalSink while it is still null. That would leave sink null
     * and make every log call throw NullPointerException.
     */
    static
    {

        setLogLevel(LogLevel.NORMAL);
    }
}
