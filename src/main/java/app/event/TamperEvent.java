/*
 * Driver-scoped "tamper" event for a serial number. Its cause and condition are fixed to the OBD
 * interrupt cause. A second constructor adds an old and a new id.
 */
package app.event;

import json.JsonException;
import app.messages.InterruptCause;

public class TamperEvent extends BaseEvent {
    public TamperEvent(String serialNumber) {
        super("tamper");
        try {
            getPayload().put("serial", serialNumber);
            getPayload().put("cause", "tamper");
            getPayload().putInt("cnd", InterruptCause.OBD.getValue());
        } catch (JsonException ex) {
            // Failures are printed, not rethrown, so the object can be created with a partial
            // payload.
            ex.printStackTrace();
        }
    }

    public TamperEvent(String serialNumber, int oldId, int newId) {
        // Runs the serial, cause and condition setup first, then adds the two ids.
        this(serialNumber);
        try {
            getPayload().putInt("oldid", oldId);
            getPayload().putInt("newid", newId);
        } catch (JsonException ex) {
            ex.printStackTrace();
        }
    }
}
