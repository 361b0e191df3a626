package valritor.compat;

import java.util.concurrent.Callable;
import java.util.concurrent.ThreadFactory;

/**
 * Creates non-daemon, normal-priority threads in the current thread group. Every thread is named,
 * using a name from a provided name source or a generic name if that fails.
 */
public class NamedThreadFactory implements ThreadFactory {
  ThreadGroup threadGroup;
  Callable nameSource;

  /**
   * Create a threadFactory which will create threads in the current thread group and using a name
   * derived from nameSource.
   */
  public NamedThreadFactory(Callable nameSource) {
    SecurityManager s = System.getSecurityManager();
    // With a security manager, threads go into the group it names. Otherwise they go into the
    // group of the thread that built this factory, not the one calling newThread.
    threadGroup = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
    this.nameSource = nameSource;
  }

  /**  Create a threadFactory which will create threads with the same name. */
  public NamedThreadFactory (String name) {
    this(new Callable() { public String call() { return name; } });
  }

  public Thread newThread(Runnable r) {
    String threadName;
    try {
      // Called once per thread, so names may differ. A failing source or a non-String result
      // (ClassCastException) falls back to the generic name.
      threadName = (String) nameSource.call();
    } catch (Exception e) {
      // Fall back to the generic name.
      threadName = "Valritor MAM  thread";
    }

    Thread t = new Thread(threadGroup, r, threadName);

    // A new thread inherits daemon status and priority from its creator, so both are reset.
    if (t.isDaemon()) {
      t.setDaemon(false);
    }
    if (t.getPriority() != Thread.NORM_PRIORITY) {
      t.setPriority(Thread.NORM_PRIORITY);
    }
    return t;
  }
}
