/*
 * Turns driving-state changes, call and screen activity, text and talk messages, drive
 * measurements, permission reports and policy commands into event reports and condition-change
 * messages sent to TaskId.OTA. Each condition takes a snapshot of the tri-state fields (drive,
 * regulate, emergency, passenger, hands-free, abuse, permissions, policy) that the handlers keep
 * up to date. Outgoing items go through dispatchEvent or dispatchCondition, which hold them in
 * queuedGeotagItems until a GPS fix arrives when geotagging is on. They then go through
 * queueEventReport or queueOrReportCondition, which park them in pending lists while endOfDrive is
 * set, and finally reportEvent or reportCondition, which may rewrite driving to stationary and can
 * discard stationary items. isOpen attaches the registry listeners and subscriptions and opens a
 * journey if already driving; close flushes open events and queued items before detaching
 * everything.
 */
package app.event;

import app.store.CallManager;
import app.task.ManagedTask;
import app.store.EventNotifier;
import app.solrarix.CallEvent;
import app.solrarix.MuteEvent;
import app.defect.Subsystem;
import config.TaskIds;
import app.defect.AppLogger;
import flux.FluxDefaults;
import app.meltevan.GpsFix;
import json.JsonArray;
import json.JsonException;
import app.messages.AbstractLabeledMessage;
import app.messages.ConditionChangeMsg;
import app.messages.ConditionChangeRspMsg;
import app.messages.ConformanceLevel;
import app.messages.InterruptCause;
import app.messages.MotionState;
import app.messages.PermissionState;
import app.messages.ReportMsg;
import app.messages.ReportRspMsg;
import app.messages.TriStateFlag;
import app.messages.TriStateFlag2;
import app.messages.TriStateOption;
import app.messages.TriStateSetting;
import app.messages.TriStateValue;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import sensors.SensorDefaults;
import store.WakeLock;
import app.task.Message2;
import app.task.TaskId;
import app.task.TopicMessage;
import app.timer.Clock;
import app.timer.CountdownTimer;
import app.timer.PeriodicTimer;
import app.timer.Stopwatch;
import acorn.core.AcornManager;
import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import acorn.core.SystemEvent;
import acorn.core.SystemEventListener;
import sensor.SampleListener;
import sensor.Schedule;
import sensor.SensorData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;



/**
 * Runs as the REPORTING task. It gets system lock and flip events through onEvent, call-state
 * callbacks from callMonitor through notify, typed task messages through handleUnknownMessage, and
 * topic messages through handleTopic.
 */
public class DrivingPolicyTask extends ManagedTask implements SystemEventListener, EventNotifier
{
	private final AppLogger log = new AppLogger(Subsystem.TELEM);

	/**
	 * Events and conditions waiting for a location fix, held as QueuedItem. Whenever this list is
	 * non-empty a fix schedule has been started, and applyGeotag empties it in one pass.
	 */
	private final List queuedGeotagItems = new ArrayList();
	/**
	 * The open FiddleEvent started by startFiddle, or null. endFiddle, handleDrivingStateChange
	 * and close send it and reset it to null.
	 */
	private FiddleEvent fiddleEvent;
	/**
	 * Conditions held back during the end-of-drive period; sendPendingMessages sends them with the
	 * report flag each one stored and then clears the list.
	 */
	private final List pendingConditions = new ArrayList();
	/**
	 * Events held back during the end-of-drive period, each carrying its report flag in its
	 * pending marker until sendPendingMessages releases them.
	 */
	private final List pendingEvents = new ArrayList();
	/**
	 * Call tracked from callMonitor notifications and driving-start checks, created with the name
	 * "call_legacy"; handsFreeCallEvent below tracks calls from the topic path and uses the name
	 * "call".
	 */
	private StartableEvent callEvent;
	private StartableEvent handsFreeCallEvent;
	/**
	 * Set when motion stops while the drive state is YES. Cleared when motion resumes or driving
	 * ends; both of those paths clear it before flushing the pending lists.
	 */
	private boolean endOfDrive;
	/**
	 * Set by the "Override" policy message and cleared when driving ends. Each new event receives
	 * it in its constructor.
	 */
	private boolean overrideActive;
	/**
	 * Monotonic time at which the current end-of-drive period began, or 0 after motion resumes.
	 * Items created later than this are rewritten as stationary.
	 */
	private long driveEndTimestamp;

	/**
	 * Wake lock held from the first geotag request until a usable fix arrives or the task closes;
	 * startGeotagging opens it only when none is held.
	 */
	private WakeLock geotagRequest;
	/**
	 * Number of zero-position fixes already retried for the current geotag batch; dispatchEvent
	 * and dispatchCondition reset it when they start a new batch.
	 */
	private int geotagRetryCount;

	/**
	 * The tri-state fields below start as UNKNOWN and are copied into each condition by
	 * setCondition, so a change made before that call shows up in the message being built.
	 */
	private TriStateFlag driveState = TriStateFlag.UNKNOWN;
	private TriStateSetting handsFreeState = TriStateSetting.UNKNOWN;
	private TriStateFlag2 regulateState = TriStateFlag2.UNKNOWN;
	private TriStateValue passengerState = TriStateValue.UNKNOWN;
	private InterruptCause abuseState = InterruptCause.UNKNOWN;
	private TriStateOption emergencyState = TriStateOption.UNKNOWN;
	private PermissionState backgroundState = PermissionState.UNKNOWN;
	private PermissionState locationState = PermissionState.UNKNOWN;
	/**
	 * Replaced by the source of each Descriptor message in handleConditionPolicy.
	 */
	private ConformanceLevel policyState = ConformanceLevel.UNMANAGED;

	/**
	 * Started when the drive state turns YES; a DISCONNECT notification compares its elapsed time
	 * against 2000 ms.
	 */
	private final Stopwatch callTimer;
	/**
	 * Period of 86400000 ms, which is 24 hours, between unconditional permission reports.
	 */
	private final PeriodicTimer permissionsReportTimer;
	/**
	 * True when the last permissions report held a state value of 2 or 3. While it is true, the
	 * next report is sent whether or not the timer is due.
	 */
	private final PersistedValue permissionsAlarmSetting;

	/**
	 * Read into each CausedEvent when driving starts; journeyUuid below holds the uuid of the
	 * current drive's start event and is empty while not driving.
	 */
	private final PersistedValue journeyUuidSetting;
	private String journeyUuid;

	/**
	 * When disabled, non-driving events and conditions that were not flagged for reporting are
	 * discarded at send time.
	 */
	private final PersistedValue stationaryEventsSetting;
	private final PersistedValue regulateReportSetting;
	private final PersistedValue fiddleReportSetting;
	private final PersistedValue callReportSetting;
	private final PersistedValue callDropSetting;
	private final PersistedValue waitingLocationSetting;
	private final PersistedValue talkReportSetting;
	private final PersistedValue driveEventSetting;
	private final PersistedValue talkEventSetting;

	/**
	 * Server time at which the last Emergency command was applied. The delay setting below is in
	 * seconds; for example, 600 keeps the emergency state for 600000 ms.
	 */
	private final PersistedValue emergencyCallTimeSetting;
	private final PersistedValue emergencyCallDelaySetting;
	private final PersistedValue fluxContextSetting;
	private final RegistryListener fluxContextListener;
	private final PersistedValue drivingStateSetting;
	private final RegistryListener drivingStateListener;
	private final PersistedValue handsFreeOnSetting;
	private final RegistryListener handsFreeListener;

	private Schedule geotagFix = null;
	private long lastDriveEventTime = 0;
	private final GeotagListener geotagLocationListener;
	private final PersistedValue passengerEmailSetting;
	private final PersistedValue acornCallFilterSetting;
	private final PersistedValue pdaCallerSetting;
	/**
	 * Window added to a completed event's timestamp when deciding whether it falls in the
	 * end-of-drive period; setGeotagTimeout sets it to 5000, 60000 or 0.
	 */
	private int geotagTimeoutMs;

	private final PersistedValue mgpsSetting;
	private final GpsSettingListener gpsSettingListener;

	private final PersistedValue ofufgSetting;
	private final FiddleSettingListener fiddleSettingListener;

	private final PersistedValue geotaggingSetting;
	/**
	 * Supplies the current call state and call addresses and reports call transitions back through
	 * notify.
	 */
	private final CallManager callMonitor;

	/**
	 * Builds every persisted setting with its default value. No listener is attached and no
	 * subscription is made until isOpen runs.
	 */
	public DrivingPolicyTask()
	{
		super(TaskIds.REPORTING);

		callTimer = new Stopwatch();
		permissionsReportTimer = new PeriodicTimer(86400000, "permissions-report", true);
		permissionsAlarmSetting = new PersistedValue("permissionsInAlarm", false);

		journeyUuidSetting = new PersistedValue("currentJourneyUuid", "");
		journeyUuid = "";

		stationaryEventsSetting = new PersistedValue("RNSE", true);
		regulateReportSetting = new PersistedValue("RNRE", false);
		fiddleReportSetting = new PersistedValue("RNF", true);
		callReportSetting = new PersistedValue("RNC", true);
		callDropSetting = new PersistedValue("RNCFD", true);
		waitingLocationSetting = new PersistedValue("RNWLC", true);
		talkReportSetting = new PersistedValue("RNT", true);
		driveEventSetting = new PersistedValue("RNDE", false);
		talkEventSetting = new PersistedValue("RNTE", true);

		emergencyCallTimeSetting = new PersistedValue("emergencyCallTime", 0L);
		emergencyCallDelaySetting = new PersistedValue("CMESP", 600);
		fluxContextSetting = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);
		// Anonymous listeners reach private handlers through the static on... helpers further
		// down.
		fluxContextListener = new RegistryListener()
		{
			@Override
			public void onNotify()
			{
				onDeviceStateChange(DrivingPolicyTask.this);
			}
		};
		drivingStateSetting = new PersistedValue("drivingState", SensorDefaults.DRIVING_STATE);
		drivingStateListener = new RegistryListener()
		{
			@Override
			public void onNotify()
			{
				onDrivingStateChange(DrivingPolicyTask.this);
			}
		};
		handsFreeOnSetting = new PersistedValue("handsFreeOn", false);
		// Both the value-changed and the notify callbacks end in handleHandsFreeChange, so a
		// hands-free toggle is applied on either path.
		handsFreeListener = new RegistryListener()
		{
			@Override
			public boolean onValueChanged()
			{
				onNotify();
				return true;
			}

			@Override
			public void onNotify()
			{
				onHandsFreeChange(DrivingPolicyTask.this);
			}
		};

		geotagLocationListener = new GeotagListener();
		passengerEmailSetting = new PersistedValue("userSettingsPassengerEmailAlert", "");
		acornCallFilterSetting = new PersistedValue("AcornCallFilter", "[]");
		pdaCallerSetting = new PersistedValue("PDAAL", "");
		// Starting value, matching the value setGeotagTimeout picks when only MGPS is on; it is
		// replaced whenever either setting listener fires.
		geotagTimeoutMs = 60000;

		mgpsSetting = new PersistedValue("MGPS", false);
		gpsSettingListener = new GpsSettingListener();
		ofufgSetting = new PersistedValue("OFUFG", false);
		fiddleSettingListener = new FiddleSettingListener();
		geotaggingSetting = new PersistedValue("MLME", false);
		// The library creates the call monitor with this task as its notifier, so call transitions
		// arrive in notify.
		callMonitor = LibraryLoader.getLibrary().createTask(this);
	}

	/**
	 * Applies a Descriptor: its source becomes policyState, and a SettingEvent plus a matching
	 * condition record the kind and detail. Both are sent with the report flag set.
	 */
	private void handleConditionPolicy(Descriptor policy)
	{
		try 
		{
			SettingEvent setting = new SettingEvent();
			ConditionChangeMsg condition = new ConditionChangeMsg();
			
			// Assigned before setCondition so that the snapshot in this condition carries the new
			// policy source.
			policyState = policy.getSource();
			
			// The condition copies the event's uuid and timestamps, so the pair can be matched
			// after both are sent.
			condition.setUuidAndTimes(setting.getUuid(), setting.getUtcTimestamp(), setting.getLocalTimestamp());
			setting.setSetting(policyState, policy.getKind(), policy.getDetail());
			condition.reportSettingChange(policyState, policy.getKind(), policy.getDetail());
			condition.setCondition(driveState, regulateState, emergencyState,
					passengerState, handsFreeState, abuseState, backgroundState, locationState, policyState);

			// A true flag makes the event pending and the condition flagged, so neither is
			// discarded as stationary nor dropped by resetQueuedDriveStates.
			dispatchEventAndCondition(setting, condition, true);
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to send condition policy message: " + ex);
		}
	}

	/**
	 * Reports a Segment as a "reset" outage. Its label, duration and count are written into both
	 * the ServiceEvent and the condition, which are sent together with the report flag.
	 */
	private void handleSoftwareOutageReset(Segment reset)
	{
		ServiceEvent service = new ServiceEvent();
		ConditionChangeMsg condition = new ConditionChangeMsg();

		try 
		{
			condition.setUuidAndTimes(service.getUuid(), service.getUtcTimestamp(), service.getLocalTimestamp());
			condition.setCondition(driveState, regulateState, emergencyState,
					passengerState, handsFreeState, abuseState, backgroundState, locationState, policyState);

			service.reportServiceSummary("reset");	
			service.reportOutage(reset.getLabel(), reset.getDurationMillis(), reset.getCount());
			condition.reportServiceCause("reset");
			condition.reportOutage(reset.getLabel(), reset.getDurationMillis(), reset.getCount());

			dispatchEventAndCondition(service, condition, true);
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to send software outage reset event: " + ex);
		}
	}

	/**
	 * Builds a TalkEvent from a Reading: flag T picks inbound over outbound, the value becomes the
	 * duration, and flags W and X set the permitted and hands-free fields.
	 */
	private void handleTalkEvent(Reading reading)
	{
		TalkEvent event = new TalkEvent(overrideActive, journeyUuid);

		try 
		{
			if (reading.isFlagT())
			{
				event.setDirectionIn();
			}
			else
			{
				event.setDirectionOut();
			}

			event.setDuration(reading.getValue());
			event.setPermitted(reading.isFlagW());
			event.setHandsFree(reading.isFlagX());
			// Sent only when talkEventSetting is enabled, and then with the pending flag true.
			sendTalkEvent(event);
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to format talk event: " + ex);
		}
	}

	/**
	 * While endOfDrive is set the event is parked with enableReport stored in its pending marker,
	 * and sendPendingMessages later reads that marker back; otherwise it is reported at once.
	 */
	private void queueEventReport(BaseEvent event, boolean enableReport, boolean drivingStatus)
	{
		if (endOfDrive)
		{
			log.info(this, "queuing event created during end of drive period " + event.getUuid());

			event.setPending(enableReport);
			pendingEvents.add(event);
		}
		else
		{
			reportEvent(event, enableReport, drivingStatus);
		}
	}

	/**
	 * For a YES drive the condition is keyed by the reason's uuid, which the caller then adopts as
	 * journeyUuid; for any other value it is keyed by the journey being closed. driveTime is 0 at
	 * drive start and lastDriveEventTime at drive end.
	 */
	private void reportDrivingCondition(TriStateFlag drive, CausedEvent reason, long driveTime)
	{
		ConditionChangeMsg condition = null;

		if (drive.equals(TriStateFlag.YES))
		{
			condition = new ConditionChangeMsg(reason.getUuid());
		}
		else
		{
			condition = new ConditionChangeMsg(journeyUuid);
		}

		try 
		{
			condition.setUuidAndTimes(reason.getUuid(), reason.getUtcTimestamp(), reason.getLocalTimestamp());
			condition.setCondition(drive, regulateState, emergencyState,
					passengerState, handsFreeState, abuseState, backgroundState, locationState, policyState);
			reason.reportDriving(drive, driveTime);
			condition.reportDrivingDistance(drive, driveTime);
			dispatchEventAndCondition(reason, condition, true);
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to send policy condition driving: "  + drive.getName());
		}
	}

	/**
	 * First turns a driving condition stationary when it was queued as driving and created after
	 * driveEndTimestamp, then drops it if it is unflagged, stationary, and stationary reporting is
	 * off. For example, with driveEndTimestamp 1000, a driving condition created at 1500 is
	 * rewritten to NO.
	 */
	private void reportCondition(ConditionChangeMsg condition, boolean enableReport, boolean drivingStatus)
	{	
		if (condition.isDriving() && drivingStatus && condition.getCreationTime() > driveEndTimestamp)
		{
			log.info(this, "changing condition certainly created in the end of drive period from driving to stationary " +
					condition.getUuid());

			try
			{
				condition.setDrivingState(TriStateFlag.NO);
			}
			catch (JsonException ex)
			{
				log.error(this, "unable to change drive state for condition because of JSON error: " + ex);
			}
		}

		if (!enableReport && !condition.isDriving() && !stationaryEventsSetting.isEnabled())
		{
			log.info(this, "discarding stationary condition message = " + condition);
			return;
		}

		// The sequence is stamped only on messages that are actually sent, so discarded ones use
		// no sequence number.
		condition.stampSequence();
		log.info(this, "sending condition message = " + condition);
		sendMsg(TaskId.OTA, condition);
	}

	/**
	 * Called with endOfDrive already cleared, so reportCondition and reportEvent send directly and
	 * nothing is re-queued into the lists being walked. Drive end passes true, which allows the
	 * stationary rewrite, and renewed motion passes false.
	 */
	private void sendPendingMessages(boolean drivingStatus)
	{

		// Conditions go out before events, and each keeps the report flag it stored when it was
		// parked.
		for (Iterator cit = pendingConditions.iterator(); cit.hasNext();)
		{
			ConditionChangeMsg condition = (ConditionChangeMsg) cit.next();

			log.info(this, "sending pending condition " + condition.getUuid());
			reportCondition(condition, condition.isConditionsFlag(), drivingStatus);
		}

		pendingConditions.clear();


		for (Iterator eit = pendingEvents.iterator(); eit.hasNext();)
		{
			BaseEvent event = (BaseEvent) eit.next();

			log.info(this, "sending pending event report " + event.getUuid());
			reportEvent(event, event.isPending(), drivingStatus);
		}

		pendingEvents.clear();
	}

	/**
	 * Rewrites a driving event as stationary in two cases: it was created after driveEndTimestamp,
	 * or it is completed and its timestamp plus geotagTimeoutMs passes that time. Example: with
	 * window 60000 and drive end 100000, a completed event at 50000 gives 110000, so it becomes
	 * stationary. With a window of 0 only the first case can apply.
	 */
	private void reportEvent(BaseEvent event, boolean enableReport, boolean drivingStatus)
	{
		if (event.isDriving() && drivingStatus)
		{
			if (event.getLocalTimestamp() > driveEndTimestamp)
			{
				log.info(this, "changing event certainly created in the end of drive period from driving to stationary " +
						event.getUuid());

				try
				{
					event.setDriverMode(TriStateFlag.NO);
				}
				catch (JsonException ex)
				{
					log.error(this, "unable to change drive state for edr because of JSON error: " + ex);
				}
			}
			else if (event.isCompleted() && (event.getLocalTimestamp() + geotagTimeoutMs > driveEndTimestamp))
			{
				log.info(this, "changing event possibly created in the end of drive period from driving to stationary " 
						+ event.getUuid());

				try
				{
					event.setDriverMode(TriStateFlag.NO);
				}
				catch (JsonException ex)
				{
					log.error(this, "unable to change drive state for edr because of JSON error: " + ex);
				}
			}
		}

		// Same discard rule as for conditions: unflagged, stationary, and stationaryEventsSetting
		// off.
		if (!enableReport && !event.isDriving() && !stationaryEventsSetting.isEnabled())
		{
			log.info(this, "discarding stationary event message = " + event);
			return;
		}

		// The sequence number is assigned only after the discard check.
		event.assignSequenceNumber();
		log.info(this, "sending event report = " + event);

		TaskId dest = TaskId.OTA;
		sendMsg(dest, event);

		// an event that belongs to another journey is followed by a report message
		if (!journeyUuid.equals(event.getJourneyUuid()) && !SessionUtils.isNullOrEmpty(event.getJourneyUuid()))
		{
			AbstractLabeledMessage message = new ReportMsg(); 
			message.markAcknowledged();
			sendMsg(dest,message);
		}
	}

	/**
	 * Writes the coordinates into every queued item, then passes each one on through the
	 * end-of-drive queuing using the driving flag it had when queued. Callers pass zeros to flush
	 * items without a position. Forwarded items never re-enter queuedGeotagItems, so clearing the
	 * list afterwards is enough.
	 */
	private void applyGeotag(int latitude, int longitude, int knots)
	{

		for (Iterator it = queuedGeotagItems.iterator(); it.hasNext();)
		{
			QueuedItem item = (QueuedItem) it.next();

			if (item.condition != null)
			{
				log.info(this, "geotagging  message "+item.condition.getUuid() );
				item.condition.setGeoCoordinates(latitude, longitude, knots);

				// Dropped items were marked by resetQueuedDriveStates; they still receive
				// coordinates but are only logged.
				if (!item.conditionDropped)
				{
					queueOrReportCondition(item.condition, item.condition.isConditionsFlag(), item.drivingAtCreation);
				}
				else
				{
					log.info(this, "geotagged message discarded " + item.condition);
				}
			}

			if (item.event != null)
			{
				log.info(this, "geotagging  event " + item.event.getUuid() );
				item.event.setLocation(latitude, longitude, knots);

				if (!item.eventDropped)
				{
					queueEventReport(item.event, item.event.isPending(), item.drivingAtCreation);
				}
				else
				{
					log.info(this, "geotagged event discarded " + item.event);
				}
			}
		}

		queuedGeotagItems.clear();
	}

	/**
	 * Counterpart of queueEventReport for conditions; the report flag is kept on the condition
	 * itself while it waits in pendingConditions.
	 */
	private void queueOrReportCondition(ConditionChangeMsg condition, boolean enableReport, boolean drivingStatus)
	{

		if (endOfDrive)
		{
			log.info(this, "queuing condition created during end of drive period " + condition.getUuid());

			condition.setConditionsFlag(enableReport);
			pendingConditions.add(condition);
		}
		else
		{
			reportCondition(condition, enableReport, drivingStatus);
		}
	}

	/**
	 * The static helpers below let the listener classes reach private settings and handlers of the
	 * owning task.
	 */
	static PersistedValue getMgpsSetting(DrivingPolicyTask task)
	{
		return task.mgpsSetting;
	}

	static PersistedValue getOfufgSetting(DrivingPolicyTask task)
	{
		return task.ofufgSetting;
	}

	static void onDrivingStateChange(DrivingPolicyTask task)
	{
		task.handleDrivingStateChange();
	}

	static void onDeviceStateChange(DrivingPolicyTask task)
	{
		task.handleDeviceStateChange();
	}

	static void onLocationFix(DrivingPolicyTask task, GpsFix fix)
	{
		task.handleLocationFix(fix);
	}

	static void onHandsFreeChange(DrivingPolicyTask task)
	{
		task.handleHandsFreeChange();
	}

	static void onGeotagSettingChange(DrivingPolicyTask task, boolean MGPS, boolean OFUFG)
	{
		task.setGeotagTimeout(MGPS, OFUFG);
	}

	/**
	 * Records the start of the connected phase of a call. When no event exists, for example an
	 * answer with no ring or dial seen, it first creates one with unknown direction and the
	 * current driving, hands-free and passenger values.
	 */
	private StartableEvent updateCallEvent(StartableEvent event, boolean passengerCall )
	{
		StartableEvent startable = event;
		// Driver mode is read from the persisted setting rather than driveState, so it reflects
		// the latest stored value even before handleDrivingStateChange has run.
		TriStateFlag driverMode = TriStateFlag.fromInt(drivingStateSetting.getInt());		
		String eventName = (passengerCall)?"call_legacy":"call";

		try
		{
			if (startable == null)
			{
				startable = new StartableEvent(eventName, overrideActive, journeyUuid);
				startable.setDriverMode(driverMode);
				startable.setHandling(handsFreeState);
				startable.setPassengerStatus(passengerState);
				startable.setDirectionUnknown();
			}

			startable.recordStart();
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to update call event: " + ex);
		}

		// On a JsonException the partly built event is still returned, so the caller keeps
		// tracking it.
		return startable;
	}

	/**
	 * Closes a call and returns null so that the caller's field is cleared. If no event exists, it
	 * builds one with unknown direction so that the end is still recorded. On a JsonException the
	 * event is returned and stays open.
	 */
	private StartableEvent endCallEvent(StartableEvent event, boolean wasDisconnected, boolean passengerCall )
	{
		StartableEvent startable = event;
		TriStateFlag state = TriStateFlag.fromInt(drivingStateSetting.getInt());		
		String eventName = (passengerCall)?"call_legacy":"call";

		try
		{

			if (startable == null)
			{
				startable = new StartableEvent(eventName, overrideActive, journeyUuid);
				startable.setDriverMode(state);
				startable.setHandling(handsFreeState);
				startable.setPassengerStatus(passengerState);
				startable.setDirectionUnknown();
			}

			startable.recordEnd();

			// calls dropped right after they began are only reported when configured
			if (!wasDisconnected || callDropSetting.isEnabled())
			{
				sendCallEvent(startable);
			}

			// Reached only when no JsonException was thrown, so the returned null clears the
			// caller's tracked call.
			startable = null;
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to end call event: " + ex);
		}

		return startable;
	}

	/**
	 * Opens a new call event with the given direction and wearable flag. A call already open is
	 * closed and sent first, so a second ring or dial never overwrites an unsent event. The
	 * handsFreeState parameter shadows the field, and the value passed in is what the new event
	 * records.
	 */
	private StartableEvent startCallEvent(StartableEvent event, boolean passengerCall, String phoneNumber, boolean outgoing, TriStateSetting handsFreeState, boolean wearable)
	{		
		StartableEvent startable = event;
		TriStateFlag state = TriStateFlag.fromInt(drivingStateSetting.getInt());
		String eventName = (passengerCall)?"call_legacy":"call";

		if (outgoing)
		{
			try
			{
				// Outgoing and incoming branches differ only in the direction set and the log
				// text.
				if (startable != null)
				{
					log.warn(this, "outgoing call event received call already in progress");

					startable.recordEnd();
					sendCallEvent(startable);
				}

				startable = new StartableEvent(eventName, overrideActive, journeyUuid);
				startable.recordBegin();
				startable.setDriverMode(state);
				startable.setHandling(handsFreeState);
				startable.setPassengerStatus(passengerState);
				startable.setDirectionOut();
				startable.setWearableState(wearable);
			}
			catch (JsonException ex) 
			{
				log.error(this, "unable to start outgoing call event: " + ex);
			}
		}
		else
		{
			try
			{
				if (startable != null)
				{
					log.warn(this, "incoming call event received call already in progress");

					startable.recordEnd();
					sendCallEvent(startable);
				}

				startable = new StartableEvent(eventName, overrideActive, journeyUuid);
				startable.recordBegin();
				startable.setDriverMode(state);
				startable.setHandling(handsFreeState);
				startable.setPassengerStatus(passengerState);
				startable.setDirectionIn();
				startable.setWearableState(wearable);
			}
			catch (JsonException ex) 
			{
				log.error(this, "unable to start incoming call event: " + ex);
			}
		}

		return startable;
	}

	private void sendTalkEvent(TalkEvent talkEvent)
	{
		if (talkEventSetting.isEnabled())
		{
			dispatchEvent(talkEvent, true);
		}
	}

	/**
	 * A call is sent only when both settings are enabled and the event has a recorded begin.
	 * Marking it completed makes reportEvent apply its window rule to it.
	 */
	private void sendCallEvent(StartableEvent callEvent)
	{
		if (callReportSetting.isEnabled() && waitingLocationSetting.isEnabled() && callEvent.isStarted())
		{
			callEvent.markCompleted();
			dispatchEvent(callEvent, false);
		}
	}

	/**
	 * Marked completed, like calls, so that the end-of-drive window rule applies in reportEvent.
	 */
	private void sendFiddleEvent(FiddleEvent fiddleEvent)
	{
		if (fiddleReportSetting.isEnabled())
		{
			fiddleEvent.markCompleted();
			dispatchEvent(fiddleEvent, false);
		}
	}

	/**
	 * Text events are gated by talkReportSetting, while talk events use talkEventSetting.
	 */
	private void sendTextEvent(TextEvent textEvent)
	{
		if (talkReportSetting.isEnabled())
		{
			dispatchEvent(textEvent, false);
		}
	}

	/**
	 * On YES it sends the drive-start condition, adopts the new journey uuid, picks up a call or
	 * screen session already under way, and starts callTimer. On any other value it closes open
	 * sessions, resets per-drive state and, if a journey was open, flushes queued and pending
	 * items before sending the drive-end condition.
	 */
	private void handleDrivingStateChange()
	{
		TriStateFlag state = TriStateFlag.fromInt(drivingStateSetting.getInt());

		if (state.equals(TriStateFlag.YES))
		{
			// The reason event receives both the persisted journey uuid and the current in-memory
			// one.
			CausedEvent reason = new CausedEvent(overrideActive, journeyUuidSetting.get(), journeyUuid);

			reportDrivingCondition(state, reason, 0);
			// From here on, each new event of this drive carries the start event's uuid as its
			// journey.
			journeyUuid = reason.getUuid();

			// a call already in progress when driving starts gets its own call event
			if (callMonitor.getCallState() > 0)
			{
				// A non-empty local address is treated as an incoming call; otherwise a non-empty
				// number is treated as outgoing. A non-empty remote address then marks the call as
				// already connected.
				String callNumber = callMonitor.getLocalAddress();

				if (! callNumber.isEmpty())
				{
					callEvent = startCallEvent(callEvent, true, callMonitor.getDisplayName(callNumber), false, handsFreeState,
							isCallAllowed(callMonitor.getDisplayName(callNumber),false));			
				}
				else 
				{
					callNumber = callMonitor.getNumber();

					if (! callNumber.isEmpty())
					{
						callEvent = startCallEvent(callEvent, true, callMonitor.dial(callNumber), true, handsFreeState,
								isCallAllowed(callMonitor.dial(callNumber),true));				
					}
				}

				if (! callMonitor.getRemoteAddress().isEmpty())
				{
					callEvent = updateCallEvent(callEvent, true);
				}
			}

			// A screen already on when driving starts opens a fiddle session right away, since no
			// unlock event will arrive for it.
			if (LibraryLoader.getLibrary().getStorage().isScreenOn())
			{
				startFiddle();
			}

			callTimer.start();
		}
		else
		{
			CausedEvent reason = new CausedEvent(overrideActive, journeyUuid);

			// Open sessions are closed before the per-drive fields are reset, so their final
			// records still carry this drive's values.
			if (fiddleEvent != null)
			{
				endFiddle();
			}

			if (callEvent != null)
			{
				callEvent = endCallEvent(callEvent, false, true);
			}

			// Passenger, override, end-of-drive and abuse state last for one drive and are reset
			// here.
			passengerState = TriStateValue.NO;
			overrideActive = false;
			endOfDrive = false;
			abuseState = InterruptCause.UNKNOWN;

			// Nothing is flushed or reported for a drive end unless a journey was opened in this
			// task.
			if (!SessionUtils.isNullOrEmpty(journeyUuid))
			{
				// Queued geotag items from the end-of-drive period are turned stationary, and
				// unflagged ones marked dropped, before the pending lists are flushed with
				// drivingStatus true.
				resetQueuedDriveStates();
				sendPendingMessages(true);
				reportDrivingCondition(state, reason, lastDriveEventTime);
				journeyUuid = "";
			}
		}

		// Updated last, so conditions built while the drive was ending still carried the previous
		// driveState in their snapshot.
		driveState = state;
	}

	/**
	 * Sends and clears the open fiddle session. If none is open, it builds one so that an end
	 * without a start still yields a record, sent only if fiddleReportSetting is on.
	 */
	private void endFiddle()
	{
		TriStateFlag state = TriStateFlag.fromInt(drivingStateSetting.getInt());		

		try 
		{
			if (fiddleEvent == null)
			{
				log.warn(this, "fiddle ended event received no fiddle in progress");

				fiddleEvent = new FiddleEvent(overrideActive, journeyUuid);
				fiddleEvent.setDriverMode(state);
				fiddleEvent.setHandling(handsFreeState);
				fiddleEvent.setPassengerStatus(passengerState);
			}

			fiddleEvent.recordDuration();
			sendFiddleEvent(fiddleEvent);

			fiddleEvent = null;
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to end fiddle event: " + ex);
		}
	}

	/**
	 * Opens a new fiddle session; any session already open is given its duration and sent first.
	 */
	private void startFiddle()
	{
		TriStateFlag state = TriStateFlag.fromInt(drivingStateSetting.getInt());

		try 
		{
			if (fiddleEvent != null)
			{
				log.warn(this, "fiddle started event received fiddle already in progress");

				fiddleEvent.recordDuration();
				sendFiddleEvent(fiddleEvent);
			}

			fiddleEvent = new FiddleEvent(overrideActive, journeyUuid);
			fiddleEvent.setDriverMode(state);
			fiddleEvent.setHandling(handsFreeState);
			fiddleEvent.setPassengerStatus(passengerState);
		}
		catch (JsonException ex)
		{
			log.error(this, "unable to start fiddle event: " + ex);
		}
	}

	/**
	 * Maps a command name, compared without case, to state changes and two flags: enableReport
	 * decides whether anything is sent, and enableDriving becomes the dispatch flag. Regulate and
	 * deregulate report only when regulateReportSetting is on. Tamper reports with the flag false,
	 * and every other name reports with both flags true.
	 */
	private void applyPolicyCommand(DisplayName command, CausedEvent event, ConditionChangeMsg condition) 
			throws JsonException
	{
		boolean enableReport = false;
		boolean enableDriving = false;

		if (command.getDisplayName().equalsIgnoreCase("regulate"))
		{
			regulateState = TriStateFlag2.YES;
			enableReport = regulateReportSetting.isEnabled();
			event.reportRegulation(regulateState);
			condition.reportRegulate(regulateState);
			enableDriving = true;
		}
		else if (command.getDisplayName().equalsIgnoreCase("deregulate"))
		{
			regulateState = TriStateFlag2.NO;
			enableReport = regulateReportSetting.isEnabled();
			event.reportRegulation(regulateState);
			condition.reportRegulate(regulateState);
			enableDriving = true;			
		}
		else if (command.getDisplayName().equalsIgnoreCase("passenger"))
		{
			passengerState = TriStateValue.YES;
			event.reportPassenger(passengerState);
			condition.reportPassenger(passengerState);
			enableReport = true;
			enableDriving = true;


			// The notification list is parsed from the stored text as a JsonArray; a parse failure
			// throws JsonException out to the caller.
			if (passengerEmailSetting != null && !passengerEmailSetting.getString().isEmpty())
			{
				JsonArray notify = new JsonArray(passengerEmailSetting.get());

				event.reportNotification(notify);
				condition.reportNotify(notify);
			}
		}
		else if (command.getDisplayName().equalsIgnoreCase("eodabused"))
		{
			abuseState = InterruptCause.EOD_ABUSED;
			event.reportTamper(abuseState);
			condition.reportTamper(abuseState);
			enableReport = true;			
			enableDriving = true;
		}
		else if (command.getDisplayName().equalsIgnoreCase("tamper"))
		{
			abuseState = InterruptCause.INTERRUPT;
			event.reportTamper(abuseState);
			condition.reportTamper(abuseState);
			// Tamper leaves enableDriving false, so its pair can later be discarded as stationary
			// or dropped by resetQueuedDriveStates.
			enableReport = true;			
		}
		else if (command.getDisplayName().equalsIgnoreCase("security"))
		{
			this.abuseState = InterruptCause.SECURITY;
			event.reportTamper(abuseState);
			condition.reportTamper(abuseState);
			event.reportSecurity();
			enableReport = true;			
			enableDriving = true;
		}
		else if (command.getDisplayName().equalsIgnoreCase("Emergency"))
		{
			// The saved server time starts the emergency window that handlePolicyMessage checks
			// before it handles each command.
			this.emergencyCallTimeSetting.set(SessionUtils.getServerTimeMillis());
			this.emergencyCallTimeSetting.save();

			emergencyState = TriStateOption.YES;
			event.reportEmergency(emergencyState);
			condition.reportEmergency(emergencyState);
			enableReport = true;			
			enableDriving = true;
		}
		else
		{
			enableReport = true;
			enableDriving = true;
		}

		// The snapshot is taken after the branch above, so it already holds the state this command
		// just changed.
		condition.setCondition(driveState, regulateState, emergencyState,
				passengerState, handsFreeState, abuseState, backgroundState, locationState, policyState);

		event.setDriverMode(driveState);
		event.setHandling(handsFreeState);
		event.setPassengerStatus(passengerState);

		if (enableReport)
		{
			dispatchEventAndCondition(event, condition, enableDriving);
		}
	}

	/**
	 * When motion is MOVING it ends any end-of-drive period, marks queued items as not driving,
	 * and flushes the pending lists without the stationary rewrite. When motion stops while
	 * driving is YES, it opens the period. Stopping while not driving changes nothing.
	 */
	private void handleDeviceStateChange()
	{	

		MotionState motion = MotionState.fromCode(fluxContextSetting.getInt());
		TriStateFlag driving = TriStateFlag.fromInt(drivingStateSetting.getInt());


		if (motion.equals(MotionState.MOVING))
		{
			driveEndTimestamp = 0;
			endOfDrive = false;
			// Run before the flush so that items still waiting for a fix are not rewritten as
			// stationary when their fix arrives.
			resetPendingConditions();
			sendPendingMessages(false);
		}
		else if (driving.equals(TriStateFlag.YES))
		{
			// stopped while still driving: start of the end of drive period
			endOfDrive = true;
			driveEndTimestamp = Clock.getMonotonicTime(); 
		}
	}

	/**
	 * With geotagging on, the event joins the geotag queue. A queue whose fix schedule has passed
	 * its estimated end is first flushed untagged, and a new fix is requested when the queue is
	 * empty. With geotagging off, leftovers are flushed untagged and the event goes straight to
	 * the end-of-drive queuing.
	 */
	private void dispatchEvent(BaseEvent event, boolean eventFlag)
	{
		if (geotaggingSetting.isEnabled())
		{
			long now = Clock.getMonotonicTime();

			if (geotagFix != null)
			{
				long timeout = geotagFix.getEstimatedEndTime();
				if ( timeout < now )
				{
					log.error(this, "found queued events pending geotagging with GPS location expired " + 
							(now - timeout) +"ms ago");
					// Flushing empties the queue, so the size check below starts a new fix request
					// for this event.
					applyGeotag(0, 0, 0);
				}
			}

			if (queuedGeotagItems.size() == 0)
			{
				geotagRetryCount = 0;
				startGeotagging();
			}

			event.setPending(eventFlag);
			log.info(this, "queuing event for geotagging " + event.getUuid());
			// The item records endOfDrive at queue time as its driving flag;
			// resetPendingConditions or resetQueuedDriveStates may change that flag before the fix
			// arrives.
			queuedGeotagItems.add(new QueuedItem(event, endOfDrive));
		}
		else
		{
			applyGeotag(0, 0, 0);
			queueEventReport(event, eventFlag, endOfDrive);
		}
	}

	/**
	 * The event is dispatched before the condition with the same flag, so both land in the same
	 * geotag batch when geotagging is on.
	 */
	private void dispatchEventAndCondition(BaseEvent event, ConditionChangeMsg condition, boolean flag)
	{
		dispatchEvent(event, flag);
		dispatchCondition(condition, flag);
	}

	/**
	 * Mirrors dispatchEvent, storing the flag on the condition instead of the event's pending
	 * marker.
	 */
	private void dispatchCondition(ConditionChangeMsg condition, boolean flag)
	{
		if (geotaggingSetting.isEnabled())
		{
			long now = Clock.getMonotonicTime();

			if (geotagFix != null)
			{
				long timeout = geotagFix.getEstimatedEndTime();
				if ( timeout < now )
				{
					log.error(this, "found queued events pending geotagging with GPS location expired " + 
							(now - timeout) +"ms ago");
					applyGeotag(0, 0, 0);
				}
			}

			if (queuedGeotagItems.size() == 0)
			{
				geotagRetryCount = 0;
				startGeotagging();
			}

			condition.setConditionsFlag(flag);
			log.info(this, "queuing condition message for geotagging = " + condition.getUuid());
			queuedGeotagItems.add(new QueuedItem(condition, endOfDrive));
		}
		else
		{
			applyGeotag(0, 0, 0);
			queueOrReportCondition(condition, flag, endOfDrive);
		}
	}

	/**
	 * Scales degrees by 1000000 and speed by 10, truncating both: 49.2827 becomes 49282700 and
	 * 12.3 becomes 123. A fix at 0,0 triggers a new request while fewer than two retries have been
	 * made, so the third zero fix in a row is applied as is.
	 */
	private void handleLocationFix(GpsFix fix)
	{
		int latitude = (int) (fix.getPosition().getLatitude() * 1000000.0);
		int longitude = (int) (fix.getPosition().getLongitude() * 1000000.0);
		int speedKnots = (int) (fix.getSpeed() * 10.0F);


		// a fix without a position is retried up to two times
		if ((latitude == 0 && longitude == 0) && geotagRetryCount < 2)
		{
			geotagRetryCount++;
			startGeotagging();
		}
		else
		{
			applyGeotag(latitude, longitude, speedKnots);
			// The wake lock and schedule are cleared only once the queue has been tagged, so the
			// retry path keeps holding the lock.
			if (geotagRequest != null) geotagRequest.release();
			geotagRequest = null;
			geotagFix = null;
		}
	}

	/**
	 * Only switching hands-free off reaches open events, downgrading a YES handling to NO;
	 * switching it on changes only handsFreeState for events created later.
	 */
	private void handleHandsFreeChange()
	{
		handsFreeState = (handsFreeOnSetting.isEnabled())?TriStateSetting.YES:TriStateSetting.NO;


		if (handsFreeState.equals(TriStateSetting.NO))
		{
			if (fiddleEvent != null && fiddleEvent.getHandling().equals(TriStateSetting.YES))
			{
				try 
				{
					fiddleEvent.setHandling(TriStateSetting.NO);
				} 
				catch (JsonException ex) 
				{
					log.error(this, "unable to update fiddle event hands free state: " + ex);
				}
			}

			if (callEvent != null && callEvent.getHandling().equals(TriStateSetting.YES))
			{
				try 
				{
					callEvent.setHandling(TriStateSetting.NO);
				} 
				catch (JsonException ex) 
				{
					log.error(this, "unable to update call event hands free state: " + ex);
				}
			}
		}
	}

	/**
	 * Each call adds a new fix schedule whose samples reach handleLocationFix, while the wake lock
	 * is opened only when none is already held.
	 */
	private void startGeotagging()
	{
		geotagFix = new Schedule(0L, 1, 60000, false,
				"geoTagEventLocation", TaskIds.REPORTING, geotagLocationListener);
		AcornManager.getInstance().addSchedule(geotagFix, true);

		if (geotagRequest == null)
		{
			geotagRequest = LibraryLoader.getLibrary().openStore("event_geotagging", true);
		}
	}

	/**
	 * Outgoing numbers are checked against the PDA caller list and incoming numbers against the
	 * call filter list.
	 */
	private boolean isCallAllowed(String callNumber, boolean outgoing)
	{
		if (outgoing)
		{
			return isPdaCallerAllowed(callNumber); 
		} 
		else
		{
			return isCallerFiltered(callNumber);
		}		
	}

	/**
	 * Uses the non-short-circuit operator, so all four storage queries run before the result is
	 * known.
	 */
	private boolean isAnyTelephonyActive()
	{
		if( LibraryLoader.getLibrary().getStorage().isSealed() |
			LibraryLoader.getLibrary().getStorage().isPinned() |
			LibraryLoader.getLibrary().getStorage().isHidden() |
			LibraryLoader.getLibrary().getStorage().isSystem() )
		{
			return true;
		}	
		
		return false;
	}
	
	/**
	 * True while in emergency; otherwise an empty number is false. A leading "+" is stripped and
	 * the rest is looked up with a plain substring search in the stored filter text, so
	 * "+15551234" is searched as "15551234".
	 */
	private boolean isCallerFiltered(String callNumber)
	{

		if (emergencyState.equals(TriStateOption.YES))
		{
			return true;
		}


		if (callNumber.isEmpty())
		{
			return false;
		}


		String filterNumber = callNumber;
		if (filterNumber.startsWith("+")) filterNumber = callNumber.substring(1);

		if (acornCallFilterSetting.getString().contains(filterNumber))
		{
			return true;
		}

		return false;
	}

	/**
	 * Same rule as isCallerFiltered, applied to the stored PDA caller text.
	 */
	private boolean isPdaCallerAllowed(String callNumber)
	{

		if (emergencyState.equals(TriStateOption.YES))
		{
			return true;
		}


		if (callNumber.isEmpty())
		{
			return false;
		}


		String numberOnly = callNumber;
		if (numberOnly.startsWith("+")) numberOnly = callNumber.substring(1);

		if (pdaCallerSetting.getString().contains(numberOnly))
		{
			return true;
		}

		return false;
	}

	/**
	 * Clears the driving flag of every queued item, events as well as conditions, so that
	 * reportEvent and reportCondition skip their stationary rewrite for them.
	 */
	private void resetPendingConditions()
	{

		for (Iterator it = queuedGeotagItems.iterator(); it.hasNext();)
		{
			QueuedItem item = (QueuedItem) it.next();

			item.drivingAtCreation = false;
		}
	}

	/**
	 * For items queued while driving, sets the drive state to NO and marks unflagged items as
	 * dropped. applyGeotag then still tags dropped items but does not send them.
	 */
	private void resetQueuedDriveStates()
	{

		for (Iterator it = queuedGeotagItems.iterator(); it.hasNext();)
		{
			QueuedItem item = (QueuedItem) it.next();

			if (item.drivingAtCreation)
			{
				if (item.condition != null)
				{
					try 
					{
						item.condition.setDrivingState(TriStateFlag.NO);
					} 
					catch (JsonException ex) 
					{
						log.error(this, "unable to reset drive state in condition message", ex);
					}

					if (!item.condition.isConditionsFlag())
					{
						item.conditionDropped = true;
					}
				}

				if (item.event != null)
				{
					try 
					{
						item.event.setDriverMode(TriStateFlag.NO);
					} 
					catch (JsonException ex) 
					{
						log.error(this, "unable to reset drive state in event report", ex);
					}

					if (!item.event.isPending())
					{
						item.eventDropped = true;
					}
				}
			}
		}
	}

	/**
	 * Both MGPS and OFUFG on gives 5000 ms, MGPS alone gives 60000 ms, and any other combination
	 * gives 0, which limits the rewrite in reportEvent to events created after the drive ended.
	 */
	private void setGeotagTimeout(boolean mgpsEnabled, boolean ofufgEnabled)
	{
		if (mgpsEnabled && ofufgEnabled)
		{
			geotagTimeoutMs = 5000;
		}
		else if (mgpsEnabled)
		{
			geotagTimeoutMs = 60000;
		}
		else
		{
			geotagTimeoutMs = 0;
		}
	}

	/**
	 * Builds a DriveEvent from a Measurement according to its type. Location readings bypass
	 * geotagging because they carry their own position, while device and hard-motion types are
	 * dispatched with the flag false. These types are gated by driveEventSetting, but rollover and
	 * SOS are always sent together with a condition.
	 */
	private void handleDriveEvent(Measurement event)
	{
		DriveEvent driveEvent = new DriveEvent(overrideActive, journeyUuid);

		try
		{
			driveEvent.setDriverMode(driveState);
			driveEvent.setHandling(handsFreeState);
			driveEvent.setPassengerStatus(passengerState);

			if (event.getType().equals(EventType.DRIVE_LOCATION))
			{
				// The duration field serves as both lastDriveEventTime and distance; the drive-end
				// condition later reports that stored value.
				lastDriveEventTime = event.getDuration();
				driveEvent.setLocation(event.getFirst(), event.getSecond(), event.getThird());
				driveEvent.setDistance(event.getDuration());
				if (driveEventSetting.isEnabled())
				{
					// Uses the end-of-drive queuing directly with the flag true, so this event is
					// never held for a fix.
					queueEventReport(driveEvent, true, endOfDrive);
				}
			}
			else if (event.getType().equals(EventType.ASSOCIATE_DEVICE))
			{
				driveEvent.recordDeviceConnected(event.getLabel());
				if (driveEventSetting.isEnabled())
				{
					dispatchEvent(driveEvent, false);
				}
			}
			else if (event.getType().equals(EventType.DISASSOCIATE_DEVICE))
			{
				driveEvent.recordDeviceDisconnected(event.getLabel());
				if (driveEventSetting.isEnabled())
				{
					dispatchEvent(driveEvent, false);
				}
			}
			else if (event.getType().equals(EventType.HARD_ACCELERATING))
			{
				driveEvent.recordAccelerating();
				driveEvent.setCalibration(event.isActive(), event.isFlagged());
				if (driveEventSetting.isEnabled())
				{
					dispatchEvent(driveEvent, false);
				}
			}
			else if (event.getType().equals(EventType.HARD_CORNERING))
			{
				driveEvent.recordTurn();
				driveEvent.setCalibration(event.isActive(), event.isFlagged());
				if (driveEventSetting.isEnabled())
				{
					dispatchEvent(driveEvent, false);
				}
			}
			else if (event.getType().equals(EventType.HARD_LEFT_CORNERING))
			{
				driveEvent.recordTurnLeft();
				driveEvent.setCalibration(event.isActive(), event.isFlagged());
				if (driveEventSetting.isEnabled())
				{
					dispatchEvent(driveEvent, false);
				}
			}
			else if (event.getType().equals(EventType.HARD_RIGHT_CORNERING))
			{
				driveEvent.recordTurnRight();
				driveEvent.setCalibration(event.isActive(), event.isFlagged());
				if (driveEventSetting.isEnabled())
				{
					dispatchEvent(driveEvent, false);
				}
			}
			else if (event.getType().equals(EventType.HARD_BRAKING))
			{
				driveEvent.recordBraking();
				driveEvent.setCalibration(event.isActive(), event.isFlagged());
				if (driveEventSetting.isEnabled())
				{
					dispatchEvent(driveEvent, false);
				}
			}
			else if (event.getType().equals(EventType.EXCESSIVE_FORCE))
			{
				driveEvent.recordUndetermined();
				driveEvent.setCalibration(event.isActive(), event.isFlagged());
				if (driveEventSetting.isEnabled())
				{
					dispatchEvent(driveEvent, false);
				}
			}
			else if (event.getType().equals(EventType.ROLL_OVER))
			{
				driveEvent.recordRollover();

				ConditionChangeMsg condition = new ConditionChangeMsg(journeyUuid);		
				condition.setUuidAndTimes(
						driveEvent.getUuid(),
						driveEvent.getUtcTimestamp(),
						driveEvent.getLocalTimestamp());
				condition.setCondition(driveState, regulateState, emergencyState, 
						passengerState, handsFreeState, abuseState, backgroundState, 
						locationState, policyState);
				condition.reportDrivingVersion(driveState, "rollover");	
				dispatchEventAndCondition(driveEvent, condition, true);

			}
			else if (event.getType().equals(EventType.SOS_ALERT))
			{
				// The SOS pair is built with default constructors, so unlike the rollover pair it
				// is not given the override flag, journey or driver mode.
				DriveEvent sosEvent = new DriveEvent ();
				
				sosEvent.recordSos ();

				ConditionChangeMsg condition = new ConditionChangeMsg ();
				
				condition.setUuidAndTimes (
						sosEvent.getUuid (),
						sosEvent.getUtcTimestamp (),
						sosEvent.getLocalTimestamp ());
				condition.setCondition (
						driveState,
						regulateState,
						emergencyState,
						passengerState,
						handsFreeState,
						abuseState,
						backgroundState,
						locationState,
						policyState);
				condition.reportDrivingVersion (driveState, "sos");
				dispatchEventAndCondition (sosEvent, condition, true);				
			}
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to format drive event: " + ex);
		}
	}

	/**
	 * Builds the reason and condition with default constructors, so unlike handlePolicyCommand
	 * neither receives the override flag or the journey uuid.
	 */
	private void sendEmergencyCondition(DisplayName command) throws JsonException
	{
		CausedEvent reason = new CausedEvent();
		ConditionChangeMsg condition = new ConditionChangeMsg();

		condition.setUuidAndTimes(reason.getUuid(), reason.getUtcTimestamp(), reason.getLocalTimestamp());
		applyPolicyCommand(command, reason, condition);
	}

	/**
	 * Only TEXT_IN and TEXT_OUT produce events; any other type is ignored.
	 */
	private void handleTextMessage(TypedEvent message)
	{
		TriStateFlag driverMode = TriStateFlag.fromInt(drivingStateSetting.getInt());
		EventType eventType = message.getType();

		if (eventType.equals(EventType.TEXT_IN)) 
		{
			TextEvent textEvent = new TextEvent(overrideActive, journeyUuid);
			try {
				textEvent.setDriverMode(driverMode);
				textEvent.setHandling(handsFreeState);
				textEvent.setPassengerStatus(passengerState);
				textEvent.setDirection("in");
				sendTextEvent(textEvent);
			}
			catch (JsonException tex) {
				log.error(this, "unable to send incoming text event: " + tex);
			}
		}
		else if (eventType.equals(EventType.TEXT_OUT)) 
		{
			TextEvent textEvent = new TextEvent(overrideActive, journeyUuid);
			try 
			{
				textEvent.setDriverMode(driverMode);
				textEvent.setHandling(handsFreeState);
				textEvent.setPassengerStatus(passengerState);
				textEvent.setDirection("out");
				sendTextEvent(textEvent);
			}
			catch (JsonException tex) 
			{
				log.error(this, "unable to send outgoing text event: " + tex);
			}
		}
	}

	/**
	 * Gives both the reason and the condition the current journey uuid before applying the
	 * command.
	 */
	private void handlePolicyCommand(DisplayName command) throws JsonException 
	{
		CausedEvent reason = new CausedEvent(overrideActive, journeyUuid);
		ConditionChangeMsg condition = new ConditionChangeMsg(journeyUuid);

		condition.setUuidAndTimes(reason.getUuid(), reason.getUtcTimestamp(), reason.getLocalTimestamp());
		applyPolicyCommand(command, reason, condition);
	}

	/**
	 * Reports a tamper event, using its major and minor values when the identifier has explicit
	 * ones. abuseState is set to OBD before the snapshot, so the condition carries the new state.
	 */
	private void handleDrivePolicyEvent(Identifier identifier) 
	{
		try 
		{
			BaseEvent event = null;

			if (identifier.hasExplicitValue())
			{
				event = new TamperEvent(identifier.getName(), identifier.getMajor(), identifier.getMinor());
			} 
			else
			{
				event = new TamperEvent(identifier.getName());
			}

			ConditionChangeMsg condition = new ConditionChangeMsg();
			abuseState = InterruptCause.OBD;
			condition.setUuidAndTimes(event.getUuid(), event.getUtcTimestamp(), event.getLocalTimestamp());
			condition.reportTamper(abuseState);
			condition.setCondition(driveState, regulateState, emergencyState,
					passengerState, handsFreeState, abuseState, backgroundState, locationState, policyState);

			dispatchEventAndCondition(event, condition, true);
		}
		catch (JsonException ex) 
		{
			log.error(this, "unable to send condition policy message: " + ex);
		} 
	}

	/**
	 * Override only sets state and sends nothing. Any other message first expires the emergency
	 * state: with lastCallTime T and delay 600, server time after T plus 600000 ms sets it to NO.
	 * Names outside the two lists are ignored.
	 */
	private void handlePolicyMessage(DisplayName command) 
	{
		if (command.getDisplayName().equalsIgnoreCase("Override"))
		{
			overrideActive = true;
			abuseState = InterruptCause.CLEARED;
			return;
		}

		long lastCallTime = emergencyCallTimeSetting.getLong();
		int callTimeoutMs = emergencyCallDelaySetting.getInt() * 1000;

		// the emergency state lapses once the configured period has passed
		if (emergencyState.equals(TriStateOption.YES) && 
				(SessionUtils.getServerTimeMillis() > (lastCallTime + callTimeoutMs)))
		{
			emergencyState = TriStateOption.NO;
		}

		try 
		{

			if (command.getDisplayName().equalsIgnoreCase("regulate") || 
					command.getDisplayName().equalsIgnoreCase("deregulate") ||
					command.getDisplayName().equalsIgnoreCase("passenger") || 
					command.getDisplayName().equalsIgnoreCase("tamper") || 
					command.getDisplayName().equalsIgnoreCase("eodabused")) 	
			{ 
				handlePolicyCommand(command);
			}
			else if (command.getDisplayName().equalsIgnoreCase("security") ||
					command.getDisplayName().equalsIgnoreCase("Emergency")) {
				sendEmergencyCondition(command);
			}
		}
		catch (JsonException ex) 
		{
			log.error(this, "unable to send condition policy message: " + ex);
		}
	}

	private void handleLocationPermission(String name, PermissionState state)
	{
		ServiceEvent service = new ServiceEvent();
		ConditionChangeMsg condition = new ConditionChangeMsg();

		try
		{
			service.setDriverMode(driveState);

			condition.setUuidAndTimes(service.getUuid(), service.getUtcTimestamp(), service.getLocalTimestamp());

			if (name.equals("background"))
			{
				backgroundState = state;
			}
			else if (name.equals("location"))
			{
				locationState = state;
			}

			condition.setCondition(driveState, regulateState, emergencyState,
					passengerState, handsFreeState, abuseState, backgroundState, locationState, policyState);
			service.reportService(state, name);
			condition.reportService(state, name);

			dispatchEventAndCondition(service, condition, true);
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to send condition and report message: " + ex);
		}
	}


	/**
	 * A single entry is treated as a change to one named permission; an empty or multi-entry map
	 * is sent as a full permissions report.
	 */
	private void handlePermissionsMessage(Attributes attributes)
	{
		HashMap map = attributes.getAttributes();

		if (map.size() != 1)
		{	
			reportPermissions(map);
		}
		else
		{
			Map.Entry mapEntry = (Map.Entry) map.entrySet().iterator().next();
			handleLocationPermission((String) mapEntry.getKey(), (PermissionState) mapEntry.getValue());
		}
	}

	/**
	 * Sends when the 24-hour timer is due, when the previous report raised an alarm, or when this
	 * map holds a state value of 2 or 3. For example, after an alarm report a clean map is still
	 * sent once, and since the alarm is saved as false, the next report waits for the timer.
	 */
	private void reportPermissions(HashMap map)
	{		
		boolean sendReport = false;

		if (permissionsReportTimer.isDue())
		{
			sendReport = true;
			// Advancing only when due keeps the daily schedule running whether or not this report
			// is sent.
			permissionsReportTimer.advance();
		}

		sendReport |= permissionsAlarmSetting.isEnabled();

		ServiceEvent service = new ServiceEvent();
		ConditionChangeMsg condition = new ConditionChangeMsg();
		boolean alarm = false;

		try
		{
			service.setDriverMode(driveState);

			condition.setUuidAndTimes(service.getUuid(), service.getUtcTimestamp(), service.getLocalTimestamp());

			service.reportServiceSummary("permissions");
			condition.reportServiceCause("permissions");

			condition.setCondition(driveState, regulateState, emergencyState,
					passengerState, handsFreeState, abuseState, backgroundState, locationState, policyState);

			for (Iterator it = map.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry mapEntry = (Map.Entry) it.next();
				String name = (String) mapEntry.getKey();
				PermissionState state = (PermissionState) mapEntry.getValue();

				service.addServicePermission(name, state);
				condition.addServiceCondition(name, state);
				int denied = state.getValue(); 
				if (denied == 2 || denied == 3)
				{
					alarm = true;
				}
			}

			// Saved before dispatch, so the stored alarm reflects this map even if sending fails.
			permissionsAlarmSetting.set(alarm).save();

			if (sendReport | alarm)
			{
				dispatchEventAndCondition(service, condition, true);
			}
		} 
		catch (JsonException ex) 
		{
			log.error(this, "unable to send condition and report message: " + ex);
		}
	}

	/**
	 * Routes each message type to its handler; any type not listed is only logged.
	 */
	@Override
	protected void handleUnknownMessage(TaskId source, Message2 message)
	{
		if (message instanceof Reading)
		{
			handleTalkEvent((Reading) message);
		}
		else if (message instanceof Measurement)
		{
			handleDriveEvent((Measurement) message);
		}
		else if (message instanceof TypedEvent)
		{
			handleTextMessage((TypedEvent) message);
		}
		else if (message instanceof Segment)
		{
			handleSoftwareOutageReset((Segment) message);
		}
		else if (message instanceof DisplayName)
		{
			handlePolicyMessage((DisplayName) message);
		}
		else if (message instanceof Attributes)
		{
			handlePermissionsMessage((Attributes) message);
		}
		else if (message instanceof Descriptor)
		{
			handleConditionPolicy((Descriptor) message);
		}
		else if (message instanceof Identifier)
		{
			handleDrivePolicyEvent((Identifier) message);
		}
		else if (message instanceof ReportRspMsg)
		{
			// responses need no handling
		}
		else if (message instanceof ConditionChangeRspMsg)
		{
			// responses need no handling
		}
		else
		{
			log.warn(this, "Unrecognized message: source task = " + source.getName() + " message type = " + message.getClass().getName());
		}
	}

	/**
	 * The call topic drives handsFreeCallEvent: dialling and ringing open an event, answer records
	 * the connected start, and hangup closes it with the event's handled flag deciding drop
	 * handling. The hands-free topic copies the mute flag into the open event's handling.
	 */
	@Override
	protected void handleTopic(String topic, TopicMessage message)
	{
		try
		{
			switch(topic)
			{
			case "com.cogosense.policy.policy.call":
				if (message instanceof CallEvent)
				{
					CallEvent event = (CallEvent) message;
					String callNumber = event.getNumber();

					switch(event.getType())
					{				
					case DIALLING:
						// The event's emergency flag becomes the handling value and its incoming
						// flag the wearable value.
						handsFreeCallEvent = startCallEvent(handsFreeCallEvent, false, event.getNumber(), true, event.isEmergency() ? TriStateSetting.YES : TriStateSetting.NO, event.isIncoming());
						break;

					case RINGING:
						handsFreeCallEvent = startCallEvent(handsFreeCallEvent, false, callNumber, false, 
								event.isEmergency()?TriStateSetting.YES:TriStateSetting.NO,
										event.isIncoming());
						break;

					case ANSWER:
						handsFreeCallEvent = updateCallEvent(handsFreeCallEvent, false);
						break;

					case HANGUP:
						handsFreeCallEvent = endCallEvent(handsFreeCallEvent, event.isHandled(), false);					
						break;
					}
				}	
				break;

			case "com.cogosense.policy.policy.handsfree":
				if (message instanceof MuteEvent)
				{
					MuteEvent event = (MuteEvent) message;

					if (handsFreeCallEvent != null)
					{			
						TriStateSetting hf = event.isMuted()?TriStateSetting.YES:TriStateSetting.NO;

						handsFreeCallEvent.setHandling(hf);
					}
				}	
				break;
			}
		}
		catch (JsonException ex)
		{
			log.error(this, "unable to handle topic message: " + topic, ex);
		}
	}

	/**
	 * Lock and flip events matter only while the persisted drive state is YES: lock or close ends
	 * the fiddle session, unlock or open starts one.
	 */
	@Override
	public void onEvent(SystemEvent event)
	{
		TriStateFlag driving = TriStateFlag.fromInt(drivingStateSetting.getInt());

		if (driving == TriStateFlag.YES)
		{
			if ((event.getEventName().equals("com.drarotec.event.device.locked") )||
			    (event.getEventName().equals("com.drarotec.event.flip.closed")) )
			{
				endFiddle();
			}
			else if ((event.getEventName().equals("com.drarotec.event.device.unlocked")) ||
			         (event.getEventName().equals("com.drarotec.event.flip.open")))
			{
				startFiddle();
			}
		}
	}


	/**
	 * After the base class opens, it reads the drive state and, if driving, opens a journey and
	 * picks up an ongoing call or lit screen. It then attaches the listeners, registers for lock
	 * and flip events and subscribes to both topics.
	 */
	@Override
	public boolean isOpen()
	{
		if (!super.isOpen()) return false;

		driveState = TriStateFlag.fromInt(drivingStateSetting.getInt());

		if (driveState.equals(TriStateFlag.YES))
		{
			// This reason gets only the current journey uuid, while the one in
			// handleDrivingStateChange also gets the persisted one.
			CausedEvent reason = new CausedEvent(overrideActive, journeyUuid);

			reportDrivingCondition(driveState, reason, 0);
			journeyUuid = reason.getUuid();

			if (callMonitor.getCallState() > 0)
			{
				String callNumber = callMonitor.getLocalAddress();

				if (! callNumber.isEmpty())
				{
					callEvent = startCallEvent(callEvent, true, callMonitor.getDisplayName(callNumber), false, handsFreeState,
							isCallAllowed(callMonitor.getDisplayName(callNumber),false));			
				}
				else {
					callNumber = callMonitor.getNumber();

					if (! callNumber.isEmpty())
					{
						callEvent = startCallEvent(callEvent, true, callMonitor.dial(callNumber), true, handsFreeState,
								isCallAllowed(callMonitor.dial(callNumber),true));				
					}
				}

				if (! callMonitor.getRemoteAddress().isEmpty())
				{
					callEvent = updateCallEvent(callEvent, true);
				}
			}

			if (LibraryLoader.getLibrary().getStorage().isScreenOn())
			{
				startFiddle();
			}
		}

		// Set after the journey and call checks above, so any call or fiddle event opened there
		// took the earlier handsFreeState value.
		handsFreeState = isAnyTelephonyActive()?TriStateSetting.YES:TriStateSetting.NO;

		fluxContextSetting.attach(getTaskId(), fluxContextListener);

		drivingStateSetting.attach(getTaskId(), drivingStateListener);

		handsFreeOnSetting.attach(getTaskId(), handsFreeListener);

		mgpsSetting.attach(getTaskId(), gpsSettingListener);

		ofufgSetting.attach(getTaskId(), fiddleSettingListener);

		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.device.locked", getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.device.unlocked", getTaskId(), this);

		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.flip.open", getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.flip.closed", getTaskId(), this);

		subscribe("com.cogosense.policy.policy.call");
		subscribe("com.cogosense.policy.policy.handsfree");

		// Called last, once all listeners and subscriptions are in place.
		callMonitor.answer();

		return true;
	}

	/**
	 * The lock field is cleared before release, so the geotag path cannot release it twice. Open
	 * fiddle and call events are dispatched here without the report-setting checks. State is reset
	 * only if super.close agrees.
	 */
	@Override
	public boolean close(boolean forceClose)
	{
		// A task that is not running is left untouched and reports failure.
		if (!isRunning()) return false;


		if (geotagRequest != null)
		{
			WakeLock request = geotagRequest;
			geotagRequest = null;
			request.release();
		}

		// Open sessions are sent here through dispatchEvent, so they still join the geotag batch
		// when geotagging is on.
		if (fiddleEvent != null)
		{
			try 
			{
				fiddleEvent.recordDuration();
			} 
			catch (JsonException ex) 
			{
				log.error(this, "unable to close fiddle event: " + ex);
			}
			dispatchEvent(fiddleEvent, false);
			fiddleEvent = null;
		}

		if (callEvent != null)
		{
			try 
			{
				callEvent.recordEnd();
			} 
			catch (JsonException ex) 
			{
				log.error(this, "unable to close call event: " + ex);
			}
			dispatchEvent(callEvent, false);
			callEvent = null;
		}

		CausedEvent reason = new CausedEvent(overrideActive, journeyUuid);

		TriStateFlag driving = TriStateFlag.fromInt(drivingStateSetting.getInt());
		// The drive-end condition is sent only if the persisted state still says driving, using
		// the last drive distance.
		if (driving.equals(TriStateFlag.YES))
		{
			reportDrivingCondition(TriStateFlag.NO, reason, lastDriveEventTime);
			journeyUuid = "";
		}


		// give queued items up to five seconds to be geotagged, then send them untagged
		CountdownTimer timer = new CountdownTimer(5000L);
		// Waits for at most 5000 ms in total for the queue to empty, calling
		// SessionUtils.isReady(250L) between checks.
		while (!queuedGeotagItems.isEmpty() && !timer.isExpired())
		{
			SessionUtils.isReady(250L);
		}

		if (!queuedGeotagItems.isEmpty())
		{
			applyGeotag(0, 0, 0);
		}

		// Everything above has already been sent even when the base close refuses, and then the
		// listeners and subscriptions stay in place.
		if (!super.close(forceClose)) return false;

		fluxContextSetting.detach();
		drivingStateSetting.detach();
		handsFreeOnSetting.detach();
		mgpsSetting.detach();
		ofufgSetting.detach();

		// Per-session state is reset only after a successful close, so a later isOpen starts from
		// UNKNOWN.
		abuseState = InterruptCause.UNKNOWN;
		driveState = TriStateFlag.UNKNOWN;
		handsFreeState = TriStateSetting.UNKNOWN;

		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.device.locked", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.device.unlocked", this);

		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.flip.open", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.flip.closed", this);

		unsubscribe("com.cogosense.policy.policy.call");
		unsubscribe("com.cogosense.policy.policy.handsfree");

		callMonitor.close();

		return true;
	}

	/**
	 * Call transitions are tracked only while driving. Dial, ring and connect are handled when the
	 * monitor's call state is 0 or 1, and disconnect only at 0. A disconnect less than 2000 ms
	 * after callTimer started is passed as dropped, so with 1500 ms elapsed the call is sent only
	 * if callDropSetting is on.
	 */
	@Override
	public void notify(String key, CallManager.CallState event, String number)
	{		
		TriStateFlag driverMode = TriStateFlag.fromInt(drivingStateSetting.getInt());

		if (driverMode.equals(TriStateFlag.YES))
		{
			switch(event)
			{
			case DIAL :
				if (callMonitor.getCallState() == 1 || callMonitor.getCallState() == 0)
				{
					callEvent = startCallEvent(callEvent, true, number, true, handsFreeState,
							isCallAllowed(number, true));
				}
				break;

			case RING :
				if (callMonitor.getCallState() == 1 || callMonitor.getCallState() == 0)
				{
					callEvent = startCallEvent(callEvent, true, number, false, handsFreeState,
							isCallAllowed(number, false));
				}
				break;

			case CONNECT :
				if (callMonitor.getCallState() == 1 || callMonitor.getCallState() == 0)
				{
					callEvent = updateCallEvent(callEvent, true);
				}
				break;

			case DISCONNECT :				
				if (callMonitor.getCallState() == 0)
				{
					callEvent = endCallEvent(callEvent, callTimer.elapsed() < 2000L?true:false, true);
				}
				break;
			}			
		}
	}

	/**
	 * Casts each sample to GpsFix and hands it to handleLocationFix.
	 */
	private class GeotagListener implements SampleListener
	{
		@Override
		public void onSensorData(SensorData sample, int index, int elements)
		{
			DrivingPolicyTask.onLocationFix(DrivingPolicyTask.this, (GpsFix) sample);
		}
	}

	/**
	 * Combines the new MGPS value with the current OFUFG value to recompute the geotag window.
	 */
	private class GpsSettingListener extends RegistryListener
	{
		@Override
		public void onNotify()
		{
			DrivingPolicyTask.onGeotagSettingChange(DrivingPolicyTask.this, getValue().getBoolValue(), 
					getOfufgSetting(DrivingPolicyTask.this).isEnabled());
		}
	}

	/**
	 * Recomputes the geotag window from the current MGPS value and the new OFUFG value, on both
	 * value-change and notify callbacks.
	 */
	private class FiddleSettingListener extends RegistryListener
	{
		@Override
		public boolean onValueChanged()
		{
			onNotify();
			return true;
		}

		@Override
		public void onNotify()
		{
			DrivingPolicyTask.onGeotagSettingChange(DrivingPolicyTask.this, 
					getMgpsSetting(DrivingPolicyTask.this).isEnabled(), getValue().getBoolValue());
		}
	}

	/**
	 * Holds exactly one of an event or a condition, since each constructor sets the other to null.
	 * The driving flag starts from endOfDrive at queue time, and the dropped flags are set only by
	 * resetQueuedDriveStates.
	 */
	static class QueuedItem
	{
		final BaseEvent event;
		final ConditionChangeMsg condition;
		boolean drivingAtCreation;
		boolean eventDropped;
		boolean conditionDropped;

		QueuedItem(BaseEvent event, boolean start)
		{
			this.event = event;
			this.condition = null;
			this.drivingAtCreation = start;
			this.eventDropped = false;
			this.conditionDropped = false;
		}

		QueuedItem(ConditionChangeMsg condition, boolean start)
		{
			this.event = null;
			this.condition = condition;
			this.drivingAtCreation = start;
			this.eventDropped = false;
			this.conditionDropped = false;
		}
	}
}
