/*
 * Abstract message that gives a source conformance level, a kind and a detail string through
 * package-private accessors.
 */
package app.event;

import app.messages.ConformanceLevel;
import app.task.Message2;

public abstract class Descriptor extends Message2 {
    abstract ConformanceLevel getSource();

    abstract String getKind();

    abstract String getDetail();
}
