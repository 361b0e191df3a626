/*
 * Fixed set of task identifiers, each created once as a constant that hands its name string to
 * TaskId.
 */
package app.tasks2;

import app.task.TaskId;

public class AgsTask extends TaskId {
    public static final AgsTask TASK_SENSOR = new AgsTask("AGS_TASK_SENSOR");
    public static final AgsTask TASK_SMS = new AgsTask("AGS_TASK_SMS");
    public static final AgsTask LIFECYCLE_MANAGER = new AgsTask("AGS_LIFECYCLE_MANAGER");
    public static final AgsTask FFT = new AgsTask("AGS_FFT");
    public static final AgsTask MOVEMENT = new AgsTask("AGS_MOVEMENT");
    public static final AgsTask SONIM_POLICY = new AgsTask("AGS_SONIM_POLICY");
    public static final AgsTask TASK_DEVICE_LOCK = new AgsTask("AGS_TASK_DEVICE_LOCK");
    public static final AgsTask TASK_PERMISSIONS = new AgsTask("AGS_TASK_PERMISSIONS");
    public static final AgsTask COG_TASK_CONTACTS = new AgsTask("COG_TASK_CONTACTS");
    public static final AgsTask COG_TASK_APPS = new AgsTask("COG_TASK_APPS");

    /**
     * Private, so the ten constants here are the only instances. Most of the name strings add an
     * AGS_ prefix that the field name lacks.
     */
    private AgsTask(String name) {
        super(name);
    }
}
