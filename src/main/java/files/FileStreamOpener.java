/*
 * Opens the wrapped file's path as a new FileInputStream that the caller must close; a missing or
 * unreadable file throws IOException.
 */
package files;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a file's content for reading.
 */
public class FileStreamOpener {
    private final FirmwareFile file;

    public FileStreamOpener(FirmwareFile file) {
        this.file = file;
    }

    public InputStream open() throws IOException {
        return new FileInputStream(file.getPath());
    }
}
