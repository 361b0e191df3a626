/*
 * Holds one value: set stores the first value and releases the latch, get blocks until then, and
 * isDone polls the latch without waiting. Interrupts are caught and the wait is retried, so
 * neither method throws InterruptedException.
 */
package future;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tasks.TaskExecutor;

public class ValueFuture
    implements ValueHolder
{
	private Object value;
	private final CountDownLatch ready = new CountDownLatch(1);
	private Collection pending;

	public boolean isDone()
	{
		while (true)
		{
			try
			{
				return ready.await(0, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	@Override
	public Object get()
	{
		while (true)
		{
			try
			{
				ready.await();
			}
			catch (InterruptedException e)
			{
				continue;
			}
			return value;
		}
	}

	public synchronized void set(Object value)
	{
		// After the first set the latch is open, so later values are dropped; synchronized keeps
		// two setters from both passing this check.
		if (!isDone())
		{
			// Written before countDown so a thread released from await in get sees this value.
			this.value = value;
			ready.countDown();
			if (pending != null)
			{
				TaskExecutor.execute(
					new Runnable()
					{
						@Override
						public void run()
						{
							Iterator iterator = pending.iterator();
							if (iterator.hasNext())
							{
								// a registered callback cannot be delivered and aborts here
								iterator.next();
								throw null;
							}
							pending = null;
						}
					});
			}
		}
	}
}
