/*
 * Decides for each GPS fix whether to accept it, and records the verdict with setAccepted. Fixes
 * with all-zero readings, a negative speed, an altitude outside -423..8848 or a horizontal
 * accuracy above the persisted limit are refused outright. The rest are judged by their distance
 * from the newest stored fix. Two newest-first histories, one of fixes and one of the distances
 * between them, persist across calls, so each verdict depends on the order in which fixes arrive.
 */
package app.meltevan;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import app.registry.PersistedValue;

import java.util.Vector;

public class FixFilter {
    private Vector<GpsFix> fixHistory = new Vector(10);
    private Vector<Double> distanceHistory = new Vector(9);
    private AppLogger logger = new AppLogger(Subsystem.GPS);

    final PersistedValue maxHorizontalAccuracy = new PersistedValue("OGHAMXT", 200.0F);
    final PersistedValue sampleSizeSetting = new PersistedValue("gpsAccSampleSize", 10);

    public FixFilter() {
	fixHistory = new Vector(getMinHistorySize());
	distanceHistory = new Vector(getMinHistorySize() - 1);
    }

    /**
     * Read on every call and raised to at least 3, so a changed setting applies at the next trim.
     */
    private int getMinHistorySize() {
	int result = sampleSizeSetting.getInt();
	return (result < 3) ? 3 : result;
    }

    public void filterFix(GpsFix fix) {
	boolean _accepted = false;

	// check for invalid combinations of zero values
	if ((fix.getPosition().getLatitude() == 0) && (fix.getPosition().getLatitude() == 0) &&
	    (fix.getPosition().getLongitude() == 0) && (fix.getPosition().getAltitude() == 0) &&
	    (fix.getBearing() == 0) && (fix.getSpeed() == 0) && (fix.getHorizontalAccuracy() == 0) &&
	    (fix.getVerticalAccuracy() == 0)) {
	    fix.setValid(false);
	}

	// The negated test lets a NaN speed pass; fixes refused by these checks leave both histories
	// untouched.
	if (fix.isValid() && (!(fix.getSpeed() < 0))) {
	    if (fix.getPosition().getAltitude() < -423) {
		logger.warn(this, "Altitude is below minimum");
	    } else if (fix.getPosition().getAltitude() > 8848) {
		logger.warn(this, "Altitude is above maximum");
	    } else if (fix.getHorizontalAccuracy() > maxHorizontalAccuracy.getFloat()) {
		logger.warn(this, "horizontal accuracy [" + fix.getHorizontalAccuracy() +
				  "] is above maximum [" + maxHorizontalAccuracy.getFloat() +
				  "] allowed error");
	    } else {
		if (fixHistory.isEmpty()) {
		    _accepted = true;
		    fixHistory.addElement(fix);
		} else {
		    double _distance = fixHistory.firstElement().getPosition().distanceTo(fix.getPosition());
		    double _mean = SessionUtils.mean(distanceHistory);
		    double _sd = SessionUtils.standardDeviation(distanceHistory, _mean);
		    boolean _noEarlierDistances = distanceHistory.isEmpty();

		    // A fix joins the history even if it is rejected below; the mean and deviation were
		    // taken before its distance was added.
		    fixHistory.insertElementAt(fix, 0);
		    distanceHistory.insertElementAt(_distance, 0);

		    int _minHistorySize = getMinHistorySize();
		    if (fixHistory.size() > _minHistorySize)
			fixHistory.setSize(_minHistorySize);
		    if (distanceHistory.size() > (_minHistorySize - 1))
			distanceHistory.setSize(_minHistorySize - 1);

		    // Example: a mean of 30 and an sd of 4 give the open band 18..42. A 38 m jump at speed
		    // 2 passes, but a 41 m jump at speed 0.5 fails the low-speed rule first.
		    if (_noEarlierDistances || (_distance < 25.0)) {
			_accepted = true;
		    } else if ((_distance > 40.0) && (fix.getSpeed() < 1)) {
			logger.warn(this, "Fix is inaccurate because GPS speed is probably too low");
		    } else if ((_distance > (_mean - (_sd * 3.0))) &&
			       (_distance < (_mean + (_sd * 3.0)))) {
			_accepted = true;
		    } else {
			logger.warn(this, "Fix is inaccurate because it does not lie " +
					  "within 3 standard deviations of the mean");
		    }
		}
	    }
	}
	fix.setAccepted(_accepted);
    }

}
