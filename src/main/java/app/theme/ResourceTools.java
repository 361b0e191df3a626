package app.theme;

import acorn.core.LibraryLoader;
import app.store.Filter2;

/** Tools for downloaded resources. */
abstract class ResourceTools {

    /** The platform's packer: gunzip with isAllowed, untar with matches. */
    static Filter2 getFilter() {
        return LibraryLoader.getLibrary().getNetwork();
    }
}
