/*
 * Callback contract that vets, attaches and resets listeners for active-state changes and
 * timeouts.
 */
package app.rollover;

public interface RolloverCallback {

	interface StateListener {

		void onStateChanged(boolean active);

		void onTimeout();
	}

	boolean canHandle(StateListener listener);

	void attach(StateListener listener);

	void reset();
}
