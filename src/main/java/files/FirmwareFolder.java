package files;

import acorn.core.LibraryLoader;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * A folder of firmware images under the app's files directory, such as "firmware", whose files are
 * named by their path relative to it: revision/type/.../file.
 */
public class FirmwareFolder {
    private final File root;

    public FirmwareFolder(String name) {
        root = new File(((Context) LibraryLoader.getLibrary().getContext()).getFilesDir(), name);
    }

    /**
     * Relative paths of every file below the folder, in name order; empty when it does not exist.
     */
    public Vector list() {
        Vector paths = new Vector();
        addFiles(root, "", paths);
        return paths;
    }

    private static void addFiles(File dir, String prefix, Vector paths) {
        String[] names = dir.list();
        if (names == null) {
            return;
        }
        Arrays.sort(names);
        for (String name : names) {
            File file = new File(dir, name);
            if (file.isDirectory()) {
                addFiles(file, prefix + name + "/", paths);
            } else {
                paths.add(prefix + name);
            }
        }
    }

    public FirmwareFile getFile(String path) {
        return new FirmwareFile(new File(root, path).getPath());
    }
}
