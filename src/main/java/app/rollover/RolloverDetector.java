/*
 * Watches the gravity sensor while the persisted driving state is YES and external power is
 * connected, averaging the first ten samples into a baseline and then measuring each later
 * sample's angle from it. The first crossing of the threshold shows a timed curtain for the user;
 * when that curtain expires, or the device stays tilted after a cooldown, an emergency alert with
 * the last persisted position goes to OTA along with a measurement event. OTA responses, curtain
 * messages, power events and the driving-state listener all change flags that the sensor callback
 * reads. isOpen must succeed first, because it registers for power events and attaches the
 * driving-state listener; close undoes both.
 */
package app.rollover;

import app.event.Measurement;
import app.event.EventType;

import app.registry.PersistedValue;
import app.registry.RegistryListener;

import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import acorn.core.SystemEvent;
import acorn.core.SystemEventListener;
import acorn.core.SessionUtils;

import anchor.AnchorPackages;
import config.Constants;

import app.defect.AppLogger;

import sensors.SensorDefaults;

import limits.RolloverLimits;

import app.math.Vector3;

import app.messages.SendAlertMessage;
import app.messages.SendAlertResponse;
import app.messages.TriStateFlag;

import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;

import app.timer.Clock;
import app.timer.CountdownTimer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

import com.drarotec.policy.R;
import com.drarotec.policy.application.AgsService;
import com.drarotec.policy.application.CogApplication;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import diagnostics.DiagnosticRegistry;

/**
 * Detects when the device rolls over, then reports rollover events.
 */
public class RolloverDetector extends ManagedTask implements SystemEventListener {

	private final AppLogger logger = new AppLogger( Constants.ROLLOVER);

	private final Context context;
	private final RolloverLimits rolloverLimits;
	/**
	 * Cleared for good once the device reports no gravity sensor; after that, startSensor and
	 * stopSensor do nothing.
	 */
	private boolean gravitySensorUsable = true;
	/**
	 * Null until a start path allocates it just before startSensor, so the sensor callback never
	 * sees null; each start replaces it, which forces a new baseline.
	 */
	private List sensorSamples = null;
	/**
	 * Unit-length baseline; null means it is rebuilt from the samples on the first event after the
	 * tenth.
	 */
	private Vector3 rolloverOrientation = null;

	private final DiagnosticRegistry debugLog = DiagnosticRegistry.getInstance();
	// Last reported position
	private final PersistedValue gpsTimer = new PersistedValue("reportGpsElapsedTime",0L);
	/**
	 * These persisted values are read only by reportRollover, where gpsTimer is subtracted from
	 * the monotonic clock to give the fix age.
	 */
	private final PersistedValue latitude = new PersistedValue("reportLatitude",0);
	private final PersistedValue longitude = new PersistedValue("reportLongitude",0);
	private final PersistedValue altitude = new PersistedValue("reportAltitude",0);
	private final PersistedValue horzAccuracy = new PersistedValue("reportHorzAccuracy",0);
	private final PersistedValue speed = new PersistedValue("reportSpeed",0);
	private final PersistedValue bearing = new PersistedValue("reportBearing",-1);
	private final PersistedValue drivingState = new PersistedValue("drivingState", SensorDefaults.DRIVING_STATE);

	/**
	 * Set by power events, and in isOpen when storage is writable; onNotify needs it true before
	 * it starts the sensor.
	 */
	private boolean powerConnected;
	/**
	 * True from the moment the curtain is shown until the angle falls back to or below the
	 * threshold.
	 */
	private boolean rolloverAlerted = false;
	/**
	 * Set by an HTTP_OK response from OTA, which stops repeat reports while the device stays
	 * tilted.
	 */
	private boolean rolloverAcknowledged = false;
	/**
	 * Set by a curtain-canceled message; while the device stays tilted, each sample then only
	 * cancels the SOS location.
	 */
	private boolean rolloverSuppressed = false;
	/**
	 * Null until the first report, and rebuilt after every report; checkRollover reports again
	 * only once it has expired.
	 */
	private CountdownTimer rolloverCooldown;

	public RolloverDetector(Context context) {
		super( AnchorPackages.ROLLOVER);
		this.context = context;
		// Supplies the angle threshold, the curtain duration and the cooldown length used below.
		rolloverLimits = new RolloverLimits( AcornManager.getInstance().getComponentName(), getTaskId());
	}

	//compute orientation as the average of the recorded samples
	private Vector3 computeOrientation(List listSensorEvents) {
		// Each sample is normalized before it is summed, so every event has equal weight whatever
		// its magnitude; e.g. (0,0,9.8) and (0,9.8,0) sum to (0,1,1), roughly (0,0.71,0.71) after
		// the final normalize.
		Vector3 orientation = new Vector3();
		Iterator i = listSensorEvents.iterator();
		while(i.hasNext()){
			SensorEvent event = (SensorEvent)i.next();
			Vector3 g = new Vector3(event.values);
			g.normalize();
			orientation.add(g);
		}
		return orientation.normalize();
	}

	//use theta - the angle between the baseline and current orientation - to detect rollover
	private void checkRollover(float[] values) {
		Vector3 now = new Vector3(values);
		// The angle is converted to degrees and rounded; the comparison is strict, so with a
		// threshold of 45, 44.6 rounds to 45 and does not trigger, while 45.5 rounds to 46 and
		// does.
		double damages = Math.toDegrees(this.rolloverOrientation.angleTo(now));
		int degrees = (int)Math.round(damages);

		// Builds the diagnostic text, e.g. "theta=46: limit=45: rollover".
		StringBuilder sb = new StringBuilder();
		sb.append("theta=");
		sb.append(degrees);
		sb.append(": limit=");
		sb.append(rolloverLimits.getThreshold());

		if (degrees > rolloverLimits.getThreshold()) {
			sb.append(": rollover");
			// First crossing: requests the SOS location and shows a curtain tagged with this
			// task's id, so the expiry and cancel messages come back to handleUnknownMessage.
			if (!rolloverAlerted) {
				AcornManager.getInstance().ensureSosLocation();
				AgsService.getInstance().showTimedUserCurtain(
					context.getResources().getString(R.string.TEXT_ALERT_SEND_QUESTION),
					rolloverLimits.getCurtainDuration(),
					getTaskId());
				rolloverAlerted = true;
				rolloverSuppressed = false;
				rolloverAcknowledged = false;
			}
			else if (rolloverSuppressed) {
				AcornManager.getInstance().cancelSosLocation();
				// Returns early, so the diagnostic state is not updated while the alert is
				// suppressed.
				return;
			}
			else if (rolloverAcknowledged) {
				AcornManager.getInstance().cancelSosLocation();
			}
			else if (rolloverCooldown != null && rolloverCooldown.isExpired()) {
				reportRollover();
			}
		}
		else if (rolloverAlerted) {
			AgsService.getInstance().sendCancelTimedUser(getTaskId());
			AcornManager.getInstance().cancelSosLocation();
			rolloverAlerted = false;
			rolloverSuppressed = false;
			rolloverAcknowledged = false;
			rolloverCooldown = null;
		}
		if( debugLog.setString("Rollover State", sb.toString())){
			debugLog.stop();
		}
	}


	//send the rollover SOS message
	private void reportRollover() {
		final SendAlertMessage msg = new SendAlertMessage();
		msg.setEmergency();
		msg.setCauseRollover();

		long age = Clock.getMonotonicTime();
		// Fix age is the current monotonic time minus the persisted fix time, e.g. 500000 − 480000
		// = 20000, narrowed to int.
		int gpsAge = (int)(age - gpsTimer.getLongValue());

		// Speed and bearing go into the message only when the stored speed is above 20.
		if (speed.getInt() > 20) {
			msg.setLocationWithSpeed(SessionUtils.getServerTimeMillis(),
			age,
			latitude.getValue(),
			longitude.getValue(),
			altitude.getValue(),
			horzAccuracy.getValue(),
			speed.getValue(),
			bearing.getValue(),
			gpsAge);
		}
		else {
			msg.setLocation(SessionUtils.getServerTimeMillis(),
				age,
				latitude.getValue(),
				longitude.getValue(),
				altitude.getValue(),
				horzAccuracy.getValue(),
				gpsAge);
		}
		int level;
		String text;
		// The result of the OTA send picks the toast: a short one on success, a long one on
		// failure.
		if (sendMsg(TaskId.OTA, msg)) {
			text = context.getString(R.string.TEXT_TOAST_SENT);
			level = Toast.LENGTH_SHORT;
		}
		else {
			text = context.getString(R.string.TEXT_TOAST_SEND_FAILED);
			level = Toast.LENGTH_LONG;
		}
		// The measurement is sent whether or not the OTA send succeeded.
		sendMsg(
			AnchorPackages.MEASUREMENT,
			new Measurement(EventType.ROLL_OVER, latitude.getValue(), longitude.getValue(), speed.getValue()));
		((CogApplication)context.getApplicationContext()).showToast(text, level);
		// The cooldown restarts after every report, including failed ones.
		rolloverCooldown = new CountdownTimer(rolloverLimits.getCooldownMillis());
	}

	//listener for gravity sensor events
	private final SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) { }

		@Override
		public void onSensorChanged(SensorEvent e) {
			// The first ten events only build the baseline; the eleventh computes it and is then
			// checked itself.
			if( sensorSamples.size() < 10){
				// Store the first samples for establishing the baseline orientation
				sensorSamples.add(e);
			}
			else {
				if (rolloverOrientation == null) {
					rolloverOrientation = computeOrientation(sensorSamples);
				}
				checkRollover(e.values);
			}
		}
	};

	/**
	 * Registers at normal delay; if the device has no gravity sensor, detection is disabled
	 * permanently and a warning is logged.
	 */
	private void startSensor() {
		// Listen to the gravity sensor if the device has one
		if( gravitySensorUsable) {
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			if (sm != null) {
				Sensor gravitySensor = sm.getDefaultSensor(Sensor.TYPE_GRAVITY);
				if (gravitySensor == null) {
					gravitySensorUsable = false;
					logger.warn(this, "this device does not have a gravity sensor, rollover detection is disabled");
				} else {
					sm.registerListener(sensorListener, gravitySensor, SensorManager.SENSOR_DELAY_NORMAL);
				}
			}
		}
	}

	private void stopSensor(){
		if( gravitySensorUsable) {
			SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			if (sm != null) {
				sm.unregisterListener(sensorListener);
			}
		}
	}

	@Override
	protected void handleUnknownMessage(TaskId fromTask, Message2 msg) {
		if( fromTask.equals( TaskId.OTA)){
			// Process messages from cloud
			if( msg instanceof SendAlertResponse) {
				String text;
				int level;
				switch (((SendAlertResponse) msg).getStatus()) {
					case HttpURLConnection.HTTP_OK:
						text = context.getString(R.string.TEXT_TOAST_ACKNOWLEDGE);
						level = Toast.LENGTH_LONG;
						rolloverAcknowledged = true;
						break;

					default:
						text = context.getString(R.string.TEXT_TOAST_SEND_FAILED);
						level = Toast.LENGTH_LONG;
						break;
				}
				((CogApplication)context.getApplicationContext()).showToast(text, level);
			}
		}
		else if( msg instanceof AgsService.CurtainExpiredMessage){
			// User did not acknowledge rollover, so send SOS automatically
			if (rolloverAlerted) {
				// Only reports while an alert is active, so an expiry arriving after the angle
				// recovered is ignored.
				reportRollover();
			}
		}
		else if( msg instanceof AgsService.CurtainCanceledMessage) {
			// User canceled rollover, or detection was canceled elsewhere
			rolloverSuppressed = true;
		}
	}

	/**
	 * Wake when we're on external power or get power disconnected event
	 */
	@Override
	public void onEvent(SystemEvent systemEvent) {
		// On connect, monitoring restarts with a fresh baseline only when driving is YES; on
		// disconnect, the sensor stops but the flags and baseline are kept.
		if (systemEvent.getEventName().equals("com.drarotec.event.power.connected")) {
			powerConnected = true;
			if(TriStateFlag.fromInt(drivingState.getValue()).equals(TriStateFlag.YES)){
				// Start with a fresh baseline
				rolloverOrientation = null;
				sensorSamples = new ArrayList(10);
				startSensor();
			}
		}
		else if (systemEvent.getEventName().equals("com.drarotec.event.power.disconnected")) {
			powerConnected = false;
			stopSensor();
		}
	}


	@Override
	public boolean isOpen() {
		if( super.isOpen()) {
			LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.power.connected", AnchorPackages.ROLLOVER, this);
			LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.power.disconnected", AnchorPackages.ROLLOVER, this);
			if (LibraryLoader.getLibrary().getStorage().isWritable()) {
				// Get the current connected state
				powerConnected = true;
			}
			drivingState.attach(getTaskId(), new RolloverTask());
			return true;
		}
		return false;
	}
	@Override
	public boolean close(boolean forceClose) {
		// Reverses isOpen's registrations and detaches the driving-state listener, but only when
		// the superclass closes.
		if( super.close(forceClose)) {
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.power.connected", this);
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.power.disconnected", this);
			drivingState.detach();
			return true;
		}
		return false;
	}

	/**
	 * Wake only when there is a change in DRIVING state
	 */

	private class RolloverTask extends RegistryListener {
		@Override
		public boolean onValueChanged() {onNotify(); return true;} // Treat these methods as the same
		@Override
		public boolean onUnchanged() {
			if(TriStateFlag.fromInt(drivingState.getValue()).equals(TriStateFlag.YES) && powerConnected){
				stopSensor();
			}
			return true;
		}
		@Override
		public void onNotify() {
			// Process the value
			if(TriStateFlag.fromInt(drivingState.getValue()).equals(TriStateFlag.YES) && powerConnected){
				// Only monitor rollover when connected to external power
				rolloverOrientation = null;
				sensorSamples = new ArrayList(10);
				startSensor();
			}
			else {
				stopSensor();
			}
		}

	}
}
