package app.region;

import acorn.core.LibraryLoader;
import app.store.Completion;
import com.drarotec.lib233.common.PowerWakeLock;

/**
 * Completions that hold a named partial wake lock, taken at once when asked, until completed.
 */
abstract class CompletionFactory
{
    static Completion create(String name, boolean acquire)
    {
        return new PowerWakeLock(LibraryLoader.getLibrary(), name, acquire);
    }
}
