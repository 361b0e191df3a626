/*
 * Mutable record of a label, a duration in milliseconds and a count; its fields are
 * package-visible.
 */
package app.event;

import app.task.Message2;

public class Segment extends Message2 {
    String label;
    long durationMillis;
    int count;

    public Segment(String label, long durationMillis, int count) {
        super();
        this.label = label;
        this.durationMillis = durationMillis;
        this.count = count;
    }

    String getLabel() {
        return label;
    }

    int getCount() {
        return count;
    }

    long getDurationMillis() {
        return durationMillis;
    }
}
