package app.core;

import acorn.core.LibraryLoader;

/**
 * The named wake lock that keeps the phone awake while the policy guards it.
 */
public final class PhoneGuard {
    private static final PhoneGuard INSTANCE = new PhoneGuard();

    private PhoneGuard() {
    }

    public static PhoneGuard getInstance() {
        return INSTANCE;
    }

    /**
     * Lets the phone sleep again, as when an emergency call takes over.
     */
    public void release() {
        LibraryLoader.getLibrary().openStore("phoneGuard", false).release();
    }
}
