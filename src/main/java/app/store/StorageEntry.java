/*
 * Declares the boolean flags and string attributes of a stored entry, such as its path, alias,
 * owner, id, label, title, mime type and group. It also hands out related objects: child returns a
 * DataSource for a name, and read wraps an InputStream as a LineReader. getMetadata, getReader and
 * getWriter return a Readiness, a TaskState and a Transaction.
 */
package app.store;

import java.io.InputStream;

public interface StorageEntry {
    boolean canWrite();

    String getAbsolutePath();

    boolean isAvailable();

    boolean isCompressed();

    boolean isEncrypted();

    boolean isFile();

    boolean isHidden();

    boolean isLocked();

    String getAlias();

    boolean isDirty();

    boolean isExecutable();

    DataSource child(String str);

    boolean isNew();

    boolean isOpen();

    boolean isPinned();

    boolean isScreenOn();

    String getDescription();

    String getMimeType();

    String getGroup();

    void flush();

    boolean isRoot();

    boolean isSealed();

    boolean isSymlink();

    String getLabel();

    Readiness getMetadata();

    String getOwner();

    String getId();

    boolean isSystem();

    LineReader read(InputStream inputStream);

    boolean isDeleted();

    String getTitle();

    TaskState getReader();

    Transaction getWriter();

    boolean isWritable();
}
