/*
 * Resets the running thread's Android priority to 0, the default level, before running the wrapped
 * task.
 */
package thread;

final class PriorityRunnable
	implements Runnable
{
	private final Runnable delegate;
	public PriorityRunnable(Runnable delegate, int priority)
	{
		this.delegate = delegate;
	}

	@Override
	public final void run()
	{
		android.os.Process.setThreadPriority(0);
		delegate.run();
	}
}
