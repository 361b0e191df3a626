/*
 * Package-private, mutable carrier of one replayed GPS reading; the pseudo sensor's worker builds
 * it, and GpsFix reads its fields directly.
 */
package app.meltevan;

import acorn.core.SessionUtils;
import app.timer.Clock;

class LocationSnapshot {
    final long timeMillis;
    final long elapsedNanos;
    final float horizontalError;
    final float verticalError;
    final GeoPosition position;
    final FixStatistics history;
    /**
     * The flags, speed and bearing stay mutable; only the timing, error, position and history
     * fields are final.
     */
    boolean valid;
    boolean accepted;
    boolean interpolated;
    boolean filtered;
    float speed;
    float bearing;

    /**
     * Invalid placeholder with errors at Float.MAX_VALUE and a zero position; filtered, speed and
     * bearing keep their Java defaults.
     */
    LocationSnapshot() {
	this.timeMillis = SessionUtils.getServerTimeMillis();
	this.elapsedNanos = Clock.getMonotonicTime();
	this.horizontalError = Float.MAX_VALUE;
	this.verticalError = Float.MAX_VALUE;
	this.position = new GeoPosition(0, 0, 0);
	this.valid = false;
	this.accepted = false;
	this.interpolated = false;
	this.history = new FixStatistics();
    }

    /**
     * Parsed reading, marked valid, accepted, interpolated and filtered; both constructors give an
     * empty FixStatistics.
     */
    LocationSnapshot(double latitude, double longitude, float altitude, float horizontalError,
	    float verticalError, long timeMillis, long elapsedNanos, float speed, float bearing) {
	this.timeMillis = timeMillis;
	this.elapsedNanos = elapsedNanos;
	this.horizontalError = horizontalError;
	this.verticalError = verticalError;
	this.position = new GeoPosition(latitude, longitude, altitude);
	this.valid = true;
	this.accepted = true;
	this.interpolated = true;
	this.filtered = true;
	this.speed = speed;
	this.bearing = bearing;
	this.history = new FixStatistics();
    }
}
