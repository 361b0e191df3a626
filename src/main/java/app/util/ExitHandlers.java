/*
 * Registry of shutdown callbacks plus global exit state. register adds a Runnable once, using
 * equals to find duplicates; exit runs the handlers newest first, removing each before it runs,
 * then calls System.exit unless that was disabled. Every access to the handler list is under LOCK.
 */
package app.util;

import acorn.core.LibraryLoader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class ExitHandlers {
	public static boolean enabled = true;
	public static boolean exiting = false;
	public static int exitStatus;
	private static final List HANDLERS = new ArrayList();
	private static boolean systemExitDisabled = false;
	private static final Object LOCK = new Object();

	public static void register(Runnable runnable) {
		synchronized(LOCK) {
			// Scans for an equal handler and returns without adding if one is found; only reaching
			// the end adds it, so the list never holds two equal handlers.
			Iterator iterator = HANDLERS.iterator();

			Runnable registered;
			do {
				if (!iterator.hasNext()) {
					HANDLERS.add(runnable);
					return;
				}

				registered = (Runnable)iterator.next();
			} while(!registered.equals(runnable));

		}
	}

	public static void exit(int statusCode) {
		synchronized (LOCK) {
			ExitHandlers.exitStatus = statusCode;

			int handlerIndex = HANDLERS.size() - 1;

			// run handlers in reverse order of registration
			while (true) {
				if (HANDLERS.isEmpty()) {
					break;
				}

				// Handlers registered as A, B, C run as C, B, A, and a handler that throws is
				// reported without stopping the rest.
				Runnable handler = (Runnable) HANDLERS.get(handlerIndex);
				HANDLERS.remove(handlerIndex);

				try {
					handler.run();
				} catch (Throwable e) {
					System.err.println("atexit handler: " + handler.getClass().getName() + " threw exception: " + e);
				}

				--handlerIndex;
			}
			// A SecurityException from System.exit is caught and reported, after which exit
			// returns normally to its caller.
			if (!ExitHandlers.systemExitDisabled) {
				try {
					LibraryLoader.getLibrary().setLogLevel(ExitHandlers.exitStatus);
					System.exit(ExitHandlers.exitStatus);
				} catch (SecurityException e) {
					System.err.println("J2ME MIDlets must register an atexit handler that calls MIDlet.notifyDestroyed()");
				}
			}
		}

	}

	public static void disableSystemExit() {
		ExitHandlers.systemExitDisabled = true;
	}

	/**
	 * Removes only the first equal handler, which is enough because register never adds
	 * duplicates.
	 */
	public static void unregister(Runnable runnable) {
		Object lock = LOCK;
		synchronized(lock) {
			int index = 0;

			while(true) {
				if (index >= HANDLERS.size()) {
					break;
				}

				Runnable registered = (Runnable)HANDLERS.get(index);
				if (registered.equals(runnable)) {
					HANDLERS.remove(index);
					break;
				}

				++index;
			}

		}
	}
	
	/**
	 * Only sets the flag; exit does not consult enabled or exiting.
	 */
	public static void stop() {
		ExitHandlers.enabled = false;
	}
	
	public static void startExit() {
		ExitHandlers.exiting = true;
	}
}
