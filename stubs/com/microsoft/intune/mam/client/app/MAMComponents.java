// Stand-in for the Intune MAM SDK's MAMComponents: no MAM agent is present here, so it has no component to hand out.
package com.microsoft.intune.mam.client.app;

public final class MAMComponents {
    private MAMComponents() {
    }

    /** Returns the SDK's component of the given type, or null when MAM is not active (always, here). */
    public static <T> T get(Class<T> type) {
        return null;
    }
}
