/*
 * Replays GPS readings from a text file as an EventSource and mirrors the latest position into KML
 * files. setName picks the file, copying a bundled asset when none is given, writes a network-link
 * KML and starts a worker thread. The worker parses lines into LocationSnapshots, paces them by
 * the times in the file and hands each one over with setSnapshot. createRequest calls readFix,
 * which sleeps a random delay and then waits on this object's monitor for a snapshot. The volatile
 * idle flag steers the worker, and the monitor guards pendingSnapshot between the threads.
 */
package app.meltevan;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.defect.Subsystem;
import firmware.FileStreamOpener;
import files.FirmwareFile;
import firmware.FirmwareFolder;
import firmware.FirmwareWriter;
import app.registry.PersistedValue;
import sensor.Schedule;
import sensor.SensorData;
import app.store.EventSource;
import app.store.LineReader;
import app.task.TaskId;
import app.timer.Clock;
import app.timer.Stopwatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public class PseudoGpsSensor implements EventSource {
    /**
     * Serves as the KML refresh interval and, times 1000, as the minimum getTime gap between
     * written KML points.
     */
    private static int minFixIntervalSeconds = 2;
    PseudoSensorWorker worker;
    private LocationSnapshot pendingSnapshot;
    private String logPath = "";
    private long lastTimestamp = 0;
    AppLogger logger = new AppLogger(Subsystem.GPS);
    private int lineNumber = 0;
    /**
     * True while no worker runs; the worker's loop ends once it reads true.
     */
    private volatile boolean idle = true;
    Random random = new Random(SessionUtils.getServerTimeMillis());
    private volatile boolean stopRequested = false;

    private PersistedValue modeSetting              = new PersistedValue("gpsMode", "unknown");
    private String gpsFilePath = "";
    private boolean started = false;

    private boolean pendingFirstFix = false;

    /**
     * Text containing NaN anywhere maps to NaN; other malformed text throws NumberFormatException,
     * which parseLine catches.
     */
    private double parseDouble(String value) {
	if (value.indexOf("NaN") != -1)
	    return Double.NaN;
	else
	    return Double.parseDouble(value);
    }

    private float parseFloat(String value) {
	if (value.indexOf("NaN") != -1)
	    return Float.NaN;
	else
	    return Float.parseFloat(value);
    }

    /**
     * Write and close errors are dropped; success is judged only by out.exists() afterwards.
     */
    private boolean copyAsset(String fromPath, String toPath) {
	FirmwareFile out = new FirmwareFile(toPath);
	FirmwareFolder in = new FirmwareFolder(fromPath);
	FirmwareWriter writer = new FirmwareWriter(out);
	if (in.isValid() && writer.isWritable()) {
	    byte[] data = in.read();
	    OutputStream output = writer.openStream();
	    try {
		output.write(data);
	    } catch (IOException _e) {
	    } finally {
		try {
		    output.close();
		} catch (IOException _e) {
		}
	    }
	}
	return out.exists();
    }

    /**
     * Coordinates go longitude first, the order KML requires; expires is written only for a
     * positive validTime, and readFix passes 0.
     */
    private void writeKmlPoint(GpsFix fix, String id, String title, String kmlpath, long validTime) {
	AppLogger kLogger = new AppLogger(Subsystem.GPS);
	String coordinates = "<coordinates>" + fix.getPosition().getLongitude()
                             + "," + fix.getPosition().getLatitude() + "</coordinates>";
	kLogger.debug(this, "PointToKML: " + coordinates);
	OutputStream dos;
	dos = new FirmwareWriter(logPath + "/" + kmlpath).openStream();
	if (dos != null) {
	    try {
		dos.write((
			      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://earth.google.com/kml/2.1\">\n"
		).getBytes());

		if (validTime > 0) {
		    dos.write((
				  "    <NetworkLinkControl>\n        <expires>"
                                  + SessionUtils.formatIsoTime(validTime + System
		    .currentTimeMillis()) + "</expires>\n    </NetworkLinkControl>"
		).getBytes());
		}
		dos.write((
			      "    <Document>\n        <Style id=\"automobile\">\n            <IconStyle>\n                <scale>1.3</scale>\n                <Icon>\n                    <href>http://maps.google.com/mapfiles/ms/micons/cabs.png</href>\n                </Icon>\n            </IconStyle>\n        </Style>"
		).getBytes());
		dos.write((
			      "        <Placemark id=\"" + id + "\">\n            <name>"+ title + "</name>\n"
				  +"            <styleUrl>#automobile</styleUrl>\n"
				  +"            <Point>\n                "
				  +coordinates + "\n            </Point>\n        </Placemark>\n"
				  +"    </Document>\n</kml>").getBytes());
	    } catch (IOException _e) {
	    }
	    try {
		dos.close();
	    } catch (IOException _e) {
	    }
	}
    }

    private void writeNetworkLink(String trackFileName) {
	// Only runs while idle, so calling it with a worker active writes nothing and starts no second
	// worker.
	if (idle) {
	    String hardRouteKmz = trackFileName;
	    if (SessionUtils.isNullOrEmpty(logPath))
		logPath = SessionUtils.getFile("data");

	    OutputStream dos = new FirmwareWriter(logPath + "/RunJourney.kml").openStream();
	    if (dos != null) {
		try {
		    dos.write(
			("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<kml xmlns=\"http://earth.google.com/kml/2.1\">\n"
			                                                                                                                                                              +
			  "<NetworkLink>\n" +
			  "  <name>Run Pseudo Journey</name>\n" +
			  "  <Link>\n" +
			  "    <href>./realtimeGps.kml</href>\n" +
			  "    <refreshMode>onInterval</refreshMode>\n" +
			  "    <refreshInterval>" + minFixIntervalSeconds + "</refreshInterval>\n" +
			  "  </Link>\n" +
			  "</NetworkLink>\n" +
			  "</kml>"
		    ).getBytes());
		} catch (IOException _e) {
		    AppLogger.error(Subsystem.GPS, PseudoGpsSensor.class, "unable to write KML network link file: error: " + _e);
		}
		try {
		    dos.close();
		} catch (IOException _e) {
		}
	    }
	    // The worker reads this.gpsFilePath, not the parameter; setName makes the two equal.
	    if (!SessionUtils.isNullOrEmpty(hardRouteKmz)) {
		idle = false;
		worker = new PseudoSensorWorker(this.gpsFilePath);
		worker.start();
	    }
	}
    }

    /**
     * The worker checks idle once per line, so join can block until the worker finishes its
     * current line.
     */
    private void stopWorker() {
	if (!idle) {
	    idle = true;
	    try {
	        worker.join();
	    } catch (InterruptedException _e) {
	        // skip
	    }
	}
    }

    private class PseudoSensorWorker extends Thread {
	private String path;

	PseudoSensorWorker(String gpsFilePath) {
	    pendingSnapshot = new LocationSnapshot();
	    this.path = gpsFilePath;
	}

	/**
	 * Accepts only lines with 14 comma fields, Rec or Fix in field 1 and 1 in field 2. Field 3 is
	 * then the time, 4 and 5 the position, 6 the speed, 7 and 8 the errors, 9 the elevation and 10
	 * the bearing. Returns 0 when no snapshot results; a snapshot with the same time as
	 * previousTime is dropped, though its time is still returned.
	 */
	private long parseLine(String line, long previousTime, AppLogger taskLogger) {
	    LocationSnapshot template = null;
	    long fixTime = 0;
	    try {
		String[] values = SessionUtils.splitString(',', line);

		if ((values.length == 14) && ((values[1].indexOf("Rec") != -1) || (values[1].indexOf("Fix") != -1))) {

		    float elevation = parseFloat(values[9]);
		    boolean hasFix = Integer.parseInt(values[2]) == 1;
		    long timeOffset = Long.parseLong(values[3]);
		    fixTime = timeOffset;

		    if (hasFix) {
		        // Snapshot times come from the clocks now; the file's time only paces the replay.
		        template = new LocationSnapshot(parseDouble(values[4]), parseDouble(values[5]),
		    	elevation, parseFloat(values[7]), parseFloat(values[8]),
		    	SessionUtils.getServerTimeMillis(), Clock.getMonotonicTime(),
			parseFloat(values[6]), parseFloat(values[10]));
		    }
		}
	    } catch (NumberFormatException _e) {
		taskLogger.error(_e, "Error parsing log line" + _e.getMessage());
	    }
	    if (template == null) {
		return 0L;
	    }
	    if (fixTime != previousTime) {
		setSnapshot(template);
		return fixTime;
	    }
	    return fixTime;
	}

	boolean readFile(String gpsFilePath, AppLogger taskLogger) {
	    taskLogger.debug(this, "****************pseudoSensor start reading GPS input file " + this.path);
	    long previousTime = 0L;
	    String buffer;
            boolean success = true;
	    InputStream instream = new FileStreamOpener(gpsFilePath).open();
	    LineReader reader = SessionUtils.parseResponse(instream);
	    if (reader != null) {
		try {
		    while (!idle) {
			buffer = reader.readLine();
			if (buffer == null) {
			    break;
			}
			++lineNumber;
			taskLogger.debug(this, gpsFilePath + ":[" + lineNumber + "] " + buffer);

			// Lines starting with // are skipped; a later // cuts off the rest of the line.
			int _pos = buffer.indexOf("//");
			if (_pos == 0) {
			    continue;
			}
			if (_pos != -1) {
			    buffer = buffer.substring(0, _pos);
			}
			long eventTime = parseLine(buffer, previousTime, taskLogger);
			if (eventTime == 0L) {
			    continue;
			}
			if ((previousTime != 0L) && (eventTime - previousTime > 60L * 60L * 1000L)) {
			    taskLogger.error(this, "period too long: previous: " + previousTime
					           + " current: " + eventTime);
			}
			// Example: a previous time of 5000 and a current one of 7000 give a 2000 wait, and the
			// first parsed line waits 0; gaps over one hour are logged, not skipped.
			long delay = previousTime == 0L ? 0L : (eventTime - previousTime);
			if (delay > eventTime) {
			    delay = 0L;
			}
			taskLogger.info(this, "waiting delay until next read: " + delay + "ms");
			SessionUtils.isReady(delay);
			previousTime = eventTime;
		    }
		} catch (Exception _e) {
		    taskLogger.error(_e, "readLine throws " + _e.getMessage());
                    success = false;
		}
	    // Reached after end of file, an idle stop or a caught exception; lineNumber restarts at 0
	    // for the next pass.
	    lineNumber = 0;
	    taskLogger.debug(this, "****************pseudoSensor End reading " + this.path);
	    try {
		instream.close();
	    } catch (IOException _e) {
		taskLogger.error(this, "Error: closing pseudo sensor input file stream");
	    }
	    return success;
	    }
	    taskLogger.debug(this, "Error opening pseudoSensor file");
	    return false;
	}

	@Override
	public void run() {
	    AppLogger taskLogger = new AppLogger(Subsystem.GPS);
	    try {
		boolean success;
		// Replays the file from the top after each successful pass until idle is set or a pass
		// returns false.
		do {
		    success = true;
		    if (idle)
		        break;
		    success = readFile(this.path, taskLogger);
		} while (success);
	    } catch (RuntimeException _e) {
		// Catches runtime failures outside readFile's own handler, such as while opening the file;
		// the thread then ends.
		taskLogger.critical(this, "RuntimeException in PseudoSensorWorker.");
	    }
	}
    }

    @Override
    public SensorData createRequest(Schedule sensor, int timeoutMillis) {
        boolean firstFix = this.pendingFirstFix;
        this.pendingFirstFix = false;
        return readFix(sensor, timeoutMillis, firstFix);
    }

    @Override
    public void start() {
	// skip
    }

    @Override
    public String getName() {
	return "GpsPseudoSensor";
    }

    @Override
    public void stop() {
	// readFix's wait loop reads this volatile flag, and notifyAll wakes it to re-check; readFix
	// itself clears the flag before waiting.
	stopRequested = true;
	synchronized(this) {
	    if (this.worker != null) {
		notifyAll();
	    }
	}
    }

    @Override
    public void pause() {
	// skip
    }

    @Override
    public TaskId getState() {
        return TaskId.GPS;
    }

    @Override
    public void resume() {
	// Has an effect only after a successful setName; clearing started lets setName run again.
	if (!started)
	    return;
	started = false;
	modeSetting.setValue("closed");
    }

    @Override
    public void setName(String name) {
	// Ignored while started; a different non-empty name stops the current worker first.
	if (started)
	    return;

	if (!SessionUtils.isNullOrEmpty(name)) {
	    if (!SessionUtils.isNullOrEmpty(gpsFilePath) && !gpsFilePath.equals(name))
		stopWorker();

	    gpsFilePath = name;
	}
        // Without any path, the bundled pseudoSensor.dat is copied to the data folder; on failure
        // the mode becomes unknown and nothing starts.
        if (SessionUtils.isNullOrEmpty(gpsFilePath)) {
	    final AppLogger taskLogger = new AppLogger(Subsystem.GPS);
	    String pseudoFile = SessionUtils.getFile("data") + "/pseudoSensor.dat";
	    if (copyAsset("pseudoSensor.dat", pseudoFile))
		gpsFilePath = pseudoFile;
	    else {
		modeSetting.setValue("unknown");
		taskLogger.error(this, "unable to create pseudo sensor file: " + pseudoFile);
                return;
            }
        }
	writeNetworkLink(gpsFilePath);
	started = true;
	pendingFirstFix = true;
	modeSetting.setValue("pseudo");
    }

    @Override
    public boolean accepts(Schedule sensor) {
	return false;
    }

    synchronized GpsFix readFix(Schedule provider, int timeoutSeconds, boolean firstFix) {
	Stopwatch watch = new Stopwatch();
	GpsFix fix = new GpsFix(provider);

        int delay;
	// nextInt is exclusive, so a first fix waits 3000..7999 and later ones 1000..1999. Example:
	// with a timeoutSeconds of 5000 and a drawn delay of 6200, the call waits 5000 and returns the
	// invalid empty fix.
	if (firstFix) {
	    delay = 3000 + random.nextInt(5000);
	} else {
            delay = 1000 +  random.nextInt(1000);
	}
	if (delay > timeoutSeconds) {
	    SessionUtils.isReady(timeoutSeconds);
	    return fix;
	}
	SessionUtils.isReady(delay);

	stopRequested = false;
	watch.start();
	long elapsedMillis = 0;
	// Each pass waits before reading pendingSnapshot, so the fix comes either from a setSnapshot
	// notify or, at timeout, from whatever is pending. The loop condition keeps waitMillis above
	// 0, since wait(0) would have no limit.
	while(!fix.isValid() && (elapsedMillis < timeoutSeconds) && !stopRequested) {
	    long waitMillis = timeoutSeconds - elapsedMillis;
	    try {
		wait(waitMillis);
	    } catch (InterruptedException _e) {
		// skip
	    }
	    elapsedMillis = watch.elapsed();
	    fix = new GpsFix(provider, pendingSnapshot);
	}
	// A KML point is written only when getTime has moved more than minFixIntervalSeconds * 1000
	// past the last one written.
	if (fix.isValid() && ((fix.getTime() - lastTimestamp) > minFixIntervalSeconds * 1000L)) {
	    lastTimestamp = fix.getTime();
	    writeKmlPoint(fix, "ps-12345", "Current Location", "realtimeGps.kml", 0);
	}
	return fix;
    }

    /**
     * Runs on the worker thread; notify wakes at most one waiting readFix.
     */
    synchronized void setSnapshot(LocationSnapshot snapshot) {
      pendingSnapshot = snapshot;
      notify();
    }

}
