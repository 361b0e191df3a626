package identity;

import async.Task;

/**
 * Both calls hand back a Task rather than a finished value.
 */
public interface TokenProvider {
    Task getToken(boolean forceRefresh);

    Task getId();
}
