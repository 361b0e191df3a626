/*
 * Wraps a java.io.File and forwards each FileSystemEntry operation to it, with alias methods that
 * delegate to the same calls. Listings come back as new FirmwareFile objects built from each
 * child's path, and never as null. exists also requires a non-empty path, which is how the
 * no-argument instance reports that it does not exist.
 */
package files;

import app.store.FileSystemEntry;
import java.io.File;
import java.io.IOException;

/**
 * A file or directory path on the device's file system. An instance made without a path names no
 * file and does not exist.
 */
public class FirmwareFile implements FileSystemEntry {
    private final File file;

    public FirmwareFile() {
        this("");
    }

    public FirmwareFile(String path) {
        this.file = new File(path);
    }

    public FirmwareFile(String parent, String child) {
        this.file = new File(parent, child);
    }

    private static FirmwareFile[] wrap(File[] files) {
        // File.listFiles returns null for a non-directory or an I/O error; this becomes an empty
        // array, so callers can loop without a null check.
        if (files == null) {
            return new FirmwareFile[0];
        }
        FirmwareFile[] result = new FirmwareFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new FirmwareFile(files[i].getPath());
        }
        return result;
    }

    @Override
    public boolean canExecute() {
        return this.file.canExecute();
    }

    @Override
    public boolean canWrite() {
        return this.file.canWrite();
    }

    @Override
    public boolean delete() {
        return this.file.delete();
    }

    public boolean deleteFile() {
        return delete();
    }

    /**
     * Deletes a directory with everything in it, or a file.
     */
    public boolean deleteEntry() {
        // Children are deleted first, because File.delete fails on a non-empty directory. A child
        // that cannot be deleted does not stop the loop; it shows only as this final delete
        // returning false.
        for (FirmwareFile child : listFiles()) {
            child.deleteEntry();
        }
        return delete();
    }

    @Override
    public void deleteOnExit() {
        this.file.deleteOnExit();
    }

    @Override
    public boolean exists() {
        // The empty-path test keeps the no-path instance from ever existing, whatever File would
        // report for it.
        return this.file.getPath().length() > 0 && this.file.exists();
    }

    @Override
    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    @Override
    public boolean renameTo(FirmwareFile file) {
        return this.file.renameTo(file.file);
    }

    /**
     * Creates the file, empty, when it does not exist.
     */
    public boolean createFile() {
        try {
            // createNewFile returns false when the file already exists, and an IOException, such
            // as from a missing parent directory, also maps to false, so callers cannot tell the
            // two apart.
            return this.file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Creates the directory with its parents.
     */
    public boolean create() {
        return mkdirs();
    }

    @Override
    public boolean mkdirs() {
        return this.file.mkdirs();
    }

    public boolean createDirectories() {
        return mkdirs();
    }

    public boolean createDirectory() {
        // Unlike mkdirs, this fails when a parent directory is missing.
        return this.file.mkdir();
    }

    @Override
    public String getAbsolutePath() {
        return this.file.getAbsolutePath();
    }

    public String getFullPath() {
        return getAbsolutePath();
    }

    @Override
    public FirmwareFile getCanonicalFile() {
        try {
            // If canonicalising fails, the absolute path is used instead, so a file object is
            // always returned.
            return new FirmwareFile(this.file.getCanonicalPath());
        } catch (IOException e) {
            return new FirmwareFile(getAbsolutePath());
        }
    }

    @Override
    public int compareTo(FirmwareFile object) {
        // Ordering follows File's path comparison.
        return this.file.compareTo(object.file);
    }

    @Override
    public long getTotalSpace() {
        return this.file.getTotalSpace();
    }

    /**
     * Empty for a file or a directory that cannot be read.
     */
    @Override
    public FirmwareFile[] listFiles() {
        return wrap(this.file.listFiles());
    }

    public FirmwareFile[] listChildren() {
        return listFiles();
    }

    @Override
    public FirmwareFile[] listFilesFiltered(final FileFilter filter) {
        return wrap(this.file.listFiles(new java.io.FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The caller's filter is given this wrapper as the directory, not the File that
                // the JDK passes in.
                return filter.accept(FirmwareFile.this, name);
            }
        }));
    }

    public FirmwareFile[] listChildren(FileFilter filter) {
        return listFilesFiltered(filter);
    }

    @Override
    public long length() {
        return this.file.length();
    }

    @Override
    public String getCanonicalPath() throws IOException {
        return this.file.getCanonicalPath();
    }

    @Override
    public String getName() {
        return this.file.getName();
    }

    @Override
    public String getParent() {
        return this.file.getParent();
    }

    @Override
    public String getPath() {
        return this.file.getPath();
    }

    public String getFilePath() {
        return getPath();
    }

    @Override
    public long getLastModified() {
        return this.file.lastModified();
    }

    @Override
    public String toString() {
        return getPath();
    }
}
