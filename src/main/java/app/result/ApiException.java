/*
 * Checked exception that wraps a Status, puts its code and message into the exception text, and
 * reads both back from the kept Status.
 */
package app.result;

import com.google.android.gms.common.api.Status;

public class ApiException extends Exception
{
    protected final Status status;

    public ApiException(Status status)
    {
        super(formatMessage(status));
        this.status = status;
    }

    private static String formatMessage(Status status)
    {
        int statusCode = status.getStatusCode();
        String derivedMessage;
        if (status.getStatusMessage() != null)
            derivedMessage = status.getStatusMessage();
        else
            derivedMessage = "";
        int length = String.valueOf(statusCode).length();
        int length1 = String.valueOf(derivedMessage).length();
        // A null status message becomes empty, so code 7 with no message gives "7: ". The capacity
        // is the code's digit count, plus two for the separator, plus the message length.
        return new StringBuilder(length + 2 + length1).append(statusCode).append(": ").append(derivedMessage).toString();
    }

    public Status getStatus()
    {
        return status;
    }

    public int getStatusCode()
    {
        return status.getStatusCode();
    }
}
