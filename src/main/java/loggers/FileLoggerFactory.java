package loggers;

import app.defect.BackendType;
import app.store.Platform;
import app.store.Session;
import app.task.TaskId;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Makes file log backends. A backend named "all" writes its lines to "all-<time>.log" in the log
 * directory; each open starts a new file and a file past the size limit is rolled to a new one.
 */
public final class FileLoggerFactory {
    private FileLoggerFactory() {
    }

    public static Session create(Platform platform, String name) {
        try {
            return new FileLogSink(platform.getFileSystem().readLine(), name);
        } catch (IOException e) {
            return null;
        }
    }

    private static final class FileLogSink implements Session {
        private final String directory;
        private String name;
        private int limit = 0x500000;
        private boolean enabled = true;
        private String fileName;
        private Writer writer;
        private long written;

        FileLogSink(String directory, String name) {
            this.directory = directory;
            this.name = name;
        }

        /** Opens a new log file; false when already open or the file cannot be made. */
        @Override
        public synchronized boolean isValid() {
            if (writer != null) {
                return false;
            }
            fileName = name + "-" + System.currentTimeMillis() + ".log";
            try {
                writer = new FileWriter(new File(directory, fileName));
            } catch (IOException e) {
                writer = null;
                return false;
            }
            written = 0;
            return true;
        }

        /** Writes one line; false when closed, disabled or the write fails. */
        @Override
        public synchronized boolean authenticate(String entry) {
            if (writer == null || !enabled) {
                return false;
            }
            try {
                writer.write(entry);
                writer.write('\n');
                writer.flush();
            } catch (IOException e) {
                return false;
            }
            written += entry.length() + 1;
            if (written > limit) {
                refresh(false);
                isValid();
            }
            return true;
        }

        /** Closes the current file. */
        @Override
        public synchronized boolean refresh(boolean sync) {
            if (writer == null) {
                return false;
            }
            try {
                writer.close();
            } catch (IOException e) {
                // the file is closed as far as it goes
            }
            writer = null;
            return true;
        }

        @Override
        public boolean isSignedIn() {
            return true;
        }

        @Override
        public void signOut() {
        }

        @Override
        public String getUsername() {
            return name;
        }

        /** Size limit of one file in bytes. */
        @Override
        public void setStatus(int newStatus) {
            limit = newStatus;
        }

        /** Name of the file being written, null when closed. */
        @Override
        public synchronized String getSessionId() {
            return writer == null ? null : fileName;
        }

        @Override
        public void setName(String newName) {
            name = newName;
        }

        @Override
        public TaskId getUserInfo() {
            return null;
        }

        @Override
        public BackendType getCredentials() {
            return BackendType.FILE;
        }

        @Override
        public void clearSession() {
        }

        @Override
        public List getItems() {
            return null;
        }

        @Override
        public void setEnabled(boolean newEnabled) {
            enabled = newEnabled;
        }
    }
}
