package files;

import app.store.FileSystemEntry;

/**
 * Chooses entries of a directory listing by the directory and the entry's name.
 */
public interface FileFilter {
    boolean accept(FileSystemEntry dir, String name);
}
