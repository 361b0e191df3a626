/*
 * Immutable name with an optional major and minor number pair. The explicit flag tells a pair set
 * on purpose apart from the 0, 0 defaults.
 */
package app.event;

import app.task.Message2;

public class Identifier extends Message2 {
    private final String name;
    private final int major;
    private final int minor;
    private final boolean explicit;

    public Identifier(String name) {
        this.name = name;
        this.major = 0;
        this.minor = 0;
        // Lets callers tell a defaulted 0.0 from an explicit 0.0 built with the three-argument
        // constructor.
        this.explicit = false;
    }

    public boolean hasExplicitValue() {
        return this.explicit;
    }

    public int getMinor() {
        return this.minor;
    }

    public int getMajor() {
        return this.major;
    }

    public String getName() {
        return this.name;
    }

    public Identifier(String name, int major, int minor) {
        this.name = name;
        this.major = major;
        this.minor = minor;
        this.explicit = true;
    }
}
