package files;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens a file for writing, replacing its content.
 */
public class FileOutputOpener {
    private final FirmwareFile file;

    public FileOutputOpener(FirmwareFile file) {
        this.file = file;
    }

    public OutputStream openStream() throws IOException {
        return new FileOutputStream(file.getPath());
    }
}
