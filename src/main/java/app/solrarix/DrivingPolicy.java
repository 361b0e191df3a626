/*
 * Decides how calls, texts, alerts and permissions are handled while driving. Platform events
 * (screen, lock, focus, calls, SMS, permissions, headset and car kit), its own task messages and
 * its own timers are turned into events for three helpers and into calls on the CallSink: a
 * UiPolicy state machine, a SolraRix call-state machine and a TaskPolicy. Each helper receives
 * this instance when constructed, and package-private methods such as startRegulation,
 * handleRinging, handleHangup and checkViolation are what other package classes call, with
 * regulate and deregulate as the central pair. Settings are PersistedValue registry entries read
 * at each use, and listeners on some of them recompute derived values or add and drop event
 * subscriptions. isOpen must run first, since it initialises the machines, attaches listeners and
 * assigns the settings object that the approved-app timer reads; close undoes that work.
 */
package app.solrarix;

import app.config.Constants;
import app.config.EventChannel;
import acorn.core.Settings2;
import acorn.core.LibraryLoader;
import app.core.PhoneGuard;
import acorn.core.SessionUtils;
import acorn.core.SystemEvent;
import acorn.core.SystemEventListener;
import app.defect.AppLogger;
import app.event.Attributes;
import app.event.DisplayName;
import app.event.EventType;
import app.event.PlainEvent;
import app.event.Segment;
import flux.FluxDefaults;
import app.meltevan.GpsReporter;
import app.messages.MotionState;
import app.messages.OccupantRole;
import app.messages.PermissionState;
import app.messages.TriStateFlag;
import android.telephony.PhoneNumberUtils;
import app.registry.PersistedValue;
import app.registry.Registry;
import app.registry.RegistryListener;
import app.sensors.DefaultGuardianHost;
import app.sensors.StateDefaults;
import app.store.StorageEntry;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.task.TaskListener;
import app.task.TaskMessage;
import app.task.TaskTimer;
import app.timer.CountdownTimer;
import app.timer.TimerScheduler;
import ble.beacon.StateQuery;
import sensor.SampleListener;
import sensor.Schedule;
import sensor.SensorData;
import sensor.SensorThread;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Extends ManagedTask and overrides its handleUnknownMessage and handleTimer to receive this
 * class's own message and timer types. Named system events reach onEvent because the instance
 * registers itself as a SystemEventListener with the library executor.
 */
public class DrivingPolicy extends ManagedTask implements SystemEventListener {

	/**
	 * Static, so every instance shares these two flags. They record which of the two approved-app
	 * signals have been enqueued during the current watch, and handleTimer resets both together
	 * when the watched package key disappears.
	 */
	private static boolean approvedAppNotified = false;
	private static boolean limitAppNotified = false;
	/**
	 * Shared gate for notifyUser: a notification only proceeds when this countdown reports
	 * expired, and it is restarted on each pass. The 2000L argument and the true flag are given to
	 * CountdownTimer as they stand.
	 */
	private static final CountdownTimer durationTimer;

	static {
		durationTimer = new CountdownTimer(2000L, true);
	}

	/**
	 * Timer handles stay non-null only while their timer is scheduled. Each is cleared when its
	 * timer fires or when it is removed from TimerScheduler, and replaced after removing any
	 * previous one, so at most one of each kind is pending.
	 */
	private ApprovedAppTask approvedAppWatcher;
	private ViolationTimeoutTask violationTimer;
	private LimitCallTask limitCallTimer;

	/**
	 * Package and display name being watched. startApprovedAppWatch sets them, and handleTimer
	 * resets both to empty once the watch ends.
	 */
	private String approvedAppPackage = "";
	private String approvedAppName = "";
	/**
	 * Raw list of phone numbers waiting for an auto-reply that needs a location sample.
	 * sendAutoReply adds numbers, and flushPendingSms drains it when the GPS task delivers data.
	 */
	private final List pendingSms;
	/**
	 * Last state string seen per permission name. onPermissionChanged uses it to drop repeated
	 * reports of the same state.
	 */
	private final HashMap appPermissions;
	private final OutboundMessageListener outboundListener;
	private final AppLogger logger;

	private final CallSink callbacks;
	private final StorageEntry deviceInfo;
	private final UiPolicy stateMachine;
	private final SolraRix callState;
	private final TaskPolicy serviceState;
	/**
	 * True only after regulate stored a userAlertOn snapshot while the alert beep was enabled, so
	 * the user alert was left on. deregulate, onUserAlertReset, isOpen and close clear it.
	 */
	private boolean userAlertEnabled;
	/**
	 * Null until isOpen assigns the library config and again after close. handleTimer dereferences
	 * it, so the approved-app watch must only run while the task is open.
	 */
	private Settings2 settings;
	private final Registry registry;

	/**
	 * Each PersistedValue is bound to a registry key with the default given in the constructor.
	 * Those that have listeners attached in isOpen react to changes; the rest are read when a call
	 * or regulation decision needs them.
	 */
	private final PersistedValue mceEnabler;
	private final CallEventListener callListener;
	private final PersistedValue mtmeEnabler;
	private final SmsEventListener smsListener;
	private final PersistedValue bleServiceConnected;
	private final BluetoothEventListener bluetoothListener;
	private final PersistedValue omboActive;
	private final PersistedValue alertBeep;
	private final PersistedValue voiceWakeEnabled;
	private final PersistedValue muteVolumeEnabled;
	private final PersistedValue alertTopPosition;
	private final PersistedValue eodEnabled;
	private final PersistedValue eodDelay;
	private final PersistedValue speedPromptEnabled;
	private final PersistedValue speedPromptThreshold;
	private final PersistedValue stopTimeout;
	private final PersistedValue passengerCallTimeout;
	private final PersistedValue seatbeltAlert;
	private final PersistedValue eodBackoff;
	private final PersistedValue callMessage;
	private final PersistedValue notifyBlockSeconds;
	private final PersistedValue promptStyle;
	private final PersistedValue callInHandsfree;
	private final PersistedValue callOutHandsfree;
	private final PersistedValue handsFreeOn;
	private final PersistedValue handsFreeOnCarKit;
	private final PersistedValue approvedPackageFilter;
	private final PersistedValue approvedCallFilter;
	private final ServiceHooks serviceHooks;
	private final PersistedValue dndEnabled;
	private final PersistedValue contactsWhitelist;
	private final ContactsPolicyListener contactsListener;
	private final PersistedValue pluginNotifyTimeout;
	private final PersistedValue pistDelay;
	private final PersistedValue fluxContext;
	private final FluxContextListener fluxContextListener;
	private final PersistedValue drivingState;
	private final DrivingStateListener drivingStateListener;
	private final PersistedValue passengerState;
	private final PersistedValue backlightControl;
	private final PersistedValue secondaryBtTimeout;
	private final PersistedValue promptStyleAlt;
	private final PersistedValue muteNotifyEnabled;
	private final PersistedValue notifyWhenNotSilent;
	private final PersistedValue smsAutoReplyEnabled;
	private final PersistedValue smsAutoReplyFilter;
	private final PersistedValue autoReplyMessage;
	private final PersistedValue gpsEnabled;
	private final PersistedValue answerAlertEnabled;
	private final PersistedValue answerAlertLabel;
	private final PersistedValue forceEndEnabled;
	private final PersistedValue approvedDialFilter;
	private final PersistedValue passengerAlertEnabled;
	private final OmceListener omceListener;
	private final PersistedValue omceMode;
	private final ActiveOmceListener activeOmceListener;
	private final PersistedValue activeOmce;

	/**
	 * Only builds the helpers and registry-backed settings. No listener or event subscription is
	 * attached until isOpen, so events cannot reach an instance that was constructed but never
	 * opened.
	 */
	public DrivingPolicy(final CallSink sink) {
		super(EventChannel.POLICY);

		this.pendingSms = new LinkedList();
		this.appPermissions = new HashMap();
		this.outboundListener = new OutboundMessageListener(this);
		this.logger = new AppLogger(Constants.POLICY_LOG);
		this.callbacks = sink;
		// Device storage supplies lock, pinning, root and dirty flags at startup, the bluetooth
		// writer and location metadata used for permission checks.
		this.deviceInfo = LibraryLoader.getLibrary().getStorage();
		this.stateMachine = new UiPolicy(this);
		this.callState = new SolraRix(this);
		this.serviceState = new TaskPolicy(this);
		this.userAlertEnabled = false;
		this.settings = null;
		this.registry = Registry.getInstance();
		this.mceEnabler = new PersistedValue("MCME", false);
		this.callListener = new CallEventListener();
		this.mtmeEnabler = new PersistedValue("MTME", true);
		this.smsListener = new SmsEventListener();
		this.bleServiceConnected = new PersistedValue("bSafeBleServiceConnactionStatus", 0);
		this.bluetoothListener = new BluetoothEventListener();
		this.omboActive = new PersistedValue("OMBAO", false);
		this.alertBeep = new PersistedValue("PDAB", DefaultGuardianHost.ALERT_BEEP);
		this.voiceWakeEnabled = new PersistedValue("PVWDB", false);
		this.muteVolumeEnabled = new PersistedValue("PDMV", false);
		this.alertTopPosition = new PersistedValue("PBAST", false);
		this.eodEnabled = new PersistedValue("PDSEDB", true);
		this.eodDelay = new PersistedValue("PDEDBT", DefaultGuardianHost.EOD_DELAY);
		this.speedPromptEnabled = new PersistedValue("PDSPB", true);
		this.speedPromptThreshold = new PersistedValue("PDSPBT", DefaultGuardianHost.SPEED_PROMPT_THRESHOLD);
		this.stopTimeout = new PersistedValue("PDSTOBT", DefaultGuardianHost.STOP_TIMEOUT);
		this.passengerCallTimeout = new PersistedValue("PDPCT", DefaultGuardianHost.PASSENGER_CALL_TIMEOUT);
		this.seatbeltAlert = new PersistedValue("PDSEB", true);
		this.eodBackoff = new PersistedValue("EBT", DefaultGuardianHost.EOD_BACKOFF);
		this.callMessage = new PersistedValue("CMEN", "");
		this.notifyBlockSeconds = new PersistedValue("NBST", DefaultGuardianHost.NOTIFY_BLOCK_SECONDS);
		this.promptStyle = new PersistedValue("PDST", DefaultGuardianHost.PROMPT_STYLE);
		this.callInHandsfree = new PersistedValue("CMAIH", false);
		this.callOutHandsfree = new PersistedValue("CMAOH", true);
		this.handsFreeOn = new PersistedValue("handsFreeOn", false);
		this.handsFreeOnCarKit = new PersistedValue("handsfreeOnCarKit", false);
		this.approvedPackageFilter = new PersistedValue("AcornPackageFilter", "[]");
		this.approvedCallFilter = new PersistedValue("AcornCallFilter", "[]");
		this.serviceHooks = new ServiceHooks();
		this.dndEnabled = new PersistedValue("PLDPC", false);
		this.contactsWhitelist = new PersistedValue("PCP", "{}");
		this.contactsListener = new ContactsPolicyListener(this);
		this.pluginNotifyTimeout = new PersistedValue("PLNT", DefaultGuardianHost.PLUGIN_NOTIFY_TIMEOUT);
		this.pistDelay = new PersistedValue("PIST", DefaultGuardianHost.PIST_DELAY);
		this.fluxContext = new PersistedValue("fluxContext", FluxDefaults.CONTEXT);
		this.fluxContextListener = new FluxContextListener(this);
		this.drivingState = new PersistedValue("drivingState", StateDefaults.DRIVING_DEFAULT);
		this.drivingStateListener = new DrivingStateListener(this);
		this.passengerState = new PersistedValue("passengerState", StateDefaults.PASSENGER_DEFAULT);
		this.backlightControl = new PersistedValue("PVCWD", true);
		this.secondaryBtTimeout = new PersistedValue("PDSECBT", DefaultGuardianHost.SECONDARY_BT_TIMEOUT);
		this.promptStyleAlt = new PersistedValue("PDST", DefaultGuardianHost.PROMPT_STYLE);
		this.muteNotifyEnabled = new PersistedValue("MUNE", false);
		this.notifyWhenNotSilent = new PersistedValue("PDNNWD", false);
		this.smsAutoReplyEnabled = new PersistedValue("PDARE", false);
		this.smsAutoReplyFilter = new PersistedValue("PDARLE", false);
		this.autoReplyMessage = new PersistedValue("PDARM", DefaultGuardianHost.AUTO_REPLY_MESSAGE);
		this.gpsEnabled = new PersistedValue("MGPS", false);
		this.answerAlertEnabled = new PersistedValue("MAAE", false);
		this.answerAlertLabel = new PersistedValue("PDAAL", "");
		this.forceEndEnabled = new PersistedValue("PDFE", false);
		this.approvedDialFilter = new PersistedValue("AcornDialFilter", "[]");
		this.passengerAlertEnabled = new PersistedValue("PANWD", false);
		this.omceListener = new OmceListener();
		// omceMode is the configured mode, and activeOmce is derived from it by updateVolume.
		// regulate later checks whether activeOmce equals 3.
		this.omceMode = new PersistedValue("OMCE", 1);
		this.activeOmceListener = new ActiveOmceListener();
		this.activeOmce = new PersistedValue("ActiveOmce", 1);
	}

	/**
	 * Receives the label, duration and count fields of a CallStartEvent, wraps them in a Segment
	 * and sends it to the EVENTS channel.
	 */
	private void postCallLog(final String event, final long ts, final int duration) {
		final Segment segment = new Segment(event, ts, duration);
		this.sendMsg(EventChannel.EVENTS, segment);
	}

	/**
	 * Recomputes the regulating flag as tampered && overridden && (notifying || alerting ||
	 * blocking). For example, with tampered, overridden and blocking true and the other two false,
	 * the result is true. When the call is on speaker nothing is recomputed or stored at all. A
	 * change fires RegulateEvent or DeregulateEvent only when doCheckState is false;
	 * onDeviceUnlocked passes true, so there the flag is stored silently.
	 */
	private void updateState(final boolean doCheckState) {
		boolean oldRegulating = this.stateMachine.getConfig().isRegulating();
		boolean newRegulating = this.stateMachine.getConfig().isTampered() && this.stateMachine.getConfig().isOverridden();

		if (!this.callState.getCallState().isSpeaker()) {
			newRegulating &= this.stateMachine.getConfig().isNotifying() || this.stateMachine.getConfig().isAlerting()
					|| this.stateMachine.getConfig().isBlocking();

			this.stateMachine.getConfig().setRegulating(newRegulating);

			// oldRegulating is reused here to hold whether the stored flag changed, comparing the
			// value read before the update with the value read back after it.
			oldRegulating = (oldRegulating != this.stateMachine.getConfig().isRegulating());
			if (oldRegulating && !doCheckState) {
				if (this.stateMachine.getConfig().isRegulating()) {
					this.stateMachine.handleEvent(new RegulateEvent());
				} else {
					this.stateMachine.handleEvent(new DeregulateEvent());
				}
			}
		}
	}

	private boolean isDriverOnly() {
		return SessionUtils.isGuardianAccount();
	}

	/**
	 * Reports handsfree availability for incoming calls, but only when the callInHandsfree setting
	 * is on; otherwise it returns false and leaves handsFreeOn untouched. It mirrors the sink's
	 * answer into handsFreeOn, writing only when the value differs, so the persisted value is not
	 * rewritten on every call.
	 */
	private boolean isCallIn() {
		boolean isOn = false;

		if (this.callInHandsfree.isEnabled()) {
			isOn = this.callbacks.isAvailable();

			if (isOn != this.handsFreeOn.isEnabled()) {
				this.handsFreeOn.setValue(isOn);
			}
		}

		return isOn;
	}

	/**
	 * A call on speaker is always allowed. Otherwise an empty number is refused without parsing,
	 * and any other number must match the approved call filter JSON.
	 */
	private boolean isNumberAllowed(final String number) {
		if (this.callState.getCallState().isSpeaker()) {
			return true;
		}

		boolean allowed = !number.isEmpty();
		if (allowed) {
			allowed = this.matchesFilter(number, this.approvedCallFilter.getValue());
		}

		return allowed;
	}

	/**
	 * Same rule as isNumberAllowed, but against the approved dial filter used for outgoing calls.
	 */
	private boolean isDialFilterAllowed(final String number) {
		if (this.callState.getCallState().isSpeaker()) {
			return true;
		}

		boolean allowed = !number.isEmpty();
		if (allowed) {
			allowed = this.matchesFilter(number, this.approvedDialFilter.getValue());
		}

		return allowed;
	}

	/**
	 * Outgoing handsfree needs both the incoming and the outgoing handsfree settings enabled. As
	 * in isCallIn, the sink's availability is mirrored into handsFreeOn only on change.
	 */
	private boolean isCallOut() {
		boolean isOn = false;

		if (this.callInHandsfree.isEnabled() && this.callOutHandsfree.isEnabled()) {
			isOn = this.callbacks.isAvailable();

			if (isOn != this.handsFreeOn.isEnabled()) {
				this.handsFreeOn.setValue(isOn);
			}
		}

		return isOn;
	}

	/**
	 * Every permission name counts as required except two. Location follows the gpsEnabled
	 * setting, and bluetooth depends on the state checked below. For example, a
	 * bleServiceConnected value of 3 gives 3 & 1 = 1, so bluetooth is required if the writer is
	 * not rolled back and omboActive is off, while a value of 2 gives 0 and it is not required.
	 */
	private boolean isPermissionRequired(final String permission) {
		boolean required;
		switch (permission) {
			default: {
				required = true;
				break;
			}

			case "background": {
				required = true;
				break;
			}

			case "bluetooth": {
				// only needed while the BLE service is connected and not already handled elsewhere
				required = ((this.bleServiceConnected.getInt() & 0x1) == 0x1) && !this.deviceInfo.getWriter().isRolledBack()
						&& !this.omboActive.isEnabled();
				break;
			}

			case "location": {
				required = this.gpsEnabled.isEnabled();
				break;
			}

			case "accelerometer": {
				required = true;
				break;
			}

			case "notification": {
				required = true;
				break;
			}
		}

		return required;
	}

	/**
	 * Only TriStateFlag.YES starts driving. Every other decoded value, including the third state,
	 * sends DriveStopEvent.
	 */
	private void onDrivingStateChanged() {
		final TriStateFlag flag = TriStateFlag.fromInt(this.drivingState.getInt());
		if (flag.equals(TriStateFlag.YES)) {
			this.stateMachine.handleEvent(new DriveStartEvent());
		} else {
			this.stateMachine.handleEvent(new DriveStopEvent());
		}
	}

	/**
	 * Only MotionState.MOVING sends MoveStartEvent. Any other motion code is treated as stopped.
	 */
	private void onFluxStateChanged() {
		final MotionState motionState = MotionState.fromCode(this.fluxContext.getInt());
		if (motionState.equals(MotionState.MOVING)) {
			this.stateMachine.handleEvent(new MoveStartEvent());
		} else {
			this.stateMachine.handleEvent(new MoveStopEvent());
		}
	}

	/**
	 * Runs when either passengerAlertEnabled or omceMode changes and rewrites activeOmce from
	 * them. For example, passenger alerts on with mode 2 keeps 2, and passenger alerts off with
	 * mode 1 keeps 1.
	 */
	private void updateVolume() {
		final boolean enabled = this.passengerAlertEnabled.isEnabled();
		final int mode = this.omceMode.getInt();
		// passenger alerts promote the default mode 1 to mode 3
		if (enabled && mode == 1) {
			this.activeOmce.setInt(3);
		} else {
			this.activeOmce.setInt(mode);
		}
	}

	/**
	 * Triggered by a change of the contacts whitelist. Reloading the config before refreshing
	 * timeouts lets the refreshed timeouts use the reloaded values.
	 */
	private void stopDriving() {
		this.stateMachine.getConfig().loadConfig();
		this.stateMachine.refreshTimeouts();
	}

	/**
	 * Focus changes update the config first and then call updateState(false), so a resulting
	 * regulate or deregulate transition is sent at once.
	 */
	private void onBackground() {
		this.stateMachine.getConfig().setFocused(false);

		this.updateState(false);
	}

	private void onForeground() {
		this.stateMachine.getConfig().setFocused(true);

		this.updateState(false);
	}

	/**
	 * Call events from onEvent are only forwarded to the call-state machine with their number and
	 * timestamp. Decisions come back through handleRinging, handleDial, handleAnswer and
	 * handleHangup.
	 */
	private void onCallInitiated(final String number, final long timestamp) {
		this.callState.handleEvent(new CallInitiatedEvent(number, timestamp));
	}

	/**
	 * The regulation policy reaches the sink only when voiceWakeEnabled is set; otherwise the
	 * message is dropped.
	 */
	private void handleRegulation(final RegulationEvent regulationEvent) {
		if (this.voiceWakeEnabled.isEnabled()) {
			this.callbacks.onPolicyApplied(regulationEvent.policy);
		}
	}

	/**
	 * Acts only for the account type SessionUtils reports as guardian, and only on a denial. For
	 * bluetooth it commits the writer when omboActive is on, for location it resets the metadata,
	 * and any other name is ignored.
	 */
	private void resetPermission(final String permission) {
		if (this.isDriverOnly()) {
			switch (permission) {
				default: {
					break;
				}

				case "wifi": {
					break;
				}

				case "bluetooth": {
					if (this.omboActive.isEnabled()) {
						this.deviceInfo.getWriter().commit();
					}
					break;
				}

				case "location": {
					this.deviceInfo.getMetadata().reset();
					break;
				}
			}
		}
	}

	/**
	 * Parses the filter as a JSON array of objects with a "number" and an optional
	 * name.displayName. The number string is first compared exactly with the collected display
	 * names, then with each stored number by PhoneNumberUtils.compare or by prefix. For example,
	 * "+15551234" against entry "1555": if compare does not match, the number itself does not
	 * start with "1555", but "15551234" does, so it matches. A parse failure logs and returns
	 * false, as does the default "[]".
	 */
	private boolean matchesFilter(final String number, final String filter) {
		final ArrayList<String> names = new ArrayList<>();
		final ArrayList<String> numbers = new ArrayList<>();
		try {
			final json.JsonArray jsonArray = new json.JsonArray(filter);
			for (int i = 0; i < jsonArray.length(); ++i) {
				final json.JsonObject entry = jsonArray.getObject(i);
				numbers.add(entry.getString("number"));
				if (entry.has("name")) {
					names.add(entry.getObject("name").getString("displayName"));
				}
			}
		} catch (json.JsonException ex) {
			this.logger.error(this, "unable to decode filter string: " + filter);
			return false;
		}

		boolean contains = names.contains(number);
		if (!contains) {
			// also try the number without its leading "+"
			String withoutPlus;
			if (!number.startsWith("+")) {
				withoutPlus = null;
			} else {
				withoutPlus = number.substring(1);
			}

			for (final String prefix : numbers) {
				if (PhoneNumberUtils.compare(number, prefix)) {
					return true;
				} else if (number.startsWith(prefix)) {
					return true;
				} else if (withoutPlus != null && withoutPlus.startsWith(prefix)) {
					return true;
				}
			}

			return false;
		}

		return contains;
	}

	private void onCallAnswered(final long timestamp) {
		this.callState.handleEvent(new CallAnsweredEvent(timestamp));
	}

	/**
	 * Sends the auto-reply text to every queued number with the third argument true, whereas the
	 * immediate path in sendAutoReply passes false, and then empties the queue.
	 */
	private void flushPendingSms(final SensorData sensorData, final int first, final int second) {
		final Iterator iterator = this.pendingSms.iterator();
		while (iterator.hasNext()) {
			this.callbacks.onContactEvent((String) iterator.next(), this.autoReplyMessage.getValue(), true);
		}

		this.pendingSms.clear();
	}

	private void onCallDisconnected(final long timestamp) {
		this.callState.handleEvent(new CallDisconnectedEvent(timestamp));
	}

	/**
	 * Resets the config and sets its backlight flag before updateState, so the regulating flag is
	 * current when ScreenOffEvent reaches the state machine. The sink's onStarted comes last.
	 */
	private void onScreenOff() {
		this.stateMachine.getConfig().reset();
		this.stateMachine.getConfig().setBacklight(true);

		this.updateState(false);
		this.stateMachine.handleEvent(new ScreenOffEvent());
		this.callbacks.onStarted();
	}

	/**
	 * Same sequence as onScreenOff with the backlight flag false. The sink is then told whether a
	 * call is both active and backgrounded.
	 */
	private void onScreenOn() {
		this.stateMachine.getConfig().reset();
		this.stateMachine.getConfig().setBacklight(false);

		this.updateState(false);
		this.stateMachine.handleEvent(new ScreenOnEvent());
		this.callbacks.onStatusChanged(this.callState.getCallState().isActive() && this.callState.getCallState().isBackgrounded());
	}

	private void endSession() {
		this.callbacks.onCleared();
	}

	/**
	 * Nothing is sent unless auto-reply is enabled and the number is non-empty. With the filter
	 * flag off, the reply goes out at once. With it on, the number is queued and a schedule is
	 * added on the GPS task with the outbound listener. If no GPS task is registered, the number
	 * stays queued until some later flush.
	 */
	private void sendAutoReply(final String number) {
		if (this.smsAutoReplyEnabled.isEnabled() && !SessionUtils.isNullOrEmpty(number)) {
			if (!this.smsAutoReplyFilter.isEnabled()) {
				this.callbacks.onContactEvent(number, this.autoReplyMessage.getValue(), false);
				return;
			}

			// the reply goes out once a location sample arrives
			this.pendingSms.add(number);
			// The task is looked up by TaskId.GPS at each use rather than kept. A null result
			// passes through the cast and is checked below.
			final SensorThread gpsReporter = (GpsReporter) EventDispatcher.getInstance().getTask(TaskId.GPS);
			if (gpsReporter != null) {
				gpsReporter.addSchedule(new Schedule(0L, 1, 60000, false, "smsAutoReplyLocation", this.getTaskId(), this.outboundListener), true);
			}
		}
	}

	private void answerCall() {
		this.callbacks.onRefreshed();
	}

	/**
	 * A state equal to the last one recorded for this permission is ignored, so repeated reports
	 * post nothing. "allowed", "denied" and "restricted" each post an Attributes event, and only
	 * "denied" also calls resetPermission. Any other string is recorded and skips the post.
	 * Whatever the state, the sink hears about permissions that isPermissionRequired reports,
	 * together with the live hasPermission result.
	 */
	private void onPermissionChanged(final String permission, final String state) {
		if (state.equals(this.appPermissions.get(permission))) {
			return;
		}

		this.appPermissions.put(permission, state);

		switch (state) {
			case "allowed": {
				final Attributes attributes = new Attributes(PermissionState.ALLOWED, permission);
				this.sendMsg(EventChannel.EVENTS, attributes);
				break;
			}

			case "denied": {
				final Attributes attributes = new Attributes(PermissionState.DENIED, permission);
				this.sendMsg(EventChannel.EVENTS, attributes);
				this.resetPermission(permission);
				break;
			}

			case "restricted": {
				final Attributes attributes = new Attributes(PermissionState.RESTRICTED, permission);
				this.sendMsg(EventChannel.EVENTS, attributes);
				break;
			}
		}

		if (this.isPermissionRequired(permission)) {
			this.callbacks.onIncomingEvent(permission, state, this.hasPermission(permission));
		}
	}

	/**
	 * The sink decides via shouldIntercept, given the backlight setting and the delay.
	 * Independently of that answer, an active backgrounded call triggers onRefreshed on every
	 * call.
	 */
	private boolean canRegulate(final int delay) {
		final boolean enabled = this.backlightControl.isEnabled();
		final boolean activeInBackground = this.callState.getCallState().isActive() && this.callState.getCallState().isBackgrounded();
		final boolean regulateAllowed = this.callbacks.shouldIntercept(enabled, delay);

		if (activeInBackground) {
			this.callbacks.onRefreshed();
		}

		return regulateAllowed;
	}

	/**
	 * Only bluetooth and location consult device state, through the writer and the metadata. Every
	 * other name, background included, yields false.
	 */
	private boolean hasPermission(final String permission) {
		switch (permission) {
			default: {
				return false;
			}

			case "background": {
				break;
			}

			case "bluetooth": {
				return this.deviceInfo.getWriter().isActive();
			}

			case "location": {
				return this.deviceInfo.getMetadata().isAvailable();
			}
		}

		return false;
	}

	/**
	 * Returns early only when canRegulate is true, skipIfRegulated is false and force is false;
	 * every other combination reaches notifyUser. canRegulate is evaluated whenever force is
	 * false, so its onRefreshed side effect happens even when the flag makes no difference. In
	 * this class, only the call in regulate can take the early return, because every other caller
	 * passes force true or skipIfRegulated true.
	 */
	private void tryNotifyUser(final boolean force, final boolean skipIfRegulated, final int delay) {
		if ((!this.canRegulate(delay) ? false : !skipIfRegulated) && !force) {
			return;
		}

		this.notifyUser(force, delay);
	}

	/**
	 * When the shared countdown has expired, it is restarted whether or not anything is sent. The
	 * sink receives pistDelay and the delay only when muteNotifyEnabled is on and force is true.
	 * For example, resetNotify's call with force false only restarts the countdown.
	 */
	private void notifyUser(final boolean force, final int delay) {
		final CountdownTimer timer = durationTimer;
		if (timer.isExpired()) {
			timer.restart();
			if (this.muteNotifyEnabled.isEnabled() && force) {
				this.callbacks.onValueReceived(this.pistDelay.getString(), delay);
			}
		}
	}

	/**
	 * Posts "Regulate", refreshes call waiting during an active call (which may schedule the
	 * limit-call timer), sets the regulating flag and hands the CallInfo to the sink. Deferred
	 * events depend on the call. With a call that is not backgrounded, RestrictedCallEvent is
	 * deferred and a forced notify follows. With a backgrounded call, PermittedCallEvent is
	 * deferred and a notify follows only when DND is enabled. With no call, a notify follows
	 * unless the config is overridden and either locked out or alerting.
	 */
	private void regulate(final CallSink.CallInfo callInfo) {
		final boolean shouldNotify = callInfo.isSticky();

		this.sendMsg(EventChannel.EVENTS, new DisplayName("Regulate"));

		if (this.callState.getCallState().isActive()) {
			this.updateCallWaiting();
		}

		this.stateMachine.getConfig().setRegulating(true);
		this.callbacks.onCallInfo(callInfo);

		if (this.callState.getCallState().getType() != CallState.CallType.NOCALL) {
			if (!this.callState.getCallState().isBackgrounded()) {
				this.stateMachine.defer(new RestrictedCallEvent());
				this.tryNotifyUser(true, true, 0);
			} else {
				this.stateMachine.defer(new PermittedCallEvent());
				if (this.dndEnabled.isEnabled()) {
					this.tryNotifyUser(shouldNotify, true, 0);
				}
			}
		} else if (!this.stateMachine.getConfig().isOverridden()
				|| !this.stateMachine.getConfig().isLockedOut() && !this.stateMachine.getConfig().isAlerting()) {
			this.tryNotifyUser(shouldNotify, !this.stateMachine.getConfig().isOverridden() || !this.stateMachine.getConfig().isBlocking(), 0);
		}

		// The userAlertOn snapshot is taken only when none exists and muteVolume is enabled, so a
		// second regulate does not overwrite the saved setting. With the beep disabled, the user
		// alert is switched off. With the beep enabled, it is left on and userAlertEnabled records
		// that.
		final boolean enabled = this.alertBeep.isEnabled();
		if (!this.registry.contains("userAlertOn") && this.muteVolumeEnabled.isEnabled()) {
			// remember the user's alert setting so deregulation can restore it
			final boolean userAlert = this.callbacks.isReady();
			this.registry.putBoolean("userAlertOn", userAlert);
			this.registry.persist("userAlertOn");
			if (!enabled) {
				this.callbacks.onEnabledChanged(false);
			} else {
				this.userAlertEnabled = true;
			}
		}

		if (enabled) {
			this.callbacks.onSlotChanged(1, true);
		}

		// With backlight control off, availability is turned off here and turned back on by
		// deregulate.
		if (!this.backlightControl.isEnabled()) {
			this.callbacks.onAvailabilityChanged(false);
		}
	}

	/**
	 * The auto-reply depends on the config being enabled, but TEXT_IN is posted for every incoming
	 * message.
	 */
	private void onSmsIn(final String number) {
		if (this.stateMachine.getConfig().isEnabled()) {
			this.sendAutoReply(number);
		}

		this.sendMsg(EventChannel.EVENTS, new PlainEvent(EventType.TEXT_IN));
	}

	/**
	 * Mirrors regulate. A snapshot whose value reads back as null restores the alert as on.
	 * Removing the key lets the next regulate take a fresh snapshot. Any pending limit-call timer
	 * is cancelled, because it only matters while regulated.
	 */
	private void deregulate() {
		this.sendMsg(EventChannel.EVENTS, new DisplayName("Deregulate"));
		this.stateMachine.getConfig().setRegulating(false);

		if (this.registry.contains("userAlertOn")) {
			Boolean userAlert = this.registry.getBoolean("userAlertOn");
			if (userAlert == null) {
				this.logger.warn(this, "key was unexpectedly removed from registry: userAlertOn");
				userAlert = Boolean.TRUE;
			}

			this.userAlertEnabled = false;
			this.callbacks.onEnabledChanged(userAlert);
			this.registry.remove("userAlertOn");
		}

		this.callbacks.onDismissed();

		if (!this.backlightControl.isEnabled()) {
			this.callbacks.onAvailabilityChanged(true);
		}

		if (this.limitCallTimer != null) {
			TimerScheduler.getInstance().remove(this.limitCallTimer);
			this.limitCallTimer = null;
		}
	}

	private void onSmsOut(final String number) {
		this.sendMsg(EventChannel.EVENTS, new PlainEvent(EventType.TEXT_OUT));
	}

	/**
	 * A call-state that is already enabled counts as waiting. Otherwise CALLIN uses the incoming
	 * handsfree check and any other type uses the outgoing one. Waiting calls then get a
	 * limit-call timer if scheduleLimitCall's conditions hold.
	 */
	private void updateCallWaiting() {
		boolean waiting = this.callState.getCallState().isEnabled();
		if (!waiting) {
			if (this.callState.getCallState().getType() == CallState.CallType.CALLIN) {
				waiting = this.isCallIn();
			} else {
				waiting = this.isCallOut();
			}
		}

		this.callState.getCallState().setWaiting(waiting);
		if (waiting) {
			this.scheduleLimitCall();
		}
	}

	/**
	 * This and the following post methods only wrap their arguments in an event for the
	 * TaskPolicy. The exception is postServiceSignal, which goes to the call-state machine.
	 */
	private void postSignal(final String name, final int value) {
		this.serviceState.handleEvent(new TaskActiveEvent(name, value));
	}

	/**
	 * Locks the config and marks it locked before updateState and LockEvent, so the state machine
	 * sees the updated flags; the sink's onExpired comes last.
	 */
	private void onDeviceLocked() {
		this.stateMachine.getConfig().lock();
		this.stateMachine.getConfig().setLocked(true);

		this.updateState(false);
		this.stateMachine.handleEvent(new LockEvent());
		this.callbacks.onExpired();
	}

	private void postStringSignal(final String key, final String value) {
		this.serviceState.handleEvent(new TaskInvokedEvent(key, value));
	}

	/**
	 * The config is reset and its backlight flag cleared only when not locked out.
	 * updateState(true) stores the new regulating flag without sending a transition event. While
	 * the call is on speaker, UnlockEvent and onOpened are skipped.
	 */
	private void onDeviceUnlocked() {
		this.stateMachine.getConfig().lock();
		this.stateMachine.getConfig().setLocked(false);
		if (!this.stateMachine.getConfig().isLockedOut()) {
			this.stateMachine.getConfig().reset();
			this.stateMachine.getConfig().setBacklight(false);
		}

		this.updateState(true);
		if (!this.callState.getCallState().isSpeaker()) {
			this.stateMachine.handleEvent(new UnlockEvent());
			this.callbacks.onOpened();
		}
	}

	private void postIntSignal(final String name, final int value) {
		this.serviceState.handleEvent(new TaskLaunchedEvent(name, value));
	}

	private void postFlag(final String name) {
		this.serviceState.handleEvent(new TaskTerminatedEvent(name));
	}

	private void postServiceSignal(final String signal) {
		this.callState.handleEvent(new CallInvokedEvent(signal));
	}

	/**
	 * Fed by DrivingModeEvent. The visible flag feeds no other expression in this class, but
	 * updateState still re-runs so regulation reflects the new config.
	 */
	private void setBacklightOn(final boolean visible) {
		this.stateMachine.getConfig().setVisible(visible);

		this.updateState(false);
	}

	/**
	 * Mutes the user alert only when a snapshot exists, muteVolume is on, and regulate left the
	 * alert on. Clearing the flag afterwards means this happens once per regulation.
	 */
	private void onUserAlertReset() {
		if (this.registry.contains("userAlertOn") && this.muteVolumeEnabled.isEnabled() && this.userAlertEnabled) {
			this.callbacks.onEnabledChanged(false);
		}

		this.userAlertEnabled = false;
	}

	/**
	 * The backgrounded flag is set before PausedEvent so the state machine sees the call as
	 * backgrounded.
	 */
	private void onViolationStart() {
		this.callState.getCallState().setBackgrounded(true);
		this.stateMachine.handleEvent(new PausedEvent());
	}

	private void onTamperCheck() {
		if (this.mceEnabler.isEnabled()) {
			this.callbacks.onConnectionChanged(true);
		}
	}

	private void onCarKitEvent() {
		this.stateMachine.handleEvent(new EodInvokedEvent());
	}

	private void onCallPresented(final String number, final long timestamp) {
		this.callState.handleEvent(new CallPresentedEvent(number, timestamp));
	}

	private void onBacklightOffEvent() {
		this.stateMachine.handleEvent(new EmergencyInitiatedEvent());
	}

	private void onSecurityEvent() {
		this.sendMsg(EventChannel.EVENTS, new DisplayName("Security"));
	}

	/**
	 * Maps the enum onto the strings onPermissionChanged expects. Anything other than ALLOWED or
	 * DENIED becomes "restricted".
	 */
	private void onPermissionEvent(final String permission, final PermissionState permissionState) {
		if (permissionState.equals(PermissionState.ALLOWED)) {
			this.onPermissionChanged(permission, "allowed");
			return;
		}

		if (permissionState.equals(PermissionState.DENIED)) {
			this.onPermissionChanged(permission, "denied");
			return;
		}

		this.onPermissionChanged(permission, "restricted");
	}

	/**
	 * Replaces any running watcher with a new one that repeats from zero delay every 1000L. The
	 * static notified flags are not touched here, so the new watch continues from their current
	 * values.
	 */
	private void startApprovedAppWatch(final String approvedAppPackage, final String approvedAppName) {
		this.approvedAppPackage = approvedAppPackage;
		this.approvedAppName = approvedAppName;

		if (this.approvedAppWatcher != null) {
			TimerScheduler.getInstance().remove(this.approvedAppWatcher);
		}
		this.approvedAppWatcher = new ApprovedAppTask(this.getTaskId());
		TimerScheduler.getInstance().scheduleRepeating(this.approvedAppWatcher, 0L, 1000L);
	}

	/**
	 * The EOD flag is true only when EOD is enabled, the driving state is YES and motion is not
	 * MOVING. The CallInfo argument list must stay in the same order as in onEodAbused, which
	 * differs only in passing false for the EOD flag and true as the eleventh argument. The
	 * handsfree argument uses a non-short-circuit OR of the headset and car kit flags.
	 */
	void startRegulation() {
		final boolean eod = this.eodEnabled.isEnabled() && TriStateFlag.fromInt(this.drivingState.getInt()) == TriStateFlag.YES
				&& MotionState.fromCode(this.fluxContext.getInt()) != MotionState.MOVING;
		this.regulate(
				new CallSink.CallInfo(this.speedPromptEnabled.isEnabled(), this.speedPromptThreshold.getString(), this.passengerCallTimeout.getString(),
						this.notifyBlockSeconds.getString(), eod, this.eodDelay.getString(),
						this.seatbeltAlert.isEnabled() && LibraryLoader.getLibrary().getStorage().isCompressed(), this.eodBackoff.getString(),
						this.callMessage.getString(),
						this.promptStyle.getString(), false,
						this.pistDelay.getString(), this.mceEnabler.isEnabled(), this.callInHandsfree.isEnabled(), this.handsFreeOn.isEnabled() | this.handsFreeOnCarKit.isEnabled(), this.secondaryBtTimeout.getString(), this.promptStyleAlt.getString(), this.answerAlertEnabled.isEnabled(),
						this.answerAlertLabel.getString(), this.forceEndEnabled.isEnabled(), this.approvedDialFilter.getString(), this.activeOmce.getInt() == 3, this.alertTopPosition.isEnabled() ? CallSink.CallInfo.CallEdge.TOP : CallSink.CallInfo.CallEdge.BOTTOM, this.speedPromptEnabled.isEnabled() || this.eodEnabled.isEnabled(), this.stopTimeout.getString()));
	}

	/**
	 * Approved-app timer ticks come back through here. handleTimer enqueues IntSignalEvent,
	 * SignalEvent and FlagEvent, which are turned into TaskPolicy events below. Types not listed
	 * are logged with their source task and class, then ignored.
	 */
	@Override
	protected void handleUnknownMessage(final TaskId taskId, final Message2 message) {
		if (message instanceof ApprovedAppEvent) {
			this.onUserAlertReset();
		} else if (message instanceof DrivingModeEvent) {
			this.setBacklightOn(((DrivingModeEvent) message).backlightOn);
		} else if (message instanceof CarKitEvent) {
			this.onCarKitEvent();
		} else if (message instanceof BacklightOffEvent) {
			this.onBacklightOffEvent();
		} else if (message instanceof SecurityEvent) {
			this.onSecurityEvent();
		} else if (message instanceof CallStartEvent) {
			final CallStartEvent callStartEvent = (CallStartEvent) message;
			this.postCallLog(callStartEvent.label, callStartEvent.durationMillis, callStartEvent.count);
		} else if (message instanceof PermissionChangeEvent) {
			final PermissionChangeEvent permissionChangeEvent = (PermissionChangeEvent) message;
			this.onPermissionEvent(permissionChangeEvent.permission, permissionChangeEvent.state);
		} else if (message instanceof ViolationStartEvent) {
			this.onViolationStart();
		} else if (message instanceof ServiceSignalEvent) {
			this.postServiceSignal(((ServiceSignalEvent) message).signal);
		} else if (message instanceof ServiceStateEvent) {
			final ServiceStateEvent serviceStateEvent = (ServiceStateEvent) message;
			this.postStringSignal(serviceStateEvent.key, serviceStateEvent.value);
		} else if (message instanceof ServiceRequestEvent) {
			final ServiceRequestEvent serviceRequestEvent = (ServiceRequestEvent) message;
			this.startApprovedAppWatch(serviceRequestEvent.packageName, serviceRequestEvent.appName);
		} else if (message instanceof IntSignalEvent) {
			final IntSignalEvent intSignalEvent = (IntSignalEvent) message;
			this.postIntSignal(intSignalEvent.key, intSignalEvent.value);
		} else if (message instanceof SignalEvent) {
			final SignalEvent signalEvent = (SignalEvent) message;
			this.postSignal(signalEvent.key, signalEvent.value);
		} else if (message instanceof FlagEvent) {
			this.postFlag(((FlagEvent) message).name);
		} else if (message instanceof TamperCheckEvent) {
			this.onTamperCheck();
		} else if (message instanceof RegulationEvent) {
			this.handleRegulation((RegulationEvent) message);
		} else if (message instanceof PassengerEvent) {
			this.stateMachine.handleEvent(new PassengerInvokedEvent());
		} else {
			this.logger.warn(this, "Unrecognized message: source task = " + taskId.getName() + " message type = " + message.getClass().getName());
		}
	}

	boolean isEodEnabled() {
		return this.eodEnabled.isEnabled();
	}

	/**
	 * Timers are told apart by the names given to the TaskTimer subclasses at the end of the
	 * class, so those strings must match these cases. Names not handled here go to ManagedTask.
	 */
	@Override
	protected void handleTimer(final TaskTimer taskTimer) {
		final String name = taskTimer.getName();
		switch (name) {
			// Each tick clears the settings object and checks for the package key. The first tick
			// that finds it enqueues IntSignalEvent, the second enqueues SignalEvent, and later
			// ticks do nothing. Once the key is gone after a notification, FlagEvent is sent, both
			// flags reset and the watch stops. While the key has never been seen, polling
			// continues.
			case "approvedAppWatcher": {
				if (this.approvedAppWatcher != null) {
					this.settings.clearAll();
					if (this.settings.hasKey(this.approvedAppPackage)) {
						if (!DrivingPolicy.approvedAppNotified) {
							final int keyType = this.settings.getKeyType(this.approvedAppPackage);
							this.enqueueMsg(new IntSignalEvent(this.approvedAppName, keyType));
							DrivingPolicy.approvedAppNotified = true;
							return;
						}
						if (!DrivingPolicy.limitAppNotified) {
							final int keyType = this.settings.getKeyType(this.approvedAppPackage);
							this.enqueueMsg(new SignalEvent(this.approvedAppName, keyType));
							DrivingPolicy.limitAppNotified = true;
							return;
						}
						break;
					}

					if (DrivingPolicy.approvedAppNotified) {
						this.enqueueMsg(new FlagEvent(this.approvedAppName));
						DrivingPolicy.approvedAppNotified = false;
						DrivingPolicy.limitAppNotified = false;

						TimerScheduler.getInstance().remove(this.approvedAppWatcher);
						this.approvedAppWatcher = null;
						this.approvedAppPackage = "";
						this.approvedAppName = "";
					}
				}
				break;
			}

			// The handle is cleared first because the timer has fired. Only an active call is
			// marked muted, with the connection reported off.
			case "limitCallWhileDriving": {
				this.limitCallTimer = null;
				if (this.callState.getCallState().isActive()) {
					this.callState.getCallState().setMuted(true);
					this.callbacks.onConnectionChanged(false);
					return;
				}
				break;
			}

			// Fires one second after the last scheduleViolationCheck during an active call and
			// hands the decision to the state machine as a ViolationEvent.
			case "violationTimeout": {
				this.violationTimer = null;
				this.stateMachine.handleEvent(new ViolationEvent());
				return;
			}

			default: {
				super.handleTimer(taskTimer);
				break;
			}
		}
	}

	/**
	 * With backlight control enabled, regulation leaves the backlight on.
	 */
	boolean isBacklightOn() {
		return this.backlightControl.isEnabled();
	}

	/**
	 * These accessors read single flags. Note that isHandsfreeActive returns the config's enabled
	 * flag and isCallActive returns the call's backgrounded flag.
	 */
	boolean isHandsfreeActive() {
		return this.stateMachine.getConfig().isEnabled();
	}

	boolean isCallActive() {
		return this.callState.getCallState().isBackgrounded();
	}

	boolean isDndEnabled() {
		return this.dndEnabled.isEnabled();
	}

	boolean isRegulating() {
		return this.stateMachine.getConfig().isRegulating();
	}

	/**
	 * For call and SMS events the event data is the phone number. For service events it is the
	 * state string handed to onPermissionChanged. Call, SMS and bluetooth-service events arrive
	 * only while the listeners below keep those subscriptions. A headset or car kit connect sets
	 * handsFreeOn, and only a car kit connect also sets handsFreeOnCarKit. Any disconnect clears
	 * both flags, publishes a MuteEvent on the handsfree topic and sends new CallDetails to the
	 * sink.
	 */
	@Override
	public void onEvent(final SystemEvent description) {
		if (description.getEventName().equals("com.drarotec.event.backlight.on")) {
			this.onScreenOn();
		} else if (description.getEventName().equals("com.drarotec.event.backlight.off")) {
			this.onScreenOff();
		} else if (description.getEventName().equals("com.drarotec.event.device.locked")) {
			this.onDeviceLocked();
		} else if (description.getEventName().equals("com.drarotec.event.device.unlocked")) {
			this.onDeviceUnlocked();
		} else if (description.getEventName().equals("com.drarotec.event.call.in")) {
			this.onCallPresented(description.getEventData(), description.getTimestamp());
		} else if (description.getEventName().equals("com.drarotec.event.call.out")) {
			this.onCallInitiated(description.getEventData(), description.getTimestamp());
		} else if (description.getEventName().equals("com.drarotec.event.call.connect")) {
			this.onCallAnswered(description.getTimestamp());
		} else if (description.getEventName().equals("com.drarotec.event.call.disconnect")) {
			this.onCallDisconnected(description.getTimestamp());
		} else if (description.getEventName().equals("com.drarotec.event.focus.foreground")) {
			this.onForeground();
		} else if (description.getEventName().equals("com.drarotec.event.focus.background")) {
			this.onBackground();
		} else if (description.getEventName().equals("com.drarotec.event.sms.in")) {
			this.onSmsIn(description.getEventData());
		} else if (description.getEventName().equals("com.drarotec.event.sms.out")) {
			this.onSmsOut(description.getEventData());
		} else if (description.getEventName().equals("com.drarotec.event.service.background")) {
			this.onPermissionChanged("background", description.getEventData());
		} else if (description.getEventName().equals("com.drarotec.event.service.gps")) {
			this.onPermissionChanged("location", description.getEventData());
		} else if (description.getEventName().equals("com.drarotec.event.service.bluetooth")) {
			this.onPermissionChanged("bluetooth", description.getEventData());
		} else if (description.getEventName().equals("com.drarotec.event.service.notification")) {
			this.onPermissionChanged("notification", description.getEventData());
		} else if (description.getEventName().equals("com.drarotec.event.headset.connected")) {
			this.handsFreeOn.setValue(true);
			this.handsFreeOnCarKit.setValue(false);
			this.publish("com.cogosense.policy.policy.handsfree", new MuteEvent(true));
			this.callbacks.onCallDetails(new CallSink.CallDetails(this.mceEnabler.isEnabled(), this.callInHandsfree.isEnabled(), true));
		} else if (description.getEventName().equals("com.drarotec.event.headset.disconnected")) {
			this.handsFreeOn.setValue(false);
			this.handsFreeOnCarKit.setValue(false);
			this.publish("com.cogosense.policy.policy.handsfree", new MuteEvent(false));
			this.callbacks.onCallDetails(new CallSink.CallDetails(this.mceEnabler.isEnabled(), this.callInHandsfree.isEnabled(), false));
		} else if (description.getEventName().equals("com.drarotec.event.carkit.connected")) {
			this.handsFreeOn.setValue(true);
			this.handsFreeOnCarKit.setValue(true);
			this.publish("com.cogosense.policy.policy.handsfree", new MuteEvent(true));
			this.callbacks.onCallDetails(new CallSink.CallDetails(this.mceEnabler.isEnabled(), this.callInHandsfree.isEnabled(), true));
		} else if (description.getEventName().equals("com.drarotec.event.carkit.disconnected")) {
			this.handsFreeOn.setValue(false);
			this.handsFreeOnCarKit.setValue(false);
			this.publish("com.cogosense.policy.policy.handsfree", new MuteEvent(false));
			this.callbacks.onCallDetails(new CallSink.CallDetails(this.mceEnabler.isEnabled(), this.callInHandsfree.isEnabled(), false));
		}
	}

	/**
	 * True only when the config is neither locked out nor tampered.
	 */
	boolean isNotInCall() {
		return !this.stateMachine.getConfig().isLockedOut() && !this.stateMachine.getConfig().isTampered();
	}

	void stopRegulation() {
		this.deregulate();
	}

	/**
	 * Needs a positive elapsed-seconds value, an active call and an enabled config. The delay is
	 * seconds times 1000, so 90 becomes 90000. Any earlier limit timer is removed first, so only
	 * the newest one fires.
	 */
	void scheduleLimitCall() {
		final int elapsedSeconds = this.callState.getCallState().getElapsedSeconds();
		if (elapsedSeconds > 0 && this.callState.getCallState().isActive() && this.isHandsfreeActive()) {
			if (this.limitCallTimer != null) {
				TimerScheduler.getInstance().remove(this.limitCallTimer);
			}
			this.limitCallTimer = new LimitCallTask(this.getTaskId());
			TimerScheduler.getInstance().schedule(this.limitCallTimer, elapsedSeconds * 1000);
		}
	}

	/**
	 * With force false, notifyUser never calls the sink, so this only restarts the shared
	 * countdown if it has expired.
	 */
	void resetNotify() {
		if (!this.callState.getCallState().isActive()) {
			this.notifyUser(false, 0);
		}
	}

	/**
	 * The call counts as waiting if outgoing handsfree is available or the dialled number passes
	 * the dial filter. Unlike handleRinging, the permitted or restricted event is sent whether or
	 * not the config is enabled. Both reasons are published with the DIALLING event.
	 */
	void handleDial(final long timestamp) {
		final boolean callOut = this.isCallOut();
		final boolean dialFilterAllowed = this.isDialFilterAllowed(this.callState.getCallState().getNumber());
		final boolean waiting = callOut || dialFilterAllowed;
		final boolean enabled = this.stateMachine.getConfig().isEnabled();

		this.callState.getCallState().setWaiting(waiting);

		if (waiting) {
			this.stateMachine.handleEvent(new PermittedCallEvent());
		} else {
			this.stateMachine.handleEvent(new RestrictedCallEvent());
		}

		this.callbacks.onActiveChanged(true);

		this.publish("com.cogosense.policy.policy.call",
				new CallEvent(CallEvent.CallEventType.DIALLING, this.callState.getCallState().getNumber(), callOut, dialFilterAllowed));
	}

	/**
	 * Acts only when the config is enabled, and the first matching branch wins. While regulating,
	 * RegulateEvent is deferred. A backgrounded call gets a notify with delay 5000, and only when
	 * DND is on. If not inhibited, an active call gets a forced notify, and a tampered config with
	 * no active call gets one plus a "Tamper" event.
	 */
	void checkViolation() {
		if (this.stateMachine.getConfig().isEnabled()) {
			if (this.stateMachine.getConfig().isRegulating()) {
				this.stateMachine.defer(new RegulateEvent());
			} else if (this.callState.getCallState().isBackgrounded()) {
				if (this.dndEnabled.isEnabled()) {
					this.tryNotifyUser(false, true, 5000);
				}
			} else if (!this.stateMachine.getConfig().isInhibited()) {
				if (this.callState.getCallState().isActive()) {
					this.tryNotifyUser(true, true, 0);
				} else if (this.stateMachine.getConfig().isTampered()) {
					this.tryNotifyUser(true, true, 0);
					this.sendMsg(EventChannel.EVENTS, new DisplayName("Tamper"));
				}
			}
		}
	}

	/**
	 * Sets the approving flag before the invoked event. stopViolation clears it before the done
	 * event, while showApprovedAction and finishApprovedAction send the same events without
	 * touching the flag.
	 */
	void startViolation(final String packageName) {
		this.stateMachine.getConfig().setApproving(true);
		this.stateMachine.handleEvent(new ApprovedActionInvokedEvent());
		this.callbacks.onTextReceived(packageName);
	}

	/**
	 * Records the occupant as driver in passengerState. onPassenger writes the passenger code.
	 */
	void enableDnd() {
		this.passengerState.setInt(OccupantRole.DRIVER.code());
	}

	void finishApprovedAction() {
		this.stateMachine.handleEvent(new ApprovedActionDoneEvent());
	}

	void stopViolation() {
		this.stateMachine.getConfig().setApproving(false);
		this.stateMachine.handleEvent(new ApprovedActionDoneEvent());
	}

	/**
	 * Notifies first, so the done event reaches the state machine after the sink has been told.
	 */
	void resumeDriving() {
		this.tryNotifyUser(false, true, 0);
		this.stateMachine.handleEvent(new ApprovedActionDoneEvent());
	}

	/**
	 * If ManagedTask refuses to open, nothing else runs and false is returned. The machines are
	 * attached and initialised before any config is set. Focus follows the inverse of device
	 * pinning. A dirty device takes backlight and lock flags from storage. A locked-out config is
	 * reset unlocked with the backlight off. Otherwise both flags start true.
	 */
	@Override
	public boolean isOpen() {
		if (!super.isOpen()) {
			return false;
		}

		this.stateMachine.attach(this);
		this.callState.attach(this);

		this.stateMachine.initialise();
		this.callState.initialise();
		this.serviceState.initialise();

		this.stateMachine.getConfig().setFocused(!this.deviceInfo.isPinned());
		if (this.deviceInfo.isDirty()) {
			this.stateMachine.getConfig().reset();
			this.stateMachine.getConfig().lock();
			this.stateMachine.getConfig().setBacklight(!this.deviceInfo.isLocked());
			this.stateMachine.getConfig().setLocked(this.deviceInfo.isRoot());
		} else if (this.stateMachine.getConfig().isLockedOut()) {
			this.stateMachine.getConfig().reset();
			this.stateMachine.getConfig().lock();
			this.stateMachine.getConfig().setBacklight(false);
			this.stateMachine.getConfig().setLocked(false);
		} else {
			this.stateMachine.getConfig().setBacklight(true);
			this.stateMachine.getConfig().setLocked(true);
		}

		this.stateMachine.getConfig().setVisible(false);
		this.updateState(false);
		// The headset flag is taken from the sink, and the car kit flag from storage's screen-on
		// state.
		this.handsFreeOn.setValue(this.callbacks.isAvailable());
		this.handsFreeOnCarKit.setValue(LibraryLoader.getLibrary().getStorage().isScreenOn());
		this.userAlertEnabled = false;

		// A snapshot still in the registry at startup was persisted by regulate and never
		// restored, so the user alert is put back and the key removed, as deregulate would.
		if (this.registry.contains("userAlertOn")) {
			Boolean userAlert = this.registry.getBoolean("userAlertOn");
			if (userAlert == null) {
				userAlert = Boolean.TRUE;
				this.logger.warn(this, "key was unexpectedly removed from registry: userAlertOn");
			}

			this.callbacks.onEnabledChanged(userAlert);
			this.registry.remove("userAlertOn");
		}

		// Call, SMS and bluetooth-service subscriptions are not made directly; the listeners on
		// mceEnabler, mtmeEnabler and bleServiceConnected add and drop them.
		this.mceEnabler.addListener(this.getTaskId(), this.callListener);
		this.mtmeEnabler.addListener(this.getTaskId(), this.smsListener);
		this.contactsWhitelist.addListener(this.getTaskId(), this.contactsListener);
		this.fluxContext.addListener(this.getTaskId(), this.fluxContextListener);
		this.drivingState.addListener(this.getTaskId(), this.drivingStateListener);
		this.omceMode.addListener(this.getTaskId(), this.activeOmceListener);
		this.bleServiceConnected.addListener(this.getTaskId(), this.bluetoothListener);
		this.passengerAlertEnabled.addListener(this.getTaskId(), this.omceListener);

		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.backlight.on", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.backlight.off", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.device.locked", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.device.unlocked", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.focus.foreground", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.focus.background", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.service.background", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.service.gps", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.service.notification", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.headset.connected", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.headset.disconnected", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.carkit.connected", this.getTaskId(), this);
		LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.carkit.disconnected", this.getTaskId(), this);

		// Assigned before the service hooks register, and before any approved-app watch can start,
		// because handleTimer reads it.
		this.settings = LibraryLoader.getLibrary().getConfig();
		EventDispatcher.getInstance().register(TaskId.BSAFE, this.serviceHooks);

		return true;
	}

	/**
	 * Same branches as checkViolation, with two differences: the backgrounded case uses no delay,
	 * and when not inhibited with no active call a forced notify is sent without checking tamper.
	 */
	void checkLimitCall() {
		if (this.stateMachine.getConfig().isEnabled()) {
			if (this.stateMachine.getConfig().isRegulating()) {
				this.stateMachine.defer(new RegulateEvent());
			} else if (this.callState.getCallState().isBackgrounded()) {
				if (this.dndEnabled.isEnabled()) {
					this.tryNotifyUser(false, true, 0);
				}
			} else if (!this.stateMachine.getConfig().isInhibited()) {
				if (this.callState.getCallState().isActive()) {
					this.tryNotifyUser(true, true, 0);
				} else {
					// Because force is true, tryNotifyUser reaches notifyUser here regardless of
					// the second argument.
					this.tryNotifyUser(true, !this.notifyWhenNotSilent.isEnabled(), 0);
				}
			}
		}
	}

	/**
	 * If ManagedTask refuses to close, nothing is torn down. Subscriptions and listeners go first
	 * so no event arrives mid-shutdown. MoveStopEvent and DriveStopEvent are sent before the
	 * machines are terminated, in the reverse of their initialisation order. The approved-app
	 * watch is cancelled and settings is nulled last.
	 */
	@Override
	public boolean close(final boolean forceClose) {
		if (!super.close(forceClose)) {
			return false;
		}

		EventDispatcher.getInstance().unregister(TaskId.BSAFE, this.serviceHooks);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.backlight.on", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.backlight.off", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.device.locked", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.device.unlocked", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.focus.foreground", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.focus.background", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.service.background", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.service.gps", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.service.notification", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.headset.connected", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.headset.disconnected", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.carkit.connected", this);
		LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.carkit.disconnected", this);

		this.mceEnabler.removeListeners();
		this.mtmeEnabler.removeListeners();
		this.contactsWhitelist.removeListeners();
		this.fluxContext.removeListeners();
		this.drivingState.removeListeners();
		this.omceMode.removeListeners();
		this.bleServiceConnected.removeListeners();
		this.passengerAlertEnabled.removeListeners();

		this.stateMachine.handleEvent(new MoveStopEvent());
		this.stateMachine.handleEvent(new DriveStopEvent());

		this.serviceState.terminate();
		this.callState.terminate();
		this.stateMachine.terminate();

		this.userAlertEnabled = false;
		this.bleServiceConnected.removeListeners();
		if (this.approvedAppWatcher != null) {
			TimerScheduler.getInstance().remove(this.approvedAppWatcher);
			this.approvedAppWatcher = null;
		}
		this.settings = null;

		return true;
	}

	/**
	 * The held flag marks the call as answered, and handleHangup reads it. answerCall runs only
	 * for an enabled config with a backgrounded call, but ANSWER is always published.
	 */
	void handleAnswer(final long timestamp) {
		this.callState.getCallState().setHeld(true);
		if (this.stateMachine.getConfig().isEnabled() && this.callState.getCallState().isBackgrounded()) {
			this.answerCall();
		}

		this.publish("com.cogosense.policy.policy.call", new CallEvent(CallEvent.CallEventType.ANSWER));
	}

	/**
	 * During an active call each invocation restarts a one-second timer, so only the last of a
	 * quick series produces a ViolationEvent. With no active call the check runs at once.
	 */
	void scheduleViolationCheck() {
		if (this.callState.getCallState().isActive()) {
			this.clearViolationTimer();
			this.violationTimer = new ViolationTimeoutTask(this.getTaskId());
			TimerScheduler.getInstance().schedule(this.violationTimer, 1000L);
			return;
		}

		this.checkViolation();
	}

	/**
	 * The held, muted and backgrounded flags are read before they are cleared below; reading them
	 * afterwards would always give false. The limit timer is cancelled and HANGUP is published,
	 * marked handled when the call had been muted. For an enabled config, a backgrounded call
	 * re-mutes a saved user alert, ends the permitted call, notifies unless regulating and ends
	 * the session. A held call that was not backgrounded gets a forced notify. onCallEnded is
	 * always called last.
	 */
	void handleHangup(final long timestamp) {
		final boolean held = this.callState.getCallState().isHeld();
		final boolean muted = this.callState.getCallState().isMuted();
		final boolean backgrounded = this.callState.getCallState().isBackgrounded();
		final boolean enabled = this.stateMachine.getConfig().isEnabled();
		if (this.limitCallTimer != null) {
			TimerScheduler.getInstance().remove(this.limitCallTimer);
			this.limitCallTimer = null;
		}

		this.callState.getCallState().setHeld(false);
		this.callState.getCallState().setMuted(false);
		this.callState.getCallState().setWaiting(false);
		this.callState.getCallState().setBackgrounded(false);
		this.callbacks.onActiveChanged(false);

		this.publish("com.cogosense.policy.policy.call", new CallEvent(CallEvent.CallEventType.HANGUP).setHandled(muted));

		if (enabled) {
			// The user alert counts as on only when muteVolume is enabled and the snapshot holds
			// true; a missing or null value means false.
			Boolean userAlert = Boolean.FALSE;
			if (this.muteVolumeEnabled.isEnabled() && this.registry.contains("userAlertOn")) {
				final Boolean stored = this.registry.getBoolean("userAlertOn");
				if (stored != null) {
					userAlert = stored;
				}
			}

			if (userAlert && backgrounded) {
				this.callbacks.onEnabledChanged(false);
			}

			if (backgrounded) {
				this.stateMachine.handleEvent(new EndPermittedCallEvent());
				if (!this.stateMachine.getConfig().isRegulating()) {
					this.tryNotifyUser(false, true, 0);
				}

				this.endSession();
			} else if (held) {
				this.notifyUser(true, 0);
			}
		}

		this.callbacks.onCallEnded();
	}

	void stopAlert() {
		this.callbacks.onStopped();
	}

	void clearViolationTimer() {
		if (this.violationTimer != null) {
			TimerScheduler.getInstance().remove(this.violationTimer);
			this.violationTimer = null;
		}
	}

	void showApprovedAction(final String packageName) {
		this.stateMachine.handleEvent(new ApprovedActionInvokedEvent());
		this.callbacks.onIdentifierReceived(packageName);
	}

	/**
	 * The remote number is read before anything changes call state. With MCE enabled the call is
	 * marked muted and the connection reported off. An auto-reply is then attempted for the
	 * number, which sendAutoReply skips when it is empty.
	 */
	void onCallEnded() {
		final String remoteNumber = this.callState.getCallState().getRemoteNumber();
		if (this.mceEnabler.isEnabled()) {
			this.callState.getCallState().setMuted(true);
			this.callbacks.onConnectionChanged(false);
		}

		this.tryNotifyUser(false, true, 0);

		this.sendAutoReply(remoteNumber);
	}

	/**
	 * Both EOD visibility switches are sent only while EOD is enabled.
	 */
	void disableEod() {
		if (this.eodEnabled.isEnabled()) {
			this.callbacks.onVisibilityChanged(false);
		}
	}

	/**
	 * Only overwrites an existing snapshot and never creates one. The alert is muted again when
	 * muteVolume is on and regulate did not leave it on.
	 */
	void setUserAlert(final boolean checkState) {
		if (this.registry.contains("userAlertOn")) {
			this.registry.putBoolean("userAlertOn", checkState);
			this.registry.persist("userAlertOn");

			if (this.muteVolumeEnabled.isEnabled() && !this.userAlertEnabled) {
				this.callbacks.onEnabledChanged(false);
			}
		}
	}

	void enableEod() {
		if (this.eodEnabled.isEnabled()) {
			this.callbacks.onVisibilityChanged(true);
		}
	}

	/**
	 * Posts "EodAbused" before regulate posts "Regulate". The CallInfo matches startRegulation
	 * except the EOD flag is false and the eleventh argument is true.
	 */
	void onEodAbused() {
		this.sendMsg(EventChannel.EVENTS, new DisplayName("EodAbused"));
		this.regulate(
				new CallSink.CallInfo(this.speedPromptEnabled.isEnabled(), this.speedPromptThreshold.getString(), this.passengerCallTimeout.getString(),
						this.notifyBlockSeconds.getString(), false, this.eodDelay.getString(),
						this.seatbeltAlert.isEnabled() && LibraryLoader.getLibrary().getStorage().isCompressed(), this.eodBackoff.getString(),
						this.callMessage.getString(),
						this.promptStyle.getString(), true,
						this.pistDelay.getString(), this.mceEnabler.isEnabled(), this.callInHandsfree.isEnabled(), this.handsFreeOn.isEnabled() | this.handsFreeOnCarKit.isEnabled(), this.secondaryBtTimeout.getString(), this.promptStyleAlt.getString(), this.answerAlertEnabled.isEnabled(),
						this.answerAlertLabel.getString(), this.forceEndEnabled.isEnabled(), this.approvedDialFilter.getString(), this.activeOmce.getInt() == 3, this.alertTopPosition.isEnabled() ? CallSink.CallInfo.CallEdge.TOP : CallSink.CallInfo.CallEdge.BOTTOM, this.speedPromptEnabled.isEnabled() || this.eodEnabled.isEnabled(), this.stopTimeout.getString()));
	}

	void onForegroundNotice() {
	}

	/**
	 * A delayed resume passes 5000 as the delay, otherwise 0.
	 */
	void resumeNotify(final boolean delayed) {
		this.tryNotifyUser(false, true, delayed ? 5000 : 0);
	}

	/**
	 * Waiting is set from incoming handsfree or the call filter even when the config is disabled,
	 * but state machine events need an enabled config. For a permitted call a saved user alert is
	 * switched back on, and handleHangup switches it off again for backgrounded calls. The RINGING
	 * event carries both reasons.
	 */
	void handleRinging(final long timestamp) {
		final boolean callIn = this.isCallIn();
		final boolean numberAllowed = this.isNumberAllowed(this.callState.getCallState().getRemoteNumber());
		final boolean waiting = callIn || numberAllowed;
		final boolean enabled = this.stateMachine.getConfig().isEnabled();

		this.callState.getCallState().setWaiting(waiting);
		if (enabled) {
			if (waiting) {
				Boolean userAlert = Boolean.FALSE;
				if (this.muteVolumeEnabled.isEnabled() && this.registry.contains("userAlertOn")) {
					final Boolean stored = this.registry.getBoolean("userAlertOn");
					if (stored != null) {
						userAlert = stored;
					}
				}

				if (userAlert) {
					this.callbacks.onEnabledChanged(true);
				}

				this.stateMachine.handleEvent(new PermittedCallEvent());
			} else {
				this.stateMachine.handleEvent(new RestrictedCallEvent());
			}
		}

		this.callbacks.onActiveChanged(true);

		this.publish("com.cogosense.policy.policy.call",
				new CallEvent(CallEvent.CallEventType.RINGING, this.callState.getCallState().getRemoteNumber(), callIn, numberAllowed));
	}

	/**
	 * The PhoneGuard is released before the event is posted and regulation is lifted.
	 */
	void onEmergency() {
		PhoneGuard.getInstance().release();
		this.sendMsg(EventChannel.EVENTS, new DisplayName("Emergency"));
		this.deregulate();
	}

	void onOverrideEvent() {
		this.sendMsg(EventChannel.EVENTS, new DisplayName("Override"));
		this.deregulate();
	}

	/**
	 * Records the passenger role before deregulating, so listeners on passengerState see it first.
	 */
	void onPassenger() {
		this.passengerState.setInt(OccupantRole.PASSENGER.code());
		this.sendMsg(EventChannel.EVENTS, new DisplayName("Passenger"));
		this.deregulate();
	}

	/**
	 * The message classes below are enqueued to this task and dispatched in handleUnknownMessage,
	 * each to a single handler.
	 */
	static class ApprovedAppEvent extends TaskMessage {

	}

	static class DrivingModeEvent extends TaskMessage {

		final boolean backlightOn;

		DrivingModeEvent(final boolean backlightOn) {
			this.backlightOn = backlightOn;
		}
	}

	static class CarKitEvent extends TaskMessage {

	}

	static class BacklightOffEvent extends TaskMessage {

	}

	static class SecurityEvent extends TaskMessage {

	}

	/**
	 * Its three fields are passed unchanged to postCallLog as event, ts and duration.
	 */
	static class CallStartEvent extends TaskMessage {

		String label;
		long durationMillis;
		int count;

		CallStartEvent(final String label, final long durationMillis, final int count) {
			this.label = label;
			this.durationMillis = durationMillis;
			this.count = count;
		}
	}

	static class PermissionChangeEvent extends TaskMessage {

		final String permission;
		final PermissionState state;

		PermissionChangeEvent(final String permission, final PermissionState state) {
			this.permission = permission;
			this.state = state;
		}
	}

	static class ViolationStartEvent extends TaskMessage {

	}

	static class ServiceSignalEvent extends TaskMessage {

		final String signal;

		ServiceSignalEvent(final String signal) {
			this.signal = signal;
		}
	}

	static class ServiceStateEvent extends TaskMessage {

		final String key;
		final String value;

		ServiceStateEvent(final String key, final String value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Abstract, so only concrete subclasses are sent. Its two fields feed startApprovedAppWatch.
	 */
	abstract static class ServiceRequestEvent extends TaskMessage {

		String packageName;
		String appName;
	}

	/**
	 * Same shape as SignalEvent but dispatched differently: this one becomes a TaskLaunchedEvent,
	 * and the watcher sends it on the first tick that finds the package.
	 */
	static class IntSignalEvent extends TaskMessage {

		final String key;
		final int value;

		IntSignalEvent(final String key, final int value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Sent on the watcher's second tick with the key present and turned into a TaskActiveEvent.
	 */
	static class SignalEvent extends TaskMessage {

		final String key;
		final int value;

		SignalEvent(final String key, final int value) {
			this.key = key;
			this.value = value;
		}
	}

	/**
	 * Sent when the watched package key disappears and turned into a TaskTerminatedEvent.
	 */
	static class FlagEvent extends TaskMessage {

		final String name;

		FlagEvent(final String name) {
			this.name = name;
		}
	}

	static class TamperCheckEvent extends TaskMessage {

	}

	static class PassengerEvent extends TaskMessage {

	}

	static class RegulationEvent extends TaskMessage {

		PolicyBase policy;

		RegulationEvent(final PolicyBase policy) {
			this.policy = policy;
		}
	}

	/**
	 * The names passed to TaskTimer here are the case labels in handleTimer.
	 */
	private static class ViolationTimeoutTask extends TaskTimer {

		ViolationTimeoutTask(final TaskId taskId) {
			super("violationTimeout", taskId);
		}
	}

	private static class ApprovedAppTask extends TaskTimer {

		ApprovedAppTask(final TaskId taskId) {
			super("approvedAppWatcher", taskId);
		}
	}

	private static class LimitCallTask extends TaskTimer {

		LimitCallTask(final TaskId taskId) {
			super("limitCallWhileDriving", taskId);
		}
	}

	/**
	 * Attached to the GPS schedule made by sendAutoReply; each delivered sample flushes the
	 * pending auto-replies.
	 */
	private static class OutboundMessageListener implements SampleListener {

		final DrivingPolicy policy;

		OutboundMessageListener(final DrivingPolicy policy) {
			this.policy = policy;
		}

		@Override
		public void onSensorData(final SensorData sensorData, final int first, final int second) {
			this.policy.flushPendingSms(sensorData, first, second);
		}
	}

	/**
	 * Attached to mceEnabler and keeps the four call-event subscriptions in step with it.
	 * onValueChanged always registers, onNotify registers when the value is true and unregisters
	 * otherwise, and onUnchanged unregisters.
	 */
	class CallEventListener extends RegistryListener {

		@Override
		public boolean onValueChanged() {
			LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.call.in", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.call.out", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.call.connect", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.call.disconnect", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
			return true;
		}

		@Override
		public void onNotify() {
			if (this.getValue().getBoolValue()) {
				LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.call.in", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
				LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.call.out", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
				LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.call.connect", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
				LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.call.disconnect", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
				return;
			}

			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.call.in", DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.call.out", DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.call.connect", DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.call.disconnect", DrivingPolicy.this);
		}

		@Override
		public boolean onUnchanged() {
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.call.in", DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.call.out", DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.call.connect", DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.call.disconnect", DrivingPolicy.this);
			return true;
		}
	}

	/**
	 * Same pattern as CallEventListener, applied to mtmeEnabler and the two SMS events.
	 */
	class SmsEventListener extends RegistryListener {

		@Override
		public boolean onValueChanged() {
			LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.sms.in", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.sms.out", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
			return true;
		}

		@Override
		public void onNotify() {
			if (this.getValue().getBoolValue()) {
				LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.sms.in", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
				LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.sms.out", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
				return;
			}

			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.sms.in", DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.sms.out", DrivingPolicy.this);
		}

		@Override
		public boolean onUnchanged() {
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.sms.in", DrivingPolicy.this);
			LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.sms.out", DrivingPolicy.this);
			return true;
		}
	}

	/**
	 * Registers the bluetooth-service event only while bit 0 of bleServiceConnected is set. The
	 * connected field keeps registration and unregistration from repeating; a value of 3 registers
	 * once, and a later 2 unregisters.
	 */
	private class BluetoothEventListener extends RegistryListener {

		private boolean connected;

		private boolean isBluetoothOn() {
			return (this.getValue().getIntValue() & 0x1) == 0x1;
		}

		@Override
		public boolean onValueChanged() {
			this.onNotify();
			return true;
		}

		@Override
		public void onNotify() {
			final boolean bluetoothOn = this.isBluetoothOn();
			if (this.connected != bluetoothOn) {
				if (bluetoothOn) {
					LibraryLoader.getLibrary().getExecutor().registerWith("com.drarotec.event.service.bluetooth", DrivingPolicy.this.getTaskId(), DrivingPolicy.this);
				} else {
					LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.service.bluetooth", DrivingPolicy.this);
				}
				this.connected = bluetoothOn;
			}
		}

		/**
		 * Unregisters if registered, leaving connected unchanged.
		 */
		@Override
		public boolean onUnchanged() {
			if (this.connected) {
				LibraryLoader.getLibrary().getExecutor().unregister("com.drarotec.event.service.bluetooth", DrivingPolicy.this);
			}
			return true;
		}
	}

	/**
	 * Registered with EventDispatcher for the BSAFE task in isOpen. It attaches the filter
	 * listeners when that task starts and removes every listener on both filters when it stops.
	 */
	private class ServiceHooks implements TaskListener {

		private final ContactsListListener contactsList;
		private final DndAppListener dndList;

		ServiceHooks() {
			this.contactsList = new ContactsListListener();
			this.dndList = new DndAppListener();
		}

		@Override
		public void onStart(final ManagedTask managedTask) {
			DrivingPolicy.this.approvedCallFilter.addListener(DrivingPolicy.this.getTaskId(), this.contactsList);
			DrivingPolicy.this.approvedPackageFilter.addListener(DrivingPolicy.this.getTaskId(), this.dndList);
		}

		@Override
		public void onStop() {
			DrivingPolicy.this.approvedCallFilter.removeListeners();
			DrivingPolicy.this.approvedPackageFilter.removeListeners();
		}
	}

	/**
	 * A change of the contacts whitelist reloads the config through stopDriving.
	 */
	private class ContactsPolicyListener extends RegistryListener {

		DrivingPolicy owner;

		ContactsPolicyListener(final DrivingPolicy owner) {
			this.owner = owner;
		}

		@Override
		public void onNotify() {
			this.owner.stopDriving();
		}
	}

	class FluxContextListener extends RegistryListener {

		DrivingPolicy owner;

		FluxContextListener(final DrivingPolicy owner) {
			this.owner = owner;
		}

		@Override
		public void onNotify() {
			this.owner.onFluxStateChanged();
		}
	}

	/**
	 * Declared static, so it reaches the policy only through its owner field.
	 */
	private static class DrivingStateListener extends RegistryListener {

		DrivingPolicy owner;

		DrivingStateListener(final DrivingPolicy owner) {
			this.owner = owner;
		}

		@Override
		public void onNotify() {
			this.owner.onDrivingStateChanged();
		}
	}

	/**
	 * Attached to passengerAlertEnabled in isOpen, so turning passenger alerts on or off
	 * recomputes activeOmce.
	 */
	private class OmceListener extends RegistryListener {

		@Override
		public boolean onValueChanged() {
			this.onNotify();
			return true;
		}

		@Override
		public void onNotify() {
			DrivingPolicy.this.updateVolume();
		}
	}

	/**
	 * Attached to omceMode in isOpen, so a mode change recomputes activeOmce.
	 */
	private class ActiveOmceListener extends RegistryListener {

		@Override
		public boolean onValueChanged() {
			this.onNotify();
			return true;
		}

		@Override
		public void onNotify() {
			DrivingPolicy.this.updateVolume();
		}
	}

	/**
	 * Watches the approved package filter and passes a locale-prefixed list of bundle ids to
	 * StateQuery.hasTag; hasTag's result is ignored. A top-level parse error is logged and nothing
	 * is sent.
	 */
	private class DndAppListener extends RegistryListener {

		StateQuery query = new StateQuery(EventChannel.POLICY);

		@Override
		public boolean onValueChanged() {
			try {
				this.query.hasTag(this.buildPackageList(new json.JsonArray(this.getValue().getStringValue())));
			} catch (json.JsonException ex) {
				DrivingPolicy.this.logger.error(this, "unable to parse DND app package list: " + this.getValue().getStringValue(), ex);
			}
			return true;
		}

		@Override
		public void onNotify() {
			try {
				this.query.hasTag(this.buildPackageList(new json.JsonArray(this.getValue().getStringValue())));
			} catch (json.JsonException ex) {
				DrivingPolicy.this.logger.error(this, "unable to parse DND app package list: " + this.getValue().getStringValue(), ex);
			}
		}

		/**
		 * Starts with the locale code and appends ";" plus each non-empty bundleId. For example,
		 * with locale code xx and entries "a.b" and "c.d", the result is "xx;a.b;c.d". An entry
		 * that fails to parse is logged and skipped without aborting the list.
		 */
		String buildPackageList(final json.JsonArray jsonArray) {
			final StringBuilder sb = new StringBuilder(SessionUtils.getLocaleCode());
			for (int i = 0; i < jsonArray.length(); ++i) {
				json.JsonObject entry;
				try {
					entry = jsonArray.getObject(i);
				} catch (json.JsonException ex) {
					DrivingPolicy.this.logger.error(this, "unable to parse app package list, error: ", ex);
					continue;
				}

				final String bundleId = entry.optString("bundleId");
				if (!SessionUtils.isNullOrEmpty(bundleId)) {
					sb.append(';');
					sb.append(bundleId);
				}
			}
			return sb.toString();
		}
	}

	/**
	 * Watches the approved call filter and passes the contacts' display names to
	 * StateQuery.isNamed. A top-level parse error is logged and nothing is sent.
	 */
	private class ContactsListListener extends RegistryListener {

		StateQuery query = new StateQuery(EventChannel.POLICY);

		@Override
		public boolean onValueChanged() {
			try {
				this.query.isNamed(this.buildContactNames(new json.JsonArray(this.getValue().getStringValue())));
			} catch (json.JsonException ex) {
				DrivingPolicy.this.logger.error(this, "unable to parse contacts list: " + this.getValue(), ex);
			}
			return true;
		}

		@Override
		public void onNotify() {
			try {
				this.query.isNamed(this.buildContactNames(new json.JsonArray(this.getValue().getStringValue())));
			} catch (json.JsonException ex) {
				DrivingPolicy.this.logger.error(this, "unable to parse contacts list: " + this.getValue(), ex);
			}
		}

		/**
		 * Joins display names with ";" and no leading separator. Entries without a "name" are
		 * skipped, and unparsable entries are logged and skipped. For example, entries with names
		 * A and B around one with only a number give "A;B".
		 */
		String buildContactNames(final json.JsonArray jsonArray) {
			String names = "";
			for (int i = 0; i < jsonArray.length(); ++i) {
				json.JsonObject entry;
				try {
					entry = jsonArray.getObject(i);
				} catch (json.JsonException ex) {
					DrivingPolicy.this.logger.error(this, "unable to parse contacts list, error: ", ex);
					continue;
				}

				if (entry.has("name")) {
					json.JsonObject nameEntry;
					try {
						nameEntry = entry.getObject("name");
					} catch (json.JsonException ex) {
						DrivingPolicy.this.logger.error(this, "unable to parse contact to get name, error: ", ex);
						continue;
					}

					if (!names.isEmpty()) {
						names = names.concat(";");
					}

					names = names.concat(nameEntry.optString("displayName"));
				}
			}

			DrivingPolicy.this.logger.info(this, "whitelist contact names for beacon: " + names);

			return names;
		}
	}
}
