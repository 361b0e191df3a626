package firmware;

import acorn.core.LibraryLoader;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file bundled in the app's assets, such as "pseudoSensor.dat".
 */
public class FirmwareFolder {
    private final String name;

    public FirmwareFolder(String name) {
        this.name = name;
    }

    private InputStream open() throws IOException {
        return ((Context) LibraryLoader.getLibrary().getContext()).getAssets().open(name);
    }

    /** True when the asset exists. */
    public boolean isValid() {
        try (InputStream in = open()) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The asset's bytes, or null when it cannot be read. */
    public byte[] read() {
        try (InputStream in = open()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
