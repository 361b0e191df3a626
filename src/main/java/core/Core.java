package core;

import acorn.core.AcornManager;
import app.registry.PersistedValue;

import com.drarotec.policy.permissions.CogDeviceAdmin;

/**
 * The engine as the server's push commands reach it: its own push messages, its activation, and
 * pausing and resuming it, as an administrator (the engine) or as a reason (its updates).
 */
public class Core {

    /** True when the engine took the message as its own. */
    public boolean handleMessage(String message) {
        AcornManager acorn = AcornManager.getInstance();
        return acorn != null && acorn.handlePushMessage(message);
    }

    /** Activated once the server has provisioned this device. */
    public boolean isActivated() {
        return new PersistedValue("provisionedState", 0).isNonZero();
    }

    /** The server may pause and resume the engine only on a managed device. */
    public boolean isRemoteControlEnabled() {
        return CogDeviceAdmin.isMdpcEnabled();
    }

    public void pause(String administratorId) {
        AcornManager acorn = AcornManager.getInstance();
        if (acorn != null) {
            acorn.registerAdmin(administratorId);
            acorn.pauseByAdmin(administratorId);
        }
    }

    public void resume(String administratorId) {
        AcornManager acorn = AcornManager.getInstance();
        if (acorn != null) {
            acorn.registerAdmin(administratorId);
            acorn.resumeByAdmin(administratorId);
        }
    }

    public void pauseUpdates(String reasonId) {
        AcornManager acorn = AcornManager.getInstance();
        if (acorn != null) {
            acorn.registerReason(reasonId);
            acorn.pauseByReason(reasonId);
        }
    }

    public void resumeUpdates(String reasonId) {
        AcornManager acorn = AcornManager.getInstance();
        if (acorn != null) {
            acorn.registerReason(reasonId);
            acorn.resumeByReason(reasonId);
        }
    }
}
