/*
 * Immutable latitude, longitude and altitude triple with a great-circle distance and a text form;
 * copies are made through the copy constructor.
 */
package app.meltevan;

import acorn.core.SessionUtils;
import acorn.core.TrigFunctions;

public class GeoPosition {
    private final double latitude;
    private final double longitude;
    private final float altitude;

    public GeoPosition() {
	this.latitude = 0;
	this.longitude = 0;
	this.altitude = 0;
    }

    /**
     * Haversine formula on a sphere of radius 6372797.5 m, taking inputs in degrees and returning
     * meters; altitude is ignored. Example: 0.001 degree of latitude gives dlat 1.745e-5 rad, the
     * same value for c, and about 111.2 m.
     */
    public final float distanceTo(GeoPosition position) {
	float _earthRadius = 6372797.5f; // meters
	double _dlat = Math.toRadians(position.latitude - latitude);
	double _dlon = Math.toRadians(position.longitude - longitude);
	double _a = Math.sin(_dlat / 2) * Math.sin(_dlat / 2)
		    + Math.cos(Math.toRadians(position.latitude))
		      * Math.cos(Math.toRadians(latitude))
		      * Math.sin(_dlon / 2) * Math.sin(_dlon / 2);
	double _c = 2 * TrigFunctions.arcsin(Math.sqrt(_a));
	// The cast binds to _c alone, so the multiplication is done in float.
	return (float) _c * _earthRadius;
    }

    public final float getAltitude() {
	return altitude;
    }

    public final double getLatitude() {
	return latitude;
    }

    public final double getLongitude() {
	return longitude;
    }

    public String toString() {
	String _result = "{";
	// An altitude of exactly 0 is left out, giving {lat,lon} instead of {lat,lon,alt}.
	if (altitude == 0)
	    _result = _result + SessionUtils.formatFixed(latitude, 6) + "," + SessionUtils
		    .formatFixed(longitude, 6);
	else
	    _result = _result + SessionUtils.formatFixed(latitude, 6) + "," + SessionUtils
		    .formatFixed(longitude, 6) + "," + SessionUtils.formatFixed(altitude, 1);
	return _result + "}";
    }

    public GeoPosition(double latitude, double longitude, float altitude) {
	this.latitude = latitude;
	this.longitude = longitude;
	this.altitude = altitude;
    }

    public GeoPosition(GeoPosition position) {
	this.latitude = position.latitude;
	this.longitude = position.longitude;
	this.altitude = position.altitude;
    }

}
