/*
 * Sink for outgoing encoded monitor messages; ProfileClient implements it.
 */
package app.monitor;

import java.io.IOException;

public interface MessageSender {

    public void send(String message) throws IOException;

}
