/*
 * Payload writer for "drive" events in driver or journey scope. The sensor-based methods set
 * "behavior" to "sensor" plus a "direction" label, and some of them also add "brake". Separate
 * methods record rollover, SOS, device attach state, calibration and distance.
 */
package app.event;

import json.JsonException;

class DriveEvent extends BaseEvent {
    DriveEvent() {
        super("drive");
    }

    DriveEvent(boolean overridden, String journeyUuid) {
        super("drive", overridden, journeyUuid);
    }

    void recordTurnLeft() throws JsonException {
        getPayload().put("behavior", "sensor");
        getPayload().put("direction", "turnleft");
    }

    void recordTurnRight() throws JsonException {
        getPayload().put("behavior", "sensor");
        getPayload().put("direction", "turnright");
    }

    final void recordRollover() throws JsonException {
        getPayload().put("behavior", "sensor");
        // Rollover has no "direction" key, unlike the other sensor behaviours.
        getPayload().putBoolean("rollover", true);
    }

    final void recordSos() throws JsonException {
        // Does not set "behavior", so an SOS event is not tagged as sensor-based.
        getPayload().putBoolean("sos", true);
    }

    void recordDeviceConnected(String identifier) throws JsonException {
        getPayload().put("serial_num", identifier);
        // Connected and disconnected both write "serial_num"; only the boolean tells them apart.
        getPayload().putBoolean("connected", true);
    }

    void recordDeviceDisconnected(String identifier) throws JsonException {
        getPayload().put("serial_num", identifier);
        getPayload().putBoolean("connected", false);
    }

    void recordAccelerating() throws JsonException {
        getPayload().put("behavior", "sensor");
        getPayload().put("direction", "accelerating");
        // Accelerating, braking and undetermined all set "brake" true; the turn methods do not
        // write it.
        getPayload().putBoolean("brake", true);
    }

    void recordBraking() throws JsonException {
        getPayload().put("behavior", "sensor");
        getPayload().put("direction", "braking");
        getPayload().putBoolean("brake", true);
    }

    void setCalibration(boolean linear, boolean lateral) throws JsonException {
        getPayload().putBoolean("calibrated_linear", linear);
        getPayload().putBoolean("calibrated_lateral", lateral);
    }

    void recordTurn() throws JsonException {
        getPayload().put("behavior", "sensor");
        getPayload().put("direction", "turn");
    }

    void setDistance(long meters) throws JsonException {
        getPayload().putLong("distance", meters);
    }

    void recordUndetermined() throws JsonException {
        getPayload().put("behavior", "sensor");
        getPayload().put("direction", "undetermined");
        getPayload().putBoolean("brake", true);
    }
}
