/*
 * Holds a display name and substitutes "Unknown" when it is null.
 */
package app.event;

import app.task.Message2;

public class DisplayName extends Message2 {
    private String name;

    public DisplayName(String name) {
        this.name = name;
    }

    final String getDisplayName() {
        // Only null gets the fallback; an empty string is returned as is.
        if (this.name == null) {
            return "Unknown";
        }
        return this.name;
    }
}
