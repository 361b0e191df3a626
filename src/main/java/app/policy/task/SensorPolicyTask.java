/*
 * Turns Bluetooth beacon manager callbacks into messages for the reporting task. Found and
 * address-changed callbacks send an ASSOCIATE_DEVICE Measurement and quit sends
 * DISASSOCIATE_DEVICE, each only for a non-empty address; removal and samples send Identifier
 * messages. On open the task attaches to the beacon task if it already exists and also watches for
 * that task starting, so it is attached either way; close detaches both.
 */
package app.policy.task;

import app.defect.AppLogger;
import app.event.EventType;
import app.event.Identifier;
import app.event.Measurement;
import app.task.EventDispatcher;
import app.task.ManagedTask;
import app.task.Message2;
import app.task.TaskId;
import app.util.Longs;

import acorn.core.SessionUtils;

import ble.beacon.BleBeaconManager;
import ble.beacon.ConnectionListener;

import config.LogTags;
import config.TaskIds;

public class SensorPolicyTask extends ManagedTask implements ConnectionListener {

    private final AppLogger       logger          = new AppLogger(LogTags.SENSOR_POLICY);
    /**
     * Registers this task with the beacon manager whenever the BSAFE task starts.
     */
    private final BeaconTaskListener listener     = new BeaconTaskListener();

    public SensorPolicyTask() {
        super(TaskIds.SENSOR_POLICY);
    }

    private void registerWith(BleBeaconManager manager) {

        if (manager != null) {
            manager.addListener(this);
        }
    }

    @Override
    public void onAddressChanged(String address) {
        if (!SessionUtils.isNullOrEmpty(address)) {
            Measurement event = new Measurement(EventType.ASSOCIATE_DEVICE, address);
            sendMsg(TaskIds.REPORTING, event);
        }
    }

    @Override
    protected void handleUnknownMessage(TaskId source, Message2 msg) {
        logger.warn(this, "Unrecognized message: source task = "
                              + source.getName()
                              + " message type = "
                              + msg.getClass().getName());
    }

    @Override
    public void onFound(String address) {
        if (!SessionUtils.isNullOrEmpty(address)) {
            Measurement event = new Measurement(EventType.ASSOCIATE_DEVICE, address);
            sendMsg(TaskIds.REPORTING, event);
        }
    }

    @Override
    public void onRemoved(String address) {
        // Unlike the other address callbacks, removal sends its Identifier without checking the
        // address for emptiness.
        Identifier event = new Identifier(address);
        sendMsg(TaskIds.REPORTING, event);
    }

    @Override
    public void onQuit(String address) {
        if (!SessionUtils.isNullOrEmpty(address)) {
            Measurement event = new Measurement(EventType.DISASSOCIATE_DEVICE, address);
            sendMsg(TaskIds.REPORTING, event);
        }
    }

    @Override
    public void onSample(long address, int connTime, int mode) {
        // The numeric address becomes text through Longs.toUnsignedString and travels with the
        // connection time and mode.
        Identifier event = new Identifier(Longs.toUnsignedString(address), connTime, mode);
        sendMsg(TaskIds.REPORTING, event);
    }

    /**
     * Nothing is reported when the manager is ready or times out.
     */
    @Override
    public void onReady() {

    }

    @Override
    public void onTimeout(String address, long timeout) {

    }

    @Override
    public boolean isOpen() {

        if (!super.isOpen()) {
            return false;
        }

        EventDispatcher dispatcher = EventDispatcher.getInstance();

        // The task registered under BSAFE is cast to BleBeaconManager; a null result just skips
        // attaching here, leaving it to the task listener.
        BleBeaconManager manager = (BleBeaconManager) dispatcher.getTask(TaskId.BSAFE);

        if (manager != null) {
            manager.addListener(this);
        }

        EventDispatcher.getInstance().addTaskListener(TaskId.BSAFE, listener);

        return true;
    }

    @Override
    public boolean close(boolean forceClose) {

        if (!super.close(forceClose)) {
            return false;
        }

        // Drops both registrations made in isOpen, but only after super.close succeeds.
        EventDispatcher dispatcher = EventDispatcher.getInstance();

        BleBeaconManager manager = (BleBeaconManager) dispatcher.getTask(TaskId.BSAFE);

        if (manager != null) {
            // removeListener is called only when the task is still found; the task listener is
            // removed regardless.
            manager.removeListener(this);
        }

        EventDispatcher.getInstance().removeTaskListener(TaskId.BSAFE, listener);

        return true;
    }

    private class BeaconTaskListener implements app.task.TaskListener {

        BeaconTaskListener() {}

        @Override
        public void onStart(ManagedTask task) {
            // The started task is cast to BleBeaconManager and passed to registerWith, which
            // ignores null.
            registerWith((BleBeaconManager) task);
        }

        @Override
        public void onStop() {

        }

    }

}
