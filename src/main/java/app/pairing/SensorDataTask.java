package app.pairing;

import acorn.core.AcornManager;
import acorn.core.FluxStateController;
import acorn.core.LibraryLoader;
import app.common.TaskSettings;
import app.registry.PersistedValue;
import app.registry.RegistryListener;
import app.task.ManagedTask;
import flux.CombinedEventDetector;
import flux.DefaultFluxSettings;
import flux.EventEngine;
import flux.FluxSensor;
import json.JsonException;
import json.JsonObject;
import sensor.SampleListener;
import sensor.Schedule;
import sensor.SensorData;
import statemachine.StateEvent;

/**
 * Runs the flux engine on GPS fixes. A schedule on the engine's GPS sensor reads each batch as the
 * current flux state asks (delay, batch size, read timeout); the combined detector turns a batch
 * into a flux event for the flux sensor, and each change of the sensor's moving flag is published
 * as a drive start or stop.
 */
public class SensorDataTask extends ManagedTask implements SampleListener {
    private final FluxSensor flux = new FluxSensor(new DefaultFluxSettings(LibraryLoader.getLibrary().getNetworkInfo()));
    private final EventEngine detector = new CombinedEventDetector(this.flux);
    private final FluxStateController drive = new FluxStateController(getTaskId());
    private final RegistryListener movingListener = new MovingListener();
    private Schedule schedule;
    private boolean primed;

    public SensorDataTask() {
        super(TaskSettings.SENSOR_DATA);
    }

    @Override
    public boolean isOpen() {
        if (!super.isOpen()) {
            return false;
        }
        try {
            this.flux.applyConfig(new JsonObject(new PersistedValue("FluxCfg", "{}").getString()));
        } catch (JsonException e) {
            this.flux.applyConfig(new JsonObject());
        }
        this.flux.start();
        this.flux.saveMoving(this.movingListener);
        scheduleBatch();
        return true;
    }

    @Override
    public boolean close(boolean forceClose) {
        if (!super.close(forceClose)) {
            return false;
        }
        if (this.schedule != null && AcornManager.getInstance() != null) {
            AcornManager.getInstance().removeSchedule(this.schedule);
        }
        this.flux.stop();
        return true;
    }

    @Override
    public void onSensorData(SensorData data, int offset, int count) {
        if (!this.primed) {
            this.primed = true;
            this.detector.resetState(data);
        }
        StateEvent event = this.detector.computeEvent(data, offset, count);
        if (event != null) {
            this.flux.process(event, data);
        }
        if (offset == count) {
            scheduleBatch();
        }
    }

    private void scheduleBatch() {
        AcornManager engine = AcornManager.getInstance();
        if (engine != null) {
            this.schedule = new Schedule(this.flux.getSampleRate(), this.flux.getSampleSize(),
                    this.flux.getReadTimeout(), false, "flux", getTaskId(), this);
            engine.addSchedule(this.schedule, true);
        }
    }

    /**
     * Moving 1 starts a drive and 0 ends it; -1 (state unknown) publishes nothing.
     */
    private class MovingListener extends RegistryListener {
        @Override
        public boolean onValueChanged() {
            onNotify();
            return true;
        }

        @Override
        public void onNotify() {
            int moving = getValue().getIntValue();
            if (moving == 1) {
                SensorDataTask.this.drive.activateFlux();
            } else if (moving == 0) {
                SensorDataTask.this.drive.deactivateFlux();
            }
        }
    }
}
