/*
 * Unpacks an uncompressed tar file into a destination folder, creating the folder if absent. Each
 * entry from TarInputStream is first checked to stay inside the folder. It is then written as a
 * directory or a file, replacing whatever exists at that path. Read failures are logged and
 * rethrown. In every outcome both streams are closed and the source tar is deleted.
 */
package app.tar;

import acorn.core.SessionUtils;

import files.FileOutputOpener;
import files.FileStreamOpener;
import files.FirmwareFile;

import app.defect.AppLogger;
import app.defect.Subsystem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Extracts an uncompressed TAR file to output directory using the standard file IO.
 */
public class TarExtractor {

    /** Extracts an uncompressed TAR stored as input file to output directory. */
    public void extract(String filePath, String destFolder) throws IOException {
        if (filePath == null) {
            throw new IllegalArgumentException("filePath is null");
        }

        // Only the extension is checked, not the content.
        if (!filePath.endsWith(".tar")) {
            throw new IllegalArgumentException("input file is not a tar file");
        }

        FirmwareFile destFile = new FirmwareFile(destFolder);

        if (!destFile.exists()) {
            destFile.createDirectories();
        }

        if (!destFile.isDirectory()) {
            throw new IllegalArgumentException("destFolder is not a directory");
        }

        FirmwareFile inFile = new FirmwareFile(filePath);
        InputStream is =
                new FileStreamOpener(inFile).open();

        TarInputStream tarStream = new TarInputStream(is);
        TarEntry entry;

        try {
            while ((entry = tarStream.getNextEntry()) != null) {
                int count;
                // Copy buffer reused across reads of this entry's data.
                byte data[] = new byte[2048];

                requireInsideFolder(destFolder, entry.getName());
                // Paths are joined by plain concatenation, so destFolder must end with a
                // separator, e.g. out/ plus a/b.txt gives out/a/b.txt.
                FirmwareFile entryFile = new FirmwareFile(destFolder + entry.getName());

                if (entry.isDirectory()) {
                    // An existing directory is removed with its contents and recreated empty.
                    if (entryFile.exists()) {
                        FirmwareFile oldEntryFile = new FirmwareFile(entryFile.getFilePath());
                        SessionUtils.deleteRecursively(oldEntryFile);
                    }
                    entryFile.createDirectory();
                } else {
                    if (!entryFile.exists()) {
                        entryFile.createFile();
                    } else {
                        entryFile.deleteFile();
                        entryFile.createFile();
                    }

                    FileOutputOpener fos = new FileOutputOpener(entryFile);
                    OutputStream os = fos.openStream();
                    try {
                        // Copies until the tar stream's read returns -1 for this entry.
                        while ((count = tarStream.read(data)) != -1) {
                            os.write(data, 0, count);
                        }
                        // Flush and close output stream.
                        os.flush();
                    } finally {
                        os.close();
                    }
                }
            }

        } catch (IOException ex) {
            AppLogger.critical(
                Subsystem.MAIN,
                TarExtractor.class,
                "Exception in untar(): "
                    + ex.getClass().getName()
                    + ex.getMessage());
            throw (ex);
        } finally {
            // Runs on success and failure alike, so the input tar is gone even after a partial
            // extraction.
            is.close();
            tarStream.close();
            inFile.deleteFile();
        }
    }

    /** Ensures that the entry name resolves to a location within the destination folder. */
    private static void requireInsideFolder(String destFolder, String entryName) throws IOException {
        // Example: destFolder /data/out/ with entry ../x normalises to /data/x, which is outside
        // /data/out and throws before anything is written.
        Path base = Paths.get(destFolder).toAbsolutePath().normalize();
        Path target = Paths.get(destFolder + entryName).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IOException("tar entry is outside the destination folder: " + entryName);
        }
    }
}
