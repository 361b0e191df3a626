/*
 * Calls a listener first, then the default uncaught exception handler that was in place when this
 * object was built; either step is skipped when it is null.
 */
package app.util;

public class UncaughtHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Captured at construction, so installing this object as the default afterwards chains to the
	 * previous handler instead of to itself.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private final UncaughtHandler.Listener callback;

	public UncaughtHandler(UncaughtHandler.Listener listener) {
		this.callback = listener;
	}
	
	public void uncaughtException(Thread thread, Throwable e) {
		if (this.callback != null) {
			this.callback.onUncaught(thread, e);
		}

		if (this.defaultHandler != null) {
			this.defaultHandler.uncaughtException(thread, e);
		}

	}

	public interface Listener {
		void onUncaught(Thread thread, Throwable throwable);
	}
}
