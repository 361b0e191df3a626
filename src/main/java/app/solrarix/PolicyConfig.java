package app.solrarix;

import app.defect.AppLogger;
import app.registry.PersistedValue;
import config.Constants;

/**
 * Holds the persisted timeouts and runtime flags; all flags start false except enabled.
 */
public class PolicyConfig {
    private AppLogger logger = new AppLogger(Constants.LOG_TAG);

    // Persisted policy configuration stored under the PCP key
    private PersistedValue pcpEndpoint = new PersistedValue("PCP", "{}");
    /**
     * These defaults apply until loadConfig finds stored values.
     */
    private long maxWaitMillis = 5000L;
    private long timeoutMillis = 2000L;

    private boolean active = false;
    private boolean configured = false;
    private boolean enabled = true;
    private boolean halted = false;
    private boolean driving = false;
    private boolean inCall = false;
    private boolean locked = false;
    private boolean screenOn = false;
    private boolean ringerEnabled = false;
    private boolean unlockPending = false;
    private boolean passengerPresent = false;
    private boolean regulating = false;
    private boolean focused = false;
    private boolean visible = false;
    private boolean approving = false;


    // Constructor loads policy configuration from persisted storage
    PolicyConfig(){
        loadConfig();
    }

    boolean isPassengerPresent(){
        return passengerPresent;
    }

    boolean isActive(){
        return active;
    }

    boolean isInCall(){
        return inCall;
    }

    boolean isHalted(){
        return halted;
    }

    public boolean isRegulating(){
        return regulating;
    }

    boolean isDriving(){
        return driving;
    }

    boolean isEnabled(){
        return enabled;
    }

    boolean isLocked(){
        return locked;
    }

    boolean isConfigured(){
        return configured;
    }

    long getTimeoutMillis(){
        return timeoutMillis;
    }

    long getMaxWaitMillis(){
        return maxWaitMillis;
    }

    // Loads the timeouts from persisted storage, falling back to the defaults for missing keys
    public void loadConfig(){
        try {
            json.JsonObject stored = new json.JsonObject(pcpEndpoint.getValue()).optObject("tt");
            // When nothing is stored under this entry, the current timeouts stay unchanged.
            if (stored == null) return;

            // A missing key resets the value to its default rather than keeping one loaded
            // earlier.
            if (stored.has("u"))
                maxWaitMillis = stored.getLong("u");
            else
                maxWaitMillis = 5000L;

            if (stored.has("r"))
                timeoutMillis = stored.getLong("r");
            else
                timeoutMillis = 2000L;
        }catch(json.JsonException e){
            logger.error(this, "unaable to decode policy configuration: " + pcpEndpoint.getValue() + " with error: " + e.getMessage());
        }
    }

    void setPassengerPresent(boolean passengerPresent1){
        passengerPresent = passengerPresent1;
    }

    void setActive(boolean active1){
        active = active1;
    }

    void setInCall(boolean inCall1){
        inCall = inCall1;
    }

    /**
     * One-way, since no method here clears halted.
     */
    void halt(){
        halted = true;
    }

    void setRegulating(boolean regulating1){
        regulating = regulating1;
    }

    void setDriving(boolean driving1){
        driving = driving1;
    }

    void setEnabled(boolean enabled1){
        enabled = enabled1;
    }

    void setLocked(boolean locked1){
        locked = locked1;
    }

    /**
     * One-way, since no method here clears configured.
     */
    void markConfigured(){
        configured = true;
    }

    /**
     * Regulation holds while the driving-mode screen is not forced on, no approved action runs,
     * and the screen is off, the device is locked or the app is in front.
     */
    boolean isTampered(){
        return !visible;
    }

    boolean isOverridden(){
        return !approving;
    }

    boolean isNotifying(){
        return !screenOn;
    }

    boolean isAlerting(){
        return locked;
    }

    boolean isBlocking(){
        return focused;
    }

    /**
     * True after the lock state changed while the device was locked with the screen on, until the
     * screen state changes.
     */
    boolean isLockedOut(){
        return unlockPending;
    }

    /**
     * Violations are not notified while an approved action runs.
     */
    boolean isInhibited(){
        return approving;
    }

    void lock(){
        unlockPending = locked && screenOn;
    }

    void reset(){
        unlockPending = false;
    }

    /**
     * True means the screen went dark.
     */
    void setBacklight(boolean dark){
        screenOn = !dark;
    }

    void setFocused(boolean focused1){
        focused = focused1;
    }

    void setVisible(boolean visible1){
        visible = visible1;
    }

    void setApproving(boolean approving1){
        approving = approving1;
    }
}
