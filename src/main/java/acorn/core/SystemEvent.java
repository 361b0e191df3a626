package acorn.core;

import app.task.Task;
import app.task.TaskId;

/**
 * System events are used to notify pub-sub clients of system state changes.
 */
public class SystemEvent extends Task {
	
	/**
	 * The listener to receive task callback.
	 */
	private final SystemEventListener listener;
	
	/**
	 * The system event name.
	 */
	private final String eventName;
	
	/**
	 * Returns the event name.
	 */
	public String getEventName() { return eventName; }
	
	/**
	 * The time when this system event was created.
	 */
	private long createdAt;
	
	/**
	 * Returns the time when this system event was created.
	 */
	public long getTimestamp() { return createdAt; }
	
	/**
	 * The system event data.
	 */
	private String eventData;
	
	/**
	 * Returns the event data.
	 */
	public String getEventData() { return eventData; }
	
	/**
	 * Initializes the instance.
	 * @param listener is the <code>SystemEventListener</code> to receive callback.
	 * @param eventName is the system event name.
	 */
	public SystemEvent(SystemEventListener listener, String eventName) { 
		// TASK_NAME must stay static, because instance fields cannot be referenced in the super
		// call.
		super(TASK_NAME);
		// Server time is taken once, at construction.
		this.createdAt = SessionUtils.getServerTimeMillis();
		// The listener is not checked here. A null one fails only when execute runs.
		this.listener = listener;
		this.eventName = eventName;
		// The default data is the empty string, not an empty JSON object.
		this.eventData = JSON_EMPTY_OBJECT;
		setType(TaskId.SYSEVT);
	}
	
	/**
	 * Initializes the instance.
	 * @param listener is the <code>SystemEventListener</code> to receive callback.
	 * @param eventName is the system event name.
	 * @param eventData is the json event data.
	 */
	public SystemEvent(SystemEventListener listener, String eventName, String eventData) { 
		super(TASK_NAME);
		this.createdAt = SessionUtils.getServerTimeMillis();
		this.listener = listener;
		this.eventName = eventName;
		// eventData is stored as given, so a null is not replaced by the default.
		this.eventData = eventData;
		setType(TaskId.SYSEVT);
	}
	
	/**
	 * Callback trigger for the <code>#listener</code> <code>onEvent</code> callback.
	 * @param payload is not used.
	 */
	@Override
	public void execute(Object payload) { this.listener.onEvent(this); }
	
	/**
	 * The system event task name.
	 */
	private static final String TASK_NAME = "sysEvent";
	
	/**
	 * Default event data, an empty string.
	 */
	private static final String JSON_EMPTY_OBJECT = "";
}
