package storage.log;

import java.io.Closeable;
import java.util.Collection;
import java.util.List;

import records.AnchorPackages;

import services.IAnchorService;

/**
 * This is the base class for all logging sinks.
 */
public abstract class LogSink implements Closeable {

    /**
     * The serializer used by the sink.
     */
    private IAnchorService logSerializer;

    /**
     * Get the object serializer.
     * @return A handle to the object serializer.
     * @throws IllegalStateException if no serializer has been set.
     */
    IAnchorService getLogSerializer() {
        // Fails fast instead of returning null, so a subclass must have a serializer set before
        // any call that needs one.
        if (logSerializer == null) {
            throw new IllegalStateException("logSerializer not configured");
        }
        return logSerializer;
    }

    /**
     * Set the object serializer.
     * @param logSerializer A handle to the object serializer.
     */
    public void setLogSerializer(IAnchorService logSerializer) {
        // Passing null clears the serializer, and the next getLogSerializer call then throws
        // IllegalStateException.
        this.logSerializer = logSerializer;
    }

    /**
     * Force logs to persistent storage.
     */
    public abstract void flush();

    /**
     * Called when a device is to be opened.
     * @param device The name of the device to be opened.
     */
    public abstract int openSession(String device);

    /**
     * Called when a device is to be closed.
     * @param device The name of the device to be closed.
     */
    public abstract void closeSession(String device);

    /**
     * Called to stream a log item.
     * @param device The logical name of the caller's device.
     * @param message The log message that should be streamed.
     */
    public abstract void logEvent(String device, String message);

    /**
     * Called to format a set of log data.
     * @param header The header for the log entry.
     * @param packets The data packets to format.
     * @param threshold The threshold to use.
     * @param channels The channels to format.
     * @return The formatted result.
     */
    public abstract String format(String header, Collection packets, int threshold, List channels);

    /**
     * Called to write a log set.
     * @param logSet The data set to write.
     * @param base The name of the destination.
     * @param threshold The threshold used while writing.
     * @throws SinkException if the write operation fails.
     */
    public abstract long writeRecord(AnchorPackages logSet, String base, int threshold) throws SinkException;

    /**
     * Checks whether the specified record is expired.
     * @param seq The record to check.
     * @return Returns whether the record is considered expired or not.
     */
    public abstract boolean isExpired(long seq);

    /**
     * This class wraps exceptions that occur during a write record operation.
     */
    public static class SinkException extends Exception {
        /**
         * Creates a new instance of sink exception.
         * @param message The message for the exception.
         * @param thrown The underlying exception that caused this one.
         */
        public SinkException(final String message, final Throwable thrown) {
            // Keeps the underlying failure as the cause, so it shows up in the stack trace of this
            // exception.
            super(message, thrown);
        }

        /**
         * Package-private, so only code in storage.log can raise a sink exception that has no
         * cause.
         */
        SinkException(final String message) {
            super(message);
        }
    }
}
