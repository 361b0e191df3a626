package app.task;

import acorn.core.NamedValue;
import errors.DuplicateTaskIdException;
import java.util.HashMap;

/**
   Names a task. Every instance is registered by name in a global table,
   and a name may be registered only once. Transient ids created at run
   time carry the value 5555 and can be removed again.
 */
public class TaskId
	extends NamedValue {

	/**
	 * These ids are registered during class initialization. Reusing a name throws
	 * DuplicateTaskIdException there.
	 */
	public static final TaskId ANON = new TaskId("AGS_TASK_ANON");
	public static final TaskId TEST = new TaskId("AGS_TASK_TEST");
	public static final TaskId OTA = new TaskId("AGS_TASK_OTA");

	public static final TaskId TRANS = new TaskId("AGS_TASK_TRANS");
	public static final TaskId HTTP0 = new TaskId("AGS_TASK_HTTP0");
	public static final TaskId HTTP1 = new TaskId("AGS_TASK_HTTP1");
	public static final TaskId HTTP2 = new TaskId("AGS_TASK_HTTP2");
	public static final TaskId HTTP3 = new TaskId("AGS_TASK_HTTP3");
	public static final TaskId ACTP = new TaskId("AGS_TASK_ACTP");
	public static final TaskId GPS = new TaskId("AGS_TASK_GPS");
	public static final TaskId CE = new TaskId("AGS_TASK_CE");

	public static final TaskId BUGB = new TaskId("AGS_TASK_BUGB");
	public static final TaskId RES = new TaskId("AGS_TASK_RES");

	public static final TaskId TIMER = new TaskId("AGS_TASK_TIMER");

	public static final TaskId LOGMGR = new TaskId("AGS_TASK_LOGMGR");

	public static final TaskId SYSEVT = new TaskId("AGS_TASK_SYSEVT");
	public static final TaskId REGIONS = new TaskId("AGS_TASK_REGIONS");
	public static final TaskId ACCEL = new TaskId("ACO_TASK_ACCEL");
	public static final TaskId NULLDRIVER = new TaskId("AGS_TASK_NULLDRIVER");
	public static final TaskId BSAFE = new TaskId("ACO_TASK_BSAFE");
	public static final TaskId ACORN = new TaskId("ACO_TASK_ACORN");
	public static final TaskId METRICS = new TaskId("ACO_TASK_METRICS");

	/**
	   Creates and registers a task id; throws if the name is already taken.
	 */
	protected TaskId(String value) {
		super(value);
		final TaskId id = 
			(TaskId)TaskRegistry.registry.put(getName(), this);
		if (id != null) {
			TaskRegistry.registry.put(getName(), id);
			throw new DuplicateTaskIdException(value);
		}
	}

	/**
		Creates a transient id, or returns null if the name is taken.
	 */
	public static TaskId createTransient(String name) {
		if(TaskRegistry.registry.containsKey(name)) return null;
		// Returns null instead of throwing when the name is already taken.
		return new TaskId(name, 5555);
	}

	/**
		Removes the id from the table, but only if the registered
		entry is a transient one.
	 */
	public static void removeTransient(TaskId id) {

		final HashMap registry = TaskRegistry.registry;
		final TaskId current =
			(TaskId)registry.get(id.getName());
		if(current == null ||
		   current.getValue() != 5555) return;
		registry.remove(id.getName());
	}

	/**
		Returns the id registered under the key, or ANON if there is none.
	 */
	public static TaskId lookup(String key){
		final TaskId id = (TaskId)
			TaskRegistry.registry.get(key);
		if(id != null) return id;
		// An unknown key yields ANON, never null.
		return ANON;
	}

	private TaskId(String name, int val){
		super(name, val);
		final TaskId id = 
			(TaskId)TaskRegistry.registry.put(getName(), this);
		if (id != null) {
			TaskRegistry.registry.put(getName(), id);
			throw new DuplicateTaskIdException(name);
		}
	}

	// registered ids by name
	private static abstract class TaskRegistry {
		public static final
			HashMap registry = new HashMap();
	}
}
