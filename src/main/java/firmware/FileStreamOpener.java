package firmware;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a file by path for reading.
 */
public class FileStreamOpener {
    private final String path;

    public FileStreamOpener(String path) {
        this.path = path;
    }

    /** The file's stream, or null when it cannot be opened. */
    public InputStream open() {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }
}
