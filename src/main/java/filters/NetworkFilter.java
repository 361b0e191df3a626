package filters;

import app.store.Filter2;
import app.tar.TarExtractor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Packs and unpacks files: gzip a file, gunzip a ".gz" file, extract a tar archive. Each returns
 * false when it fails.
 */
public class NetworkFilter implements Filter2 {

    /** Unpacks the gzip file at path, which ends in ".gz", to the same path without it. */
    @Override
    public boolean isAllowed(String path) {
        int end = path.lastIndexOf(".gz");
        if (end < 0) {
            return false;
        }
        try (InputStream in = new GZIPInputStream(new FileInputStream(path));
             OutputStream out = new FileOutputStream(path.substring(0, end))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Packs the file at path into path + ".gz"; the file itself stays. */
    @Override
    public boolean isBlocked(String path) {
        try (InputStream in = new FileInputStream(path);
             OutputStream out = new GZIPOutputStream(new FileOutputStream(path + ".gz"))) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Extracts the tar archive into the directory, whose entries it names relative to the directory. */
    @Override
    public boolean matches(String archive, String directory) {
        try {
            new TarExtractor().extract(archive, directory.endsWith("/") ? directory : directory + "/");
            return true;
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
