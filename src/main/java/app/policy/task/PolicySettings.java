package app.policy.task;

import app.registry.PersistedValue;

/**
 * The hands-free state that the driving policy keeps in the registry: a headset, or a car kit.
 */
final class PolicySettings {
    private static PolicySettings instance;

    private final PersistedValue handsFreeOn = new PersistedValue("handsFreeOn", false);
    private final PersistedValue handsFreeOnCarKit = new PersistedValue("handsfreeOnCarKit", false);

    private PolicySettings() {
    }

    static synchronized PolicySettings getInstance() {
        if (instance == null) {
            instance = new PolicySettings();
        }
        return instance;
    }

    boolean isHandsfreeEnabled() {
        return this.handsFreeOn.isEnabled();
    }

    boolean isHandsfreeDefault() {
        return this.handsFreeOnCarKit.isEnabled();
    }
}
