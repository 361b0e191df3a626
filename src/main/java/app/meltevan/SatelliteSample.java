/*
 * Immutable record of one satellite's readings; only the signal-to-noise value is exposed, through
 * the package-private getSnr that FixStatistics averages.
 */
package app.meltevan;

public class SatelliteSample {
    private final int prn;
    private final float elevation;
    private final float azimuth;
    private final float snr;
    private final boolean used;


        public SatelliteSample(int prnNumber, float elevationDeg, float azimuthDeg, float snrDB, boolean isUsed) {
	this.prn = prnNumber;
	this.elevation = elevationDeg;
	this.azimuth = azimuthDeg;
	this.snr = snrDB;
	this.used = isUsed;

    }


    float getSnr() {
	return snr;
    }

    //copy constructor
    SatelliteSample(SatelliteSample satelliteSample) {
        // Field-by-field copy, used by FixStatistics when it duplicates its samples.
        this.prn = satelliteSample.prn;
        this.elevation = satelliteSample.elevation;
        this.azimuth   = satelliteSample.azimuth;
        this.snr       = satelliteSample.snr;
        this.used      = satelliteSample.used;
    }
}
