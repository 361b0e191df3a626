/*
 * Builds the JSON payload shared by every report event: each event gets its type, a generated or
 * supplied uuid, time zone offset, server and monotonic timestamps, and a scope. The one-argument
 * constructor makes a "driver" scoped event; the journey constructors add an override flag and an
 * optional journey id and mark the scope "journey". Setters keep a few fields and their payload
 * keys in step so that getters such as isDriving read the field, not the payload. A static
 * counter, shared by all instances, numbers events only when assignSequenceNumber is called.
 */
package app.event;

import acorn.core.SessionUtils;
import acorn.core.UuidGenerator;
import json.JsonException;
import app.messages.ReportMsg;
import app.messages.TriStateFlag;
import app.messages.TriStateSetting;
import app.messages.TriStateValue;
import app.timer.Clock;

public abstract class BaseEvent extends ReportMsg {
    /**
     * Shared by every BaseEvent subclass, so sequence numbers form one series across all event
     * types.
     */
    private static int sequenceCounter;
    private final String eventType;
    private final String uuid;
    private final long utcTimestamp;
    private String journeyUuid;
    private boolean completed;
    private TriStateFlag driverMode;
    private TriStateSetting handling;
    private boolean pending;
    private int sequenceNumber;
    /**
     * Package-private and non-final so subclasses such as FiddleEvent and StartableEvent can
     * measure elapsed time from it.
     */
    long localTimestamp;

    BaseEvent(String eventType) {
        this.sequenceNumber = 0;
        this.driverMode = TriStateFlag.UNKNOWN;
        this.handling = TriStateSetting.UNKNOWN;
        this.localTimestamp = Clock.getMonotonicTime();
        this.utcTimestamp = SessionUtils.getServerTimeMillis();
        this.completed = false;
        this.pending = false;
        this.eventType = eventType;
        this.uuid = UuidGenerator.generateUuid();
        // If any put fails, the exception is logged and the remaining keys are skipped, so a
        // payload can lack later keys such as "scope".
        try {
            getPayload().put("t", eventType);
            getPayload().put("uuid", uuid);
            getPayload().putInt("tz", SessionUtils.getTimeZoneOffsetSeconds());
            // Adding 500 before dividing rounds milliseconds to the nearest second, for example
            // 1,499 becomes 1 and 1,500 becomes 2.
            getPayload().putLong("utc", (this.utcTimestamp + 500) / 1000L);
            // Uses the same nearest-second rounding on the monotonic clock value.
            getPayload().putLong("ltc", (this.localTimestamp + 500) / 1000L);
            getPayload().put("scope", "driver");
        } catch (JsonException ex) {
            logger.info(this, "unable to set the event type");
        }
    }

    BaseEvent(String eventType, boolean overridden, String journeyUuid) {
        // Generates a fresh uuid and delegates, so only the four-argument form lets a caller reuse
        // an existing id.
        this(eventType, overridden, UuidGenerator.generateUuid(), journeyUuid);
    }

    BaseEvent(String eventType, boolean overridden, String uuid, String journeyUuid) {
        this.sequenceNumber = 0;
        this.driverMode = TriStateFlag.UNKNOWN;
        this.handling = TriStateSetting.UNKNOWN;
        this.localTimestamp = Clock.getMonotonicTime();
        this.utcTimestamp = SessionUtils.getServerTimeMillis();
        this.completed = false;
        this.pending = false;
        this.eventType = eventType;
        this.uuid = uuid;
        try {
            getPayload().put("t", eventType);
            getPayload().put("uuid", uuid);
            getPayload().putInt("tz", SessionUtils.getTimeZoneOffsetSeconds());
            getPayload().putLong("utc", (this.utcTimestamp + 500) / 1000L);
            getPayload().putLong("ltc", (this.localTimestamp + 500) / 1000L);
            getPayload().putBoolean("ovr", overridden);
            // Runs before "scope" is written, so a JsonException here also leaves "scope" out.
            setJourneyUuid(journeyUuid);
            getPayload().put("scope", "journey");
        } catch (JsonException ex) {
            logger.info(this, "unable to set the event type");
        }
    }

    private void setJourneyUuid(String journeyUuid) throws JsonException {
        // A journey id that isNullOrEmpty rejects is left out of both the payload and the field,
        // so getJourneyUuid then returns null.
        if (!SessionUtils.isNullOrEmpty(journeyUuid)) {
            getPayload().put("juuid", journeyUuid);
            this.journeyUuid = journeyUuid;
        }
    }

    @Override
    public String toString() {
        return getPayload().toString();
    }

    boolean isPending() {
        return this.pending;
    }

    void markCompleted() {
        this.completed = true;
    }

    final TriStateSetting getHandling() {
        return this.handling;
    }

    String getJourneyUuid() {
        return this.journeyUuid;
    }

    String getUuid() {
        return this.uuid;
    }

    long getLocalTimestamp() {
        return this.localTimestamp;
    }

    void setPending(boolean pend) {
        this.pending = pend;
    }

    /**
     * Updates the field and the "drv" key together, and isDriving depends on that field.
     */
    final void setDriverMode(TriStateFlag active) throws JsonException {
        this.driverMode = active;
        getPayload().putInt("drv", active.getValue());
    }

    void setLocation(int latitude, int longitude, int variance) {
        try {
            getPayload().putInt("lt", latitude);
            getPayload().putInt("ln", longitude);
            getPayload().putInt("v", variance);
        } catch (JsonException ex) {
            logger.info(this, "unable to set the event geo coordinates");
        }
    }

    /**
     * Writes "hf" as an integer here, while TalkEvent.setHandsFree writes the same key as a
     * boolean.
     */
    final void setHandling(TriStateSetting setting) throws JsonException {
        this.handling = setting;
        getPayload().putInt("hf", setting.getValue());
    }

    void assignSequenceNumber() {
        // Uses post-increment, so the first event numbered gets 0; events that are never numbered
        // carry no "cs" key at all.
        this.sequenceNumber = BaseEvent.sequenceCounter++;
        try {
            getPayload().putInt("cs", this.sequenceNumber);
        } catch (JsonException ex) {
            logger.info(this, "unable to set the event sequence number");
        }
    }

    final void setPassengerStatus(TriStateValue passenger) throws JsonException {
        getPayload().putInt("pas", passenger.getValue());
    }

    boolean isCompleted() {
        return this.completed;
    }

    long getUtcTimestamp() {
        return this.utcTimestamp;
    }

    final boolean isDriving() {
        return this.driverMode == TriStateFlag.YES;
    }
}
