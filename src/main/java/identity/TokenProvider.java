/*
 * Declares asynchronous token and id lookups that return Play services Tasks, with an option to
 * force a token refresh.
 */
package identity;

import com.google.android.gms.tasks.Task;

public interface TokenProvider {
    Task getToken(boolean forceRefresh);

    Task getId();
}
