/*
 * Turns call and policy happenings into DrivingPolicy event objects and posts each one on the
 * POLICY channel, addressed to the listener task fixed at construction. Each method posts one
 * event type: notifyStart sends ApprovedAppEvent, notifyEnd BacklightOffEvent, notifyAnswer
 * TamperCheckEvent, notifyHangup CarKitEvent, notifyReset ViolationStartEvent and notifyClear
 * SecurityEvent; the rest send the event named after their arguments below. No state is kept
 * besides the listener, so the methods may be called in any order and repeated calls post repeated
 * events.
 */
package app.solrarix;

import app.messages.PermissionState;
import app.sensors.SensorHub;
import app.task.EventDispatcher;
import app.task.TaskId;
import app.config.EventChannel;

/**
 * Posts call and policy notifications to the driving policy on the POLICY channel. Every method
 * looks up the dispatcher again on each call. If the dispatcher is null, the notification is
 * dropped without any error.
 */
public class CallNotifier   {
    /**
     * Target task for every message this notifier posts; it is set once and never changed.
     */
    private TaskId listener;
    /**
     * Selects the lowercase name that notifyService puts in its PermissionChangeEvent;
     * SERVICE_NONE has no case of its own and ends up as "unknown".
     */
    public enum ServiceType { SERVICE_NONE, SERVICE_LOCATION, SERVICE_BACKGROUND, SERVICE_NOTIFICATION, SERVICE_WIFI, SERVICE_ACCELEROMETER}

    public CallNotifier(TaskId listener) {
        this.listener = listener;
    }

    /**
     * Wraps callType and number together in one ServiceStateEvent.
     */
    public void notifyCall(String callType, String number) {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.ServiceStateEvent msg = new DrivingPolicy.ServiceStateEvent(callType, number);
            // send takes the channel, the message and the target task in that order; every method
            // in this class uses the same triple.
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    /**
     * Posts a ServiceSignalEvent holding only the number.
     */
    public void notifyNumber(String number) {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.ServiceSignalEvent msg = new DrivingPolicy.ServiceSignalEvent(number);
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    /**
     * Posts a DrivingModeEvent carrying the on flag.
     */
    public void notifyFlag(boolean on) {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.DrivingModeEvent msg = new DrivingPolicy.DrivingModeEvent(on);
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    public void notifyStart() {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.ApprovedAppEvent msg = new DrivingPolicy.ApprovedAppEvent();
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    public void notifyEnd() {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.BacklightOffEvent msg = new DrivingPolicy.BacklightOffEvent();
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    public void notifyAnswer() {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.TamperCheckEvent msg = new DrivingPolicy.TamperCheckEvent();
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    public void notifyHangup() {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.CarKitEvent msg = new DrivingPolicy.CarKitEvent();
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    public void notifyReset() {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.ViolationStartEvent msg = new DrivingPolicy.ViolationStartEvent();
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    /**
     * The RegulationEvent wraps the given policy object itself.
     */
    public void notifyState(PolicyBase state) {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.RegulationEvent msg = new DrivingPolicy.RegulationEvent(state);
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    /**
     * The name is chosen before the dispatcher check, so the switch runs even when the message is
     * then dropped; a null service throws NullPointerException at the switch. Example:
     * SERVICE_WIFI with state s posts PermissionChangeEvent("wifi", s), and SERVICE_NONE posts
     * PermissionChangeEvent("unknown", s).
     */
    public void notifyService(ServiceType service, PermissionState state) {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        String serviceName;
        switch(service) {
            case SERVICE_LOCATION:
                serviceName = "location";
               break;
            case SERVICE_BACKGROUND:
                serviceName = "background";
                 break;
            case SERVICE_NOTIFICATION:
                serviceName = "notification";
                break;
            case SERVICE_WIFI:
                serviceName = "wifi";
                break;
            case SERVICE_ACCELEROMETER:
                serviceName = "accelerometer";
                break;
            // Reached only by SERVICE_NONE, as every other constant has its own case.
            default:
                serviceName = "unknown";
        }
        if(eventDispatcher != null) {
            DrivingPolicy.PermissionChangeEvent msg = new DrivingPolicy.PermissionChangeEvent(serviceName, state);
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }

    }

    /**
     * Packs message, time and sim unchanged into one CallStartEvent.
     */
    public void notifyTimer(String message, long time, int sim) {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.CallStartEvent msg = new DrivingPolicy.CallStartEvent(message, time, sim);
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    public void notifyPassenger() {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.PassengerEvent msg = new DrivingPolicy.PassengerEvent();
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }

    public void notifyClear() {
        EventDispatcher eventDispatcher = SensorHub.getInstance().getServiceRegistry();
        if(eventDispatcher != null) {
            DrivingPolicy.SecurityEvent msg = new DrivingPolicy.SecurityEvent();
            eventDispatcher.send(EventChannel.POLICY, msg, listener);
        }
    }
}
