/*
 * Declares adding header strings and posting a string with a HashMap payload.
 */
package app.store;

import java.util.HashMap;

public interface RequestSender {
    void addHeader(String str);

    void post(String str, HashMap hashMap);
}
