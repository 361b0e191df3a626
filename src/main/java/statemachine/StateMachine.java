package statemachine;

import android.os.Handler;
import android.os.Looper;
import app.defect.AppLogger;
import app.registry.ConfigValue;
import app.registry.Registry;
import app.registry.RegistryListener;
import java.util.HashSet;
import java.util.Set;

/**
 * Runs states: each processed event moves the current state along its transition and enters the
 * target. A timed entry fires the state's timeout event unless the state is left first. The values
 * of the keys the machine registers live in the registry as "NAME.key".
 */
public abstract class StateMachine {
    protected final AppLogger log;
    private final String name;
    private final Set<String> keys = new HashSet<>();
    private final Handler timers = new Handler(Looper.getMainLooper());
    private State current;
    private int entries;

    protected StateMachine(String name, AppLogger log) {
        this.name = name;
        this.log = log;
    }

    public String getName() {
        return this.name;
    }

    protected synchronized void setInitialState(State state) {
        this.entries++;
        this.current = state;
        state.enter(null, null);
    }

    public synchronized StateResult process(StateEvent event, Object data) {
        if (this.current == null) {
            return idle();
        }
        State next = this.current.handleEvent(event, data);
        if (next == null) {
            this.log.info(this, this.name + ": " + event + " not handled in " + this.current);
            return StateResult.UNHANDLED;
        }
        this.timers.removeCallbacksAndMessages(null);
        this.entries++;
        this.current = next;
        next.enter(event, data);
        return StateResult.TRANSITION;
    }

    protected StateResult idle() {
        return StateResult.IDLE;
    }

    public synchronized void stop() {
        this.timers.removeCallbacksAndMessages(null);
        this.current = null;
    }

    synchronized void startTimer(final StateEvent event, long timeout) {
        final int entry = this.entries;
        this.timers.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (StateMachine.this) {
                    if (entry == StateMachine.this.entries) {
                        process(event, null);
                    }
                }
            }
        }, timeout);
    }

    private String keyOf(String key) {
        return this.name + "." + key;
    }

    protected void register(String key) {
        this.keys.add(key);
    }

    protected void unregister(String key) {
        this.keys.remove(key);
        Registry.getInstance().remove(keyOf(key));
    }

    /**
     * Null while the key is unregistered or holds no value.
     */
    protected ConfigValue lookup(String key) {
        if (!this.keys.contains(key) || !Registry.getInstance().contains(keyOf(key))) {
            return null;
        }
        return Registry.getInstance().getEntry(keyOf(key));
    }

    protected void saveValue(String key, ConfigValue value) {
        if (this.keys.contains(key)) {
            Registry.getInstance().putEntry(keyOf(key), value, true);
        }
    }

    /**
     * The listener is told of each value saved under the key from now on.
     */
    protected void save(String key, RegistryListener listener) {
        Registry.getInstance().attachListener(keyOf(key), listener);
    }

    /**
     * The listener gets the key's current value, if it has one, and later ones.
     */
    protected void load(String key, RegistryListener listener) {
        Registry.getInstance().attachListener(keyOf(key), listener);
    }
}
