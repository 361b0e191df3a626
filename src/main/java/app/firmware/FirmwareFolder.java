package app.firmware;

import acorn.core.LibraryLoader;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** A properties file in the app's files directory that holds activation settings. */
public class FirmwareFolder {
    private final File file;

    public FirmwareFolder(String name) {
        file = new File(((Context) LibraryLoader.getLibrary().getContext()).getFilesDir(), name);
    }

    /** True when the file holds a code, an email or telno, and the bulk key. */
    public boolean isValid() {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return false;
        }
        return properties.containsKey("code")
                && (properties.containsKey("email") || properties.containsKey("telno"))
                && properties.containsKey("bulk");
    }
}
