/*
 * Builds threads from the default factory, each running its task through PriorityRunnable. Every
 * thread from one factory gets the same fixed name, which the constructor requires to be non-null.
 */
package thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import util.Checks;

public class NamedThreadFactory
	implements ThreadFactory
{
	private final String name;
	private final ThreadFactory delegate = Executors.defaultThreadFactory();

	public NamedThreadFactory(String name)
	{
		Checks.notNull(name, "Name must not be null");
		this.name = name;
	}

	@Override
	public final Thread newThread(Runnable r)
	{
		Runnable wrapped = new PriorityRunnable(r, 0);
		Thread thread = delegate.newThread(wrapped);
		thread.setName(name);
		return thread;
	}
}
