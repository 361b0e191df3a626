/*
 * Declares an observer that can be opened or closed, is given an index, and visits an HttpRequest
 * with its HttpCallback.
 */
package app.store;

import app.http2.HttpRequest;
import app.http2.HttpCallback;

public interface Observer {
    boolean isOpen();

    boolean close(boolean forceClose);

    void setIndex(int index);

    boolean visit(HttpRequest request, HttpCallback response);
}
