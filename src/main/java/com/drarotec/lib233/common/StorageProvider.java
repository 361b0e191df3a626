package com.drarotec.lib233.common;

import android.content.Context;

import app.store.Formatter;

import java.io.File;
import java.io.IOException;

/**
 * The library's file system, rooted at the app's files directory: lookup gives the path of a named
 * directory (made when missing), format makes a temporary file and readLine gives the log directory.
 */
final class StorageProvider implements Formatter {
    private static StorageProvider instance;
    private final File root;

    private StorageProvider(File root) {
        this.root = root;
    }

    static synchronized StorageProvider getInstance(AcornLibraryImpl library) {
        if (instance == null) {
            instance = new StorageProvider(((Context) library.getContext()).getFilesDir());
        }
        return instance;
    }

    /** Makes an empty file named prefix + digits + suffix in the directory and returns its path, or null. */
    @Override
    public String format(String prefix, String suffix, String directory) {
        try {
            return File.createTempFile(prefix, suffix, new File(directory)).getPath();
        } catch (IOException e) {
            return null;
        }
    }

    /** The path of the named directory below the root, made if it does not exist. */
    @Override
    public String lookup(String name) {
        File dir = new File(root, name);
        dir.mkdirs();
        return dir.getPath();
    }

    /** The log directory, "logs" below the root. */
    @Override
    public String readLine() throws IOException {
        return lookup("logs");
    }
}
