package app.permissions;

import app.task.TopicMessage;

/**
 * Published on a permission's topic when the user grants or revokes it.
 */
public class PermissionEvent extends TopicMessage {
    private final boolean granted;
    private final boolean revoked;

    public PermissionEvent(boolean granted, boolean revoked) {
        this.granted = granted;
        this.revoked = revoked;
    }

    public boolean isGranted() {
        return this.granted;
    }

    public boolean isRevoked() {
        return this.revoked;
    }
}
