/*
 * Formats a message with String.format and writes it to android.util.Log under the given tag.
 */
package org.galvivo.foundation;

/**
 * Writes formatted messages to the Android log.
 */
public final class Log {

    /**
     * Writes a debug message.
     *
     * @param tag
     *     The tag for logging.
     * @param format
     *     A format string.
     * @param args
     *     Arguments referenced by the format string.
     */
    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, String.format(format, args));
    }

    /**
     * Writes an error message.
     *
     * @param tag
     *     The tag for logging.
     * @param format
     *     A format string.
     * @param args
     *     Arguments referenced by the format string.
     */
    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, String.format(format, args));
    }
}
