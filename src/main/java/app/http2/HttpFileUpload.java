package app.http2;

import java.io.OutputStream;

/**
 * A request body that writes itself to the connection (a custom entity of HttpMessage).
 */
public interface HttpFileUpload
{
    String appendDescription(StringBuffer sb);

    int writeContent(OutputStream os);

    String getContentType();

    int getTotalLength();

    void release();
}
