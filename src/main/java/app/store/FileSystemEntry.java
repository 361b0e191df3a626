/*
 * Declares file operations over FirmwareFile: existence and permission checks, deletion, renaming,
 * directory creation, and listing with or without a FileFilter. It also answers path, name,
 * parent, size, total space and modification-time queries. mkdirs and getCanonicalPath declare
 * IOException, so callers must handle it for those two calls.
 */
package app.store;

import java.io.IOException;

import files.FileFilter;
import files.FirmwareFile;

public interface FileSystemEntry {
    boolean canExecute();

    boolean canWrite();

    boolean delete();

    void deleteOnExit();

    boolean exists();

    boolean isDirectory();

    boolean renameTo(FirmwareFile file);

    boolean mkdirs() throws IOException;

    String getAbsolutePath();

    FirmwareFile getCanonicalFile();

    int compareTo(FirmwareFile object);

    long getTotalSpace();

    FirmwareFile[] listFiles();

    long length();

    FirmwareFile[] listFilesFiltered(FileFilter filter);

    String getCanonicalPath() throws IOException;

    String getName();

    String getParent();

    String getPath();

    long getLastModified();
}
