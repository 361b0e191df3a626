/*
 * Fixed set of category constants built on Subsystem, each passing a name string identical to its
 * field name.
 */
package app.tasks2;

import app.defect.Subsystem;

public class TaskCategory extends Subsystem {
    public static final TaskCategory CONTACTS = new TaskCategory("CONTACTS");
    public static final TaskCategory APPS = new TaskCategory("APPS");
    public static final TaskCategory MONITOR = new TaskCategory("MONITOR");
    public static final TaskCategory DPC = new TaskCategory("DPC");
    public static final TaskCategory NOTIFICATIONS = new TaskCategory("NOTIFICATIONS");
    public static final TaskCategory GOOGLE = new TaskCategory("GOOGLE");
    public static final TaskCategory INVITE = new TaskCategory("INVITE");
    public static final TaskCategory UPDATE = new TaskCategory("UPDATE");
    public static final TaskCategory STOPPED = new TaskCategory("STOPPED");
    public static final TaskCategory APPCENTER = new TaskCategory("APPCENTER");

    /**
     * Private, so these ten constants are the only TaskCategory instances, and a new category
     * needs a new constant here.
     */
    private TaskCategory(String name) {
        super(name);
    }
}
