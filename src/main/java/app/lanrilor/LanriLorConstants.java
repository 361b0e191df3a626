/*
 * Known agent package names and their display labels, held in parallel arrays: entry i of
 * PACKAGE_LABELS labels entry i of AGENT_PACKAGES.
 */
package app.lanrilor;

public abstract class LanriLorConstants {
    public static final String[] AGENT_PACKAGES = new String[]{"com.lanrilor.androidagent", "com.lanrilor.vmworkspace", "com.lanrilor.androidagent.connect", "com.lanrilor.workspace", "com.lanrilor.workspace.connect"};
    public static final String[] PACKAGE_LABELS = new String[]{"Agent", "Workspace ONE", "Agent(Connect)", "Workspace", "Workspace(Connect)"};
}
