package app.task;

import static app.defect.Subsystem.TASK;

import acorn.core.LibraryLoader;
import acorn.core.SessionUtils;
import app.store.Logger;
import app.store.Platform;
import app.timer.CountdownTimer;
import metrics.CounterMetric;

/**
   A thread that owns a message queue and hands each queued block to
   handleMessage2 until it is stopped.

   A task is opened, activated (thread started) and closed again;
   a block of type 1 on the queue stops the thread.
 */
public abstract class TaskThread extends Thread {
	public final Platform logFactory;
	private final MessageQueue queue;
	protected boolean running;
	/**
	 * Volatile because close sets it from another thread while run reads it.
	 */
	private volatile boolean stopRequested = false;

	// number of consecutive out of memory retries
	private int oomRetryCount = 0;
	Logger log;

	private TaskId taskId;

	protected TaskThread(TaskId taskId){
		super(taskId.getName());
		logFactory = LibraryLoader.getLibrary();
		queue = new MessageQueue();
		this.init(taskId);
	}

	/** Stores the id, fetches the logger and resets the queue water marks. */
	private void init(TaskId taskId){
		this.taskId = taskId;
		log = logFactory.getProfile();
		final String logMsg = "creating task: " + taskId.getName();
		log.logVerbose(TASK, logMsg);

		queue.setHighWater(0);
		queue.setLowWater(0);
	}

	/**
	   Logs the summary and throws the error wrapped in a RuntimeException.
	 */
	private void failWithError(String summary, Throwable ex){
		log.logInfo(TASK, summary);
		throw new RuntimeException
			("unhandled error in task " + taskId.getName(), ex);
	}

	/**
	   Opens the task; returns false if it is already open.
	 */
	public boolean isOpen() {
		// Returns false when the task is already open. stopRequested is reset so that a reopened
		// task can run again.
		if(running) return false;
		running = true;
		final String msg = "opening task: " + taskId.getName();
		log.logVerbose(TASK, msg);
		stopRequested = false;
		return true;
	}

	/**
	   Closes the task, stopping its thread and waiting for it to end.
	   A forced close clears the queue and interrupts the thread.
	 */
	public boolean close(boolean forceClose) {
		if(!running)
			return false;
		final String logMsg = "closing task: " + taskId.getName();
		log.logVerbose(TASK, logMsg);
		if(isAlive()){
			if (forceClose) {
				// The flag is set before the queue is cleared, so run stops at its next check even
				// while it is in the middle of a handler.
				stopRequested = true;
				queue.clear();

				// Queued after the clear, so the stop block is the only block left. The interrupt
				// is meant to break a wait in the handler or the queue.
				putMessage(new MessageBlock(1));
				try{
					interrupt();
				} catch(IllegalThreadStateException ex){
					final String logStr = "IllegalThreadStateException while closing task: "+
						taskId.getName();
					log.logVerbose(TASK, logStr);
				}
			} else {
				// The stop block is queued behind any pending blocks.
				putMessage(new MessageBlock(1));
			}
		}

		try {
			// If the thread was never started, join returns at once.
			join();
		} catch (InterruptedException ex) {
			final String errMsg =
				"InterruptedException while closing task: " +
				taskId.getName();
			log.logVerbose(TASK, errMsg);
			Thread.currentThread().interrupt();
			return false;
		};
		// Blocks left after the thread ends are dropped. running is cleared last, so enqueue
		// returns -1 from then on.
		queue.clear();
		running = false;
		return true;
	}

	/**
	   Return the TaskId of the task.
	 */
	public final TaskId getTaskId() {
		return taskId;
	}

	/**
	   Starts the thread of an open task and waits up to a second
	   for it to come alive.
	 */
	public boolean activate() {
		if(!running) return false;

		if (!isActive()) {
			final String msg = "activating task: " + taskId.getName();
			log.logVerbose(TASK, msg);
			start();
			CountdownTimer timer =
				new CountdownTimer(1000);
			// Checks every 100 for up to 1000, which is about ten checks.
			while (!isAlive() && !timer.isExpired()) {
				SessionUtils.isReady(100);
			}
		}

		return isActive();
	}

	/**
	   Takes blocks from the queue and processes them until a stop block
	   arrives, the queue yields nothing or a stop is requested. After an
	   out of memory error the same block is retried once.
	 */
	@Override
	public void run() {
		MessageBlock message = null;
		while (!stopRequested) {
			// After an OutOfMemoryError the message stays set, so the same block is handled again
			// instead of a new one being polled.
			if (message == null) {
				message = queue.poll();
			}
			if (message != null && !stopRequested) {
				if (message.getType() == 1) {
					stopRequested = true;
					// onLoopExit gets false for a stop block and true when the queue yields
					// nothing.
					onLoopExit(false);
					continue;
				} else {
					try {
						handleMessage2(message);
						message = null;
						// The count is reset after every success, so each block gets one retry.
						oomRetryCount = 0;
					} catch(OutOfMemoryError ex){

						// A second OutOfMemoryError in a row ends the thread through
						// failWithError.
						if(oomRetryCount != 0){
							failWithError(getTaskId() + ": processing after Out of memory " +
										  "error failed rethrowing", ex);
							throw ex;
						}
						log.logDebug(TASK, getTaskId() +
									 ": out of memory - forcing garbage collection");
						Runtime.getRuntime().gc();
						log.logVerbose(TASK, getTaskId() +
									": OutOfMemoryError try processing next message");
						oomRetryCount++;
					} catch (Throwable ex){
						ex.printStackTrace();
						failWithError(getTaskId() +
							": AgsTaskBase.svc(): unhandled exception: svcDone: " + stopRequested
							+ " error: ", ex);
						break;
					}
					continue;
				}
			}
			// A null from poll ends the loop and the thread.
			onLoopExit(true);
			break;
		}
		final String logMsg = "AgsTaskBase.svc(): "+ getName()+" exiting";
		log.logVerbose(TASK, logMsg);

	}

	public boolean isActive() {
		return isAlive();
	}

	public boolean isRunning(){
		return running;
	}

	public MessageQueue getQueue(){
		return queue;
	}

	public int putMessage(MessageBlock message){
		return enqueue(message, null);
	}

	/**
		Adds the block to the queue; returns -1 when the task is not
		open or the enqueue is interrupted.
	 */
	public int enqueue(MessageBlock message, CounterMetric counter){
		if(!running) return -1;
		try {
			return queue.enqueue(message, counter);
		} catch (InterruptedException ex) {
			return -1;
		}
	}

	abstract protected void handleMessage2(MessageBlock message);

	protected void onLoopExit(boolean inLoop) {
	}
}
