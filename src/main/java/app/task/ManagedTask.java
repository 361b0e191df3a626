package app.task;

import static app.defect.Subsystem.TASK;

import acorn.core.SessionUtils;
import app.defect.AppLogger;
import app.timer.CountdownTimer;
import errors.UnhandledTopicException;
import events.EventRouter;
import metrics.CounterMetric;
import metrics.MaxMetric;
import metrics.MetricFactory;
import metrics.PerfMetricsReporter;

/**
   A task that exchanges messages, events, timers and topics through the
   shared dispatcher. Every message it sends is stamped with the task's
   incarnation, and incoming messages of another incarnation are discarded.
   Queue length, queue rate and flow control counts are recorded as metrics
   while the task is open.

   Message block types: 1 stop, 2 message, 3 event, 4 timer, 5 topic, 6 text.
 */
public abstract class ManagedTask extends TaskThread {
	private final EventDispatcher dispatcher;

	// incarnation stamped on outgoing messages; incoming ones must match it
	private int incarnation;
	private final CountdownTimer rateTimer;
	private int messageCount;
	private MaxMetric queueLengthGauge;
	private MaxMetric queueRateGauge;
	private CounterMetric flowControlCounter;
	private final String taskKey;
	private MetricFactory queueStats;

	/**
	   Create a managed task.
	 */
	public ManagedTask(TaskId taskId){
		super(taskId);
		dispatcher = EventDispatcher.getInstance();
		// Every message this task sends is stamped with this value, and handleMessage2 drops
		// events, timers, topics and messages whose incarnation differs from it.
		this.incarnation = dispatcher.nextIncarnation(taskId);
		// Messages are counted per window of 1000, and the largest count seen in any window is
		// reported as the queue rate.
		rateTimer = new CountdownTimer(1000L);
		messageCount = 0;
		taskKey = "task_" + taskId.getName();
	}

	/** 
		Get the time from the dispatcher. 
	 */
	protected long now(){
		return dispatcher.now();
	}

	/**
	   Called for a plain message of the current incarnation. It does
	   nothing except issue a warning. 
	 */
	protected void handleUnknownMessage
			(TaskId source, Message2 msg){
		final String sourceName = source.getName();
		final String name = msg.getClass().getName();
		final String msgName = name;
		final String logMsg = "Unrecognized message:" +
				" source task = " + sourceName +
				" message type = " + msgName;
		AppLogger.warn(TASK, ManagedTask.class, logMsg);
	}

	/**
	   Called for a text message. It does nothing except issue a warning.
	 */
	protected void handleText(String text){
		final String logMsg =
			"Unhandled text message: " + text;
		AppLogger.warn(TASK, ManagedTask.class, logMsg);		
	}

	/**
	   Called for a timer of the current incarnation that is not cancelled.
	   Runs the timer's own onExpired and logs an error when it is not handled.
	 */
	protected void handleTimer(TaskTimer timer){
		if(timer.onExpired()) return;
		final String logMsg =
			"tid: " + timer.getId() +
			" timer handler not implemented for timer: " +
			timer.getName() + " owned by: " + timer.getOwner().getName();
		AppLogger.error(TASK, ManagedTask.class, logMsg);		
	}
	
	/**
	   Called for a message published on a topic this task subscribed to.
	   The default logs an error and throws.
	 */
	protected void handleTopic(String topic, TopicMessage topicMsg){
		final String logMsg =
			"topic handler not implemented for topic: " +
			topic + " sent by: " + topicMsg.getSender().getName();
		AppLogger.error(TASK, ManagedTask.class, logMsg);
		// Throwing ends the run loop, so a task that subscribes to a topic has to override this
		// method.
		throw new UnhandledTopicException(topic);
	}

	/**
		Publish the message on the topic through the dispatcher.
		Returns false when the topic is empty or the message is null.
	 */
	protected boolean publish(String topic, TopicMessage topicMsg) {
		if(SessionUtils.isNullOrEmpty(topic)){
			log.logTrace(TASK, "publishMsg: topic is empty");
			return false;
		}
		if(topicMsg == null){
			log.logTrace(TASK, "publishMsg: message is null");
			return false;
		}
		return dispatcher.publish(topic, topicMsg, getTaskId());
	}

  /**
	  Put a message on this task's queue after stamping it with the
	  incarnation, updating the queue rate and length metrics.
   */
	protected int enqueueMsg(Message2 msg){
		msg.setIncarnation(incarnation);
		final MessageBlock block = new MessageBlock();
		block.setPayload(msg);
		// Example: 7 messages arrive in one window and the next arrives after expiry; 7 is
		// recorded and the count restarts at 1. A window's count is recorded only when a later
		// message arrives after it expires.
		if(!rateTimer.isExpired()){
			messageCount++;
		} else {
			// The gauges are null before isOpen and after close, so enqueueMsg still works
			// outside that span without recording anything.
			if(queueRateGauge != null){
				queueRateGauge.recordMax(messageCount);
			}
			rateTimer.restart();
			messageCount = 1;
		}
		if(queueLengthGauge != null){
			// The block is not queued yet, so it is counted here; a queue of 4 records 5.
			queueLengthGauge.recordMax(getQueue().size() + 1);
		}

		return super.enqueue(block, flowControlCounter);
	}

	/**
	   Send an event to the target task through the dispatcher.
	   Without a target the event goes to the event router.
	 */
	public boolean sendEvent(TaskId target, TaskEvent event){
		if(event==null){
			log.logTrace(TASK, "sendEvent: event is null");
			return false;
		}
		if(target == null){
			// With no target, the event goes to the router and the call always returns true.
			EventRouter.dispatch(event);
			return true;
		}
		return dispatcher.sendEvent(target, event, getTaskId());
	}

	/**
	   Send the given message to the task with the given
	   taskId through the dispatcher.
	 */
	protected boolean sendMsg(TaskId target, Message2 msg){
		if(msg == null){
			log.logTrace(TASK, "sendMsg: message is null");
			return false;
		}
		return dispatcher.sendMsg(target, msg, getTaskId());
	}
	
	/**
	   Subscribe this task to the given topic with the dispatcher.
	 */
	protected void subscribe(String topic){
		dispatcher.subscribe(topic, getTaskId());
	}
	
	/**
	   Unsubscribe this task from the given topic with the dispatcher.
	 */
	protected void unsubscribe(String topic){
		dispatcher.unsubscribe(topic, getTaskId());
	}

	/**
	   Opens the task, creates its queue metrics and registers it
	   with the dispatcher.
	 */
	@Override 
	public boolean isOpen(){
		// A task that is already open returns false here, so its metrics are not recreated and it
		// is not registered twice.
		if(!super.isOpen()) return false;

		queueStats = PerfMetricsReporter.getInstance().getOrCreateCollection(taskKey);
		queueLengthGauge =queueStats.getMax("MaxTaskQLen");
		queueRateGauge = queueStats.getMax("MaxTaskQRate");
		flowControlCounter = queueStats.getCounter("FlCtlCnt");


		if(dispatcher != null){
			// The metrics exist before the task is registered with the dispatcher.
			dispatcher.register(getTaskId(), this);
		}
		return true;
	}


	/**
	   Unregisters the task, drops its metrics and closes it.
	 */
	@Override
	public boolean close(boolean forceClose){
		// A task that is not open returns false without touching the dispatcher or the metrics.
		if(!running) return false;

		if(dispatcher != null){
			dispatcher.unregister(getTaskId());
		}

		queueLengthGauge = null;
		queueRateGauge = null;
		flowControlCounter = null;
		queueStats = PerfMetricsReporter.getInstance().removeCollection(taskKey);
		// With the incarnation at 0, blocks still stamped with the old value no longer match in
		// handleMessage2.
		incarnation = 0;


		return super.close(forceClose);
	}

	/**
	   Enqueue the supplied message block. Apart from stop and text blocks
	   the payload must already carry an incarnation.
	 */
	@Override
	public int putMessage(MessageBlock message){
		// Stop blocks have no Message2 payload and text blocks carry a String, so they are exempt.
		// Every other payload is cast to Message2 and has to be one.
		if(message.getType() != 1 && message.getType() != 6
			&& ((Message2)message.getPayload()).getIncarnation() == 0){
			throw new RuntimeException
				("incarnation must be set prior to " + 
				 "calling AgsTask.putq(AgsMessageBlock)");
		}
		return super.enqueue(message, flowControlCounter);
	}

	/**
	   Dispatches a queued block to the matching handler. Exceptions from
	   the handlers are logged and rethrown to the run loop.
	 */
	@Override
	protected final void handleMessage2(MessageBlock message){

		// Type 1 is handled in run and never reaches this switch. Unknown types are ignored.
		switch(message.getType()){
		case 3:{
			final TaskEvent nextEvent =
				(TaskEvent) message.getPayload();
			try {
				if(incarnation == nextEvent.getIncarnation()){
					nextEvent.run();
				} else {
					log.logTrace
						(TASK, "discarding event incarnation mismatch");
				}
			} catch(Throwable ex){
				final String msg = "task: " + getTaskId().getName() 
					+ " event handler: " + nextEvent.getName() +
					" throws exception: ";
				AppLogger.error(TASK, ManagedTask.class, msg, ex);
				// Rethrowing ends the run loop through failWithError. An OutOfMemoryError instead
				// gets one retry of the same block.
				throw ex;
			}
		}
		break;
		case 5:{
			final TopicMessage topicMsg =
				(TopicMessage) message.getPayload();
			final String topic =
				topicMsg.getTopic();
			try {
				if(incarnation == topicMsg.getIncarnation()){				
					handleTopic(topic, topicMsg);
				} else {
					log.logTrace
						(TASK, "discarding topic message incarnation mismatch");
				}
			} catch(Throwable ex){
				final String msg = "task: " + getTaskId().getName()
					+ " handle topic: " + topic +
					" throws exception: ";
				AppLogger.error(TASK, ManagedTask.class, msg, ex);
				throw ex;
			}			
		}
		break;
		case 6:{
			final String text = (String) message.getPayload();
			try {
				// Text blocks carry no incarnation and are always handled.
				handleText(text);
			} catch(Throwable ex){				
				final String msg = "task: " + getTaskId().getName()
					+ " handle text: \"" + text +
					"\" throws exception: ";
				AppLogger.error(TASK, ManagedTask.class, msg, ex);
				throw ex;
			}			
		}
		break;
		case 4:{
			final TaskTimer timer = (TaskTimer) message.getPayload();
			try {
				if(incarnation == timer.getIncarnation()){
					// A cancelled timer of the current incarnation is dropped without a log entry.
					if(!timer.isCancelled()){
						handleTimer(timer);
					}
				} else {
					log.logTrace
						(TASK, "discarding timer incarnation mismatch");
				}
			} catch(Throwable ex){
				final String msg = "task: " + getTaskId().getName()
					+ " timer handler: " + timer.getName() +
					" throws exception: ";
				AppLogger.error(TASK, ManagedTask.class, msg, ex);
				throw ex;
			}			
		}
		break;
		case 2:{
			final Message2 msg = (Message2) message.getPayload();
			final TaskId source = msg.getSourceTask();
			try {
				if(incarnation == msg.getIncarnation() && msg instanceof ListenerMessage){
					((ListenerMessage) msg).deliver(msg);
				} else if(incarnation == msg.getIncarnation()){
					handleUnknownMessage(source, msg);
				} else {
					log.logTrace
						(TASK, "discarding message incarnation mismatch");
				}
			} catch(Throwable ex){
				final String message2 = "task: " + getTaskId().getName()
					+ " handle message: " + msg.getClass().getSimpleName() +
					" throws exception: ";
				AppLogger.error(TASK, ManagedTask.class, message2, ex);
				throw ex;
			}			
		}
		}
	}
}
