/*
 * Holds either a received HTTP response or a locally generated failure: status, sequence number,
 * headers, body and, for failures, an error code with a diagnostic text. A status of -1 marks a
 * local error. setDiagnostic lets later integrity checks record a failure reason without changing
 * the stored status.
 */
package app.http2;

import acorn.core.SessionUtils;
import app.task.Message2;
import platform.OsVersionHelper;

public class HttpResponse extends Message2
{
    private final HttpMessage body;
    private final int         seqNum;
    private final int         status;
    private final HttpHeaders headers;
    /**
     * Defaults to "na", with error code 0, until the local error constructor or setDiagnostic
     * fills them.
     */
    private String            diagnostic = "na";
    private int               errorCode;

    public HttpResponse(final int status, final int seqNo)
    {
        this.headers = new HttpHeaders();
        this.status = status;
        this.seqNum = seqNo;

        // Starts as an empty HttpMessage, so getBody never returns null.
        this.body = new HttpMessage();
    }

    /**
     * Builds a local error response; its status is -1.
     */
    public HttpResponse(final int seqNo, final int errorCode, final String diagnostic)
    {
        // Status -1 selects the local error code and diagnostic lines in toString.
        this.status = -1;
        this.headers = new HttpHeaders();
        this.seqNum = seqNo;
        this.errorCode = errorCode;
        this.diagnostic = diagnostic;
        this.body = new HttpMessage();
    }

    public final void addHeader(final String key, final String value)
    {
        headers.add(key, value);
    }

    public final void removeHeader(final String key)
    {
        headers.remover(key);
    }

    public final HttpMessage getBody()
    {
        return this.body;
    }

    public String getDiagnostic()
    {
        return diagnostic;
    }

    public final HttpHeaders getHeaders()
    {
        return this.headers;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getStatus()
    {
        return status;
    }

    void setDiagnostic(final String diagnostic)
    {
        // Always records error code 11 with the new text; the status stays as constructed because
        // that field is final.
        errorCode = 11;
        this.diagnostic = diagnostic;
    }

    @Override
    public String toString()
    {
        String result = "";

        if (OsVersionHelper.isDebugEnabled())
        {
            final String headerText = headers.toString();
            final String bodyText = body.toString();

            // The local error code and diagnostic appear only for status -1; empty header or body
            // text prints as (empty).
            result = "HTTP RESPONSE STATUS: " + status + " \n" + "SEQNUM: " + seqNum + " \n" + ((status == -1) ? "LOCAL ERROR CODE " + ClientError.describeError(errorCode)
                + " \nDIAGNOSTIC MESSAGE: " + diagnostic + " \n" : "") + "HEADERS: " + (SessionUtils.isNullOrEmpty(headerText) ? "(empty)\n" : headerText) + "BODY: "
                + (SessionUtils.isNullOrEmpty(bodyText) ? "(empty)" : bodyText);
        }
        else
        {
            // The short form shows the error code only for status -1 and never prints headers or
            // body.
            result = "HTTP RESPONSE STATUS: " + status + " SEQNUM: " + seqNum + ((status == -1) ? " LOCAL ERROR CODE " + ClientError.describeError(errorCode) : "");
        }

        return result;
    }
}
