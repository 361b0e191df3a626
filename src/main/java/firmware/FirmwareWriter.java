package firmware;

import files.FirmwareFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a file by path, replacing its content and creating missing folders.
 */
public class FirmwareWriter {
    private final File file;

    public FirmwareWriter(String path) {
        file = new File(path);
    }

    public FirmwareWriter(FirmwareFile file) {
        this(file.getPath());
    }

    /** True when the file can be created or replaced. */
    public boolean isWritable() {
        File parent = file.getAbsoluteFile().getParentFile();
        return file.exists() ? file.canWrite() : parent != null && (parent.isDirectory() || parent.mkdirs()) && parent.canWrite();
    }

    /** The file's output stream, or null when it cannot be opened. */
    public OutputStream openStream() {
        try {
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            return new FileOutputStream(file);
        } catch (IOException e) {
            return null;
        }
    }
}
