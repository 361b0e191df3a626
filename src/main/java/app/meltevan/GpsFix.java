/*
 * Carries one GPS reading through the sensor layer: position, accuracies, speed, bearing,
 * satellite statistics, two timestamps and status flags. The empty constructor produces an invalid
 * fix. The value constructor marks its fix valid, accepted, interpolated and filtered. The
 * snapshot constructor builds a fix from a LocationSnapshot with fresh position and statistics
 * objects. Position, horizontal accuracy and timestamps are fixed at construction, while FixFilter
 * and other callers adjust the flags and some values through setters.
 */
package app.meltevan;

import acorn.core.SessionUtils;
import sensor.Schedule;
import sensor.SensorData;
import app.timer.Clock;

public class GpsFix implements SensorData {
    private final Schedule provider;
    private final long timeMillis;
    private final long elapsedNanos;
    private final float horizontalAccuracy;
    private float verticalAccuracy;
    private final GeoPosition position;
    private final FixStatistics fixHistory;
    private boolean valid;
    private boolean accepted;
    private boolean interpolated;
    private boolean fromCopy;
    private boolean pending;
    private boolean flagged;
    private boolean complete;
    private float verticalSpeed;
    private float speedAccuracy;
    private boolean filtered;
    private float speed;
    private float bearing;

    /**
     * Empty fix: invalid, accuracies at Float.MAX_VALUE, position at 0,0,0 and times taken now.
     * Speed, bearing and filtered keep their Java defaults of zero and false.
     */
    public GpsFix(Schedule provider) {
	this.provider = provider;
	this.timeMillis = SessionUtils.getServerTimeMillis();
	this.elapsedNanos = Clock.getMonotonicTime();
	this.horizontalAccuracy = Float.MAX_VALUE;
	this.verticalAccuracy = Float.MAX_VALUE;
	this.position = new GeoPosition(0, 0, 0);
	this.fixHistory = new FixStatistics();
	this.valid = false;
	this.accepted = false;
	this.interpolated = false;
	this.fromCopy = false;
	this.pending = false;
	this.flagged = false;
	this.complete = false;
	this.verticalSpeed = 0.0f;
	this.speedAccuracy = 0.0f;
    }

    @Override
    public Schedule getSchedule() {
	return provider;
    }

    public final FixStatistics getFixHistory() {
	return fixHistory;
    }

    public final float getBearing() {
	return bearing;
    }

    public final GeoPosition getPosition() {
	return position;
    }

    /**
     * Returns elapsedNanos, the Clock.getMonotonicTime reading, not timeMillis; readFix spaces KML
     * points by differences of this value.
     */
    public final long getTime() {
	return elapsedNanos;
    }

    public final float getSpeed() {
	return speed;
    }

    public final float getHorizontalAccuracy() {
	return horizontalAccuracy;
    }

    public final float getSpeedAccuracy() {
	return speedAccuracy;
    }

    public final float getVerticalAccuracy() {
	return verticalAccuracy;
    }

    public final boolean isComplete() {
	return complete;
    }

    public final boolean isAccepted() {
	return accepted;
    }

    public boolean isInterpolated() {
	return interpolated;
    }

    public final boolean isFiltered() {
	return filtered;
    }

    /**
     * Package-private, like setFiltered, so only code in app.meltevan can change these flags;
     * FixFilter sets accepted on every call.
     */
    final void setAccepted(boolean accepted) {
	this.accepted = accepted;
    }

    public final void setVerticalSpeed(float verticalSpeed) {
	this.verticalSpeed = verticalSpeed;
    }

    public final void setFlagged(boolean flagged) {
	this.flagged = flagged;
    }

    public final void setFromCopy(boolean fromCopy) {
	this.fromCopy = fromCopy;
    }

    public final void setComplete(boolean complete) {
	this.complete = complete;
    }

    public final void setPending(boolean pending) {
	this.pending = pending;
    }

    public void setInterpolated(boolean interpolated) {
	this.interpolated = interpolated;
    }

    final void setFiltered(boolean filtered) {
	this.filtered = filtered;
    }

    public final void setSpeedAccuracy(float speedAccuracy) {
	this.speedAccuracy = speedAccuracy;
    }

    public final void setValid(boolean valid) {
	this.valid = valid;
    }

    public final void setVerticalAccuracy(float verticalAccuracy) {
	this.verticalAccuracy = verticalAccuracy;
    }

    @Override
    public final boolean isValid() {
	return valid;
    }

    public String toString() {
	// Position prints through GeoPosition.toString, so a zero altitude is omitted there too.
	return "{" + "v:" + valid + ", a:" + accepted + ", t:" + elapsedNanos + ", pos:" + position + ", s:" + speed
                   + ", b:" + bearing + ", acc_h_v_s_b:[" + horizontalAccuracy + "," + verticalAccuracy + ","
                   + speedAccuracy + "," + verticalSpeed + "]}";
    }

    /**
     * Stores the given FixStatistics reference as is, unlike the snapshot constructor, which
     * copies it; horizontalError and verticalError become the two accuracy values.
     */
    public GpsFix(Schedule provider, double latitude, double longitude, float altitude, float horizontalError,
		  float verticalError, long timeMillis, long elapsedNanos, float speed, float bearing,
		  FixStatistics fixHistory) {

	this.provider = provider;
	this.timeMillis = timeMillis;
	this.elapsedNanos = elapsedNanos;
	this.horizontalAccuracy = horizontalError;
	this.verticalAccuracy = verticalError;
	this.position = new GeoPosition(latitude, longitude, altitude);
	this.valid = true;
	this.accepted = true;
	this.interpolated = true;
	this.filtered = true;
	this.speed = speed;
	this.bearing = bearing;
	this.fixHistory = fixHistory;
	this.fromCopy = false;
	this.pending = false;
	this.flagged = false;
	this.complete = false;
	this.verticalSpeed = 0.0f;
	this.speedAccuracy = 0.0f;
    }

    //copy constructor
    public GpsFix(Schedule sensor, LocationSnapshot ref) {
	// Position and statistics are new objects, so later changes to the snapshot's history do not
	// reach this fix; fromCopy and pending are set to true.
	this.provider = sensor;
	this.timeMillis = ref.timeMillis;
	this.elapsedNanos = ref.elapsedNanos;
	this.horizontalAccuracy = ref.horizontalError;
	this.verticalAccuracy = ref.verticalError;
	this.position = new GeoPosition(ref.position);
	this.valid = ref.valid;
	this.accepted = ref.accepted;
	this.interpolated = ref.interpolated;
	this.filtered = ref.filtered;
	this.speed = ref.speed;
	this.bearing = ref.bearing;
	this.fixHistory = new FixStatistics(ref.history);
	this.fromCopy = true;
	this.pending = true;
	this.flagged = false;
	this.complete = false;
	this.verticalSpeed = 0.0f;
	this.speedAccuracy = 0.0f;
    }

}
