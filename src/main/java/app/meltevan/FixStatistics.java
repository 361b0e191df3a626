/*
 * Collects per-satellite samples plus dilution, count and status for one fix; getSnr averages the
 * samples, and the package copy constructor duplicates everything.
 */
package app.meltevan;

import java.util.Enumeration;
import java.util.Vector;

public class FixStatistics {
    private Vector<SatelliteSample> satellites = new Vector<SatelliteSample>(10);
    private int satelliteCount;
    private int status;
    private float dilution;

    public FixStatistics() {
	this.satelliteCount = 0;
	this.status = 0;
	this.dilution = 0.0f;
    }

    /**
     * Samples are appended in call order; duplicates are kept, and each one counts in getSnr.
     */
    public void addSatellite(SatelliteSample satellite) {
	satellites.addElement(satellite);
    }

    /**
     * Mean signal to noise ratio of the satellites, 0 without any.
     */
    public float getSnr() {
	float sum = 0.0f;
	Enumeration<SatelliteSample> iter = satellites.elements();
	while (iter.hasMoreElements()) {
	    sum += iter.nextElement().getSnr();
	}
	// Testing for emptiness avoids 0/0, which would give NaN.
	return satellites.isEmpty() ? 0.0f : sum / satellites.size();
    }

    public float getDilution() {
	return dilution;
    }

    public void setDilution(float dilution) {
	this.dilution = dilution;
    }

    public void setSatelliteCount(int count) {
	this.satelliteCount = count;
    }

    public void setStatus(int status) {
	this.status = status;
    }

    //copy constructor
    FixStatistics(FixStatistics fixHistory) {

        this.satelliteCount = fixHistory.satelliteCount;
        this.status         = fixHistory.status;
        this.dilution       = fixHistory.dilution;

        // Each sample is copied through its own copy constructor, so the new statistics share no
        // SatelliteSample objects with the source.
        Enumeration<SatelliteSample> iter = fixHistory.satellites.elements();
        while(iter.hasMoreElements()) {
            SatelliteSample satelliteSample = iter.nextElement();
            satellites.addElement(new SatelliteSample(satelliteSample));
        }
    }
}
