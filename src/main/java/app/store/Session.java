/*
 * Declares an account session: sign-in state, token authentication, refresh with a sync flag,
 * sign-out and clearing, and accessors for username, session id, credentials type and items.
 */
package app.store;

import app.defect.BackendType;
import app.task.TaskId;
import java.util.List;

public interface Session
{
	boolean isSignedIn();
	boolean authenticate(final String accessToken);
	void signOut();
	String getUsername();
	boolean isValid();
	boolean refresh(boolean sync);
	void setStatus(final int newStatus);
	String getSessionId();
	void setName(final String newName);
	TaskId getUserInfo();
	BackendType getCredentials();
	void clearSession();
	List getItems();
	void setEnabled(final boolean newEnabled);
}
