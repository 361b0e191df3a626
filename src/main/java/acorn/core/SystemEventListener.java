package acorn.core;

/**
 * Implemented by objects capable of receiving system event notificationss.
 */
public interface SystemEventListener {

	/**
	 * When an event is triggered by this method. 
	 * @param event is the triggered event - it is supplied for associative semantics.
	 */
	public void onEvent(SystemEvent event);
}
