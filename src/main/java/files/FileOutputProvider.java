package files;

import app.store.OutputStreamProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Opens a file for writing, appending to it or replacing it. */
public class FileOutputProvider implements OutputStreamProvider {
    private final String path;
    private final boolean append;

    public FileOutputProvider(String path, boolean append) {
        this.path = path;
        this.append = append;
    }

    /** Null when the file cannot be opened. */
    @Override
    public OutputStream openOutputStream() {
        try {
            return new FileOutputStream(path, append);
        } catch (IOException e) {
            return null;
        }
    }
}
