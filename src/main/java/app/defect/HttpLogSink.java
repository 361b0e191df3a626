package app.defect;

import app.messages.DiagnosticsLogMsg;
import app.registry.PersistedValue;
import app.store.Session;
import app.task.EventDispatcher;
import app.task.TaskId;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * Memory buffer used to hold log messages.
 * <p/>
 * The class accumulates log lines and sends them as a diagnostics log message
 * when the configured buffer size would be exceeded, or when it is flushed.
 */
public class HttpLogSink implements Session {

  private int usedBytes;
  private boolean open;
  private PersistedValue maxBytes;
  private Vector lines;

  public HttpLogSink() {
    maxBytes = new PersistedValue("TMML", 32768);
    lines = new Vector();
  }

  public boolean isSignedIn() {
    return true;
  }

  public synchronized boolean authenticate(String entry) {
    if (!open) {
      return false;
    }
    // The extra 1 counts the newline clearSession adds to each line, so "abc" uses 4 bytes of the
    // budget.
    int appLen = entry.length() + 1;
    // The buffer is sent before adding a line that would exceed the limit. The limit is read from
    // TMML on each call (default 32768). A single line larger than the limit is still kept and
    // goes out on the next flush.
    if (usedBytes + appLen > maxBytes.getInt()) {
      clearSession();
    }
    lines.addElement(entry);
    usedBytes += appLen;
    return true;
  }

  public void signOut() {
    // Ignore
  }

  public String getUsername() {
    return "http";
  }

  public synchronized boolean isValid() {
    if (open) {
      return false;
    }
    open = true;
    lines = new Vector();
    usedBytes = 0;
    return true;
  }

  public synchronized boolean refresh(boolean back) {
    if (!open) {
      return false;
    }
    open = false;
    lines = null;
    return true;
  }

  public void setStatus(int max) {
    // Buffer size comes from the persisted setting.
  }

  public String getSessionId() {
    return null;
  }

  public void setName(String name) {
    //All usernames are http
  }

  public TaskId getUserInfo() {
    return null;
  }

  public BackendType getCredentials() {
    return BackendType.HTTP;
  }

  public synchronized void clearSession() {
    if (!open) {
      // if not open, we don't create a new log message
      // to be sent to the messaging system.
      return;
    }
    DiagnosticsLogMsg msg = new DiagnosticsLogMsg();
    for (Enumeration logIt = lines.elements(); logIt.hasMoreElements(); ) {
      msg.appendLog(logIt.nextElement().toString() + "\n");
    }
    lines.removeAllElements();
    usedBytes = 0;
    // A message is dispatched even when no lines are buffered.
    EventDispatcher.getInstance().dispatch(TaskId.OTA, msg, TaskId.ANON);
  }

  public List getItems() {
    return lines;
  }

  public void setEnabled(boolean isEnabled) {
    // Nothing to suspend or resume.
  }

}
