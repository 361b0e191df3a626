/*
 * Keeps a capped in-memory list of log lines behind the Session interface: isValid opens it with
 * an empty list, authenticate appends a line and evicts the oldest, and refresh closes it and
 * drops the list.
 */
package app.defect;

import app.store.Session;
import app.task.TaskId;

import java.util.ArrayList;
import java.util.List;

/**
 * Memory buffer used to hold log messages.
 */
public class BootLogSink implements Session {

  private int charCount;
  List entries;
  boolean open;
  private int limit;

  BootLogSink(int limit) {
    this.limit = limit;
  }

  @Override
  public boolean isSignedIn() {
    return false;
  }

  /**
   * Returns false while closed. Example with limit 10: holding "abcd" and "efgh" (8 chars), adding
   * "ijklm" makes 13, so "abcd" is removed, leaving 9; a single line longer than the limit evicts
   * itself, leaving the list empty.
   */
  @Override
  public boolean authenticate(String entry) {
    if (!open) {
      return false;
    }
    charCount += entry.length();
    entries.add(entry);
    while (charCount > limit) {
      //remove the oldest entry.
      charCount -= ((String) entries.remove(0)).length();
    }
    return true;
  }

  @Override
  public void signOut() {
    // Ignore

  }

  @Override
  public String getUsername() {
    return "boot";
  }

  @Override
  public boolean isValid() {
    if (open) {
      return false;
    }
    open = true;
    entries = new ArrayList(4096);
    charCount = 0;
    return true;
  }

  @Override
  public boolean refresh(boolean back) {
    if (!open) {
      return false;
    }
    open = false;
    entries = null;
    return true;
  }

  @Override
  public void setStatus(int max) {
    limit = max;
  }

  @Override
  public String getSessionId() {
    return null;
  }

  @Override
  public void setName(String name) {
    //Not applicable here.

  }

  @Override
  public TaskId getUserInfo() {
    return null;
  }

  @Override
  public BackendType getCredentials() {
    return BackendType.DEFAULT;
  }

  @Override
  public void clearSession() {
    // Ignore
  }

  @Override
  public List getItems() {
    return entries;
  }

  @Override
  public void setEnabled(boolean isEnabled) {
    // Ignore
  }
}
