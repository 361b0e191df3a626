package app.store;

import app.http2.HttpRequest;
import http.HttpResponse;

public interface Observer {
    boolean isOpen();

    boolean setActive(boolean enabled);

    void setIndex(int index);

    /**
     * Gets both request and response and returns a boolean.
     */
    boolean visit(HttpRequest request, HttpResponse response);
}
