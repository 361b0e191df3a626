package com.drarotec.lib233.common;

import app.store.Platform;
import app.store.PlatformFactory;

/** The factory that LibraryLoader looks up by name: it makes the Android platform library. */
public class AgsLibraryFactoryAn233 implements PlatformFactory {
    @Override
    public Platform newLibrary() {
        return new AcornLibraryImpl();
    }
}
