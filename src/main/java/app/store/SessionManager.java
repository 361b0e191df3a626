/*
 * Extends Matcher2 with session management keyed by profile and tag. Profiles can be added with
 * option vectors, updated, selected, deleted, enabled and flagged. The manager also stores items,
 * credentials given as a FirmwareFile, headers and a GattService listener, and accepts a schedule
 * made of an interval and two lists. ConnectOption names four connection modes. isConnected
 * reports the link state, and close and reset end or clear the session.
 */
package app.store;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import files.FirmwareFile;
import ble.gatt.GattService;

public interface SessionManager extends Matcher2 {
    void add(String profile, String tag, Vector options);

    boolean contains(String tag);

    boolean isConnected();

    void setItems(Vector items);

    void setEnabledFor(String profile, boolean enabled);

    void setFlag(String profile, boolean flag);

    void setListener(GattService listener);

    void select(String profile);

    enum ConnectOption {
        ConnectOptionNone,
        ConnectOptionAuto,
        ConnectOptionDelay,
        ConnectOptionAncs
    }

    void close();

    void delete(String profile);

    void reset();

    void schedule(long interval, List joints, List bounds);

    void setCredentials(String name, FirmwareFile file);

    void removeEntry(String tag);

    void update(String profile, Vector options);

    void setHeaders(String name, HashMap headers);
}
