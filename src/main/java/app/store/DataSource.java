/*
 * Declares a source that reports validity, resolves strings to FirmwareFile, lists entries and
 * reads bytes.
 */
package app.store;

import java.util.Vector;

import files.FirmwareFile;

public interface DataSource {
    boolean isValid();

    FirmwareFile resolve(String str);

    Vector list();

    byte[] read();
}
