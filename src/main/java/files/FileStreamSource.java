package files;

import app.store.StreamSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Opens a file for reading. */
public class FileStreamSource implements StreamSource {
    private final String path;

    public FileStreamSource(String path) {
        this.path = path;
    }

    /** Null when the file cannot be opened. */
    @Override
    public InputStream open() {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }
}
