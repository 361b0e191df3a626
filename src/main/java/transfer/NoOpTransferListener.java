/*
 * Gives all seven TransferListener methods empty bodies, with shouldRetry answering false, and is
 * declared abstract so that callers subclass it and override only the events they handle.
 */
package transfer;

import task.TransferTask;

public abstract class NoOpTransferListener implements TransferService.TransferListener {
  @Override public void onLog(String msg) {}
  @Override public void onMessage(String msg) {}
  @Override public void onProgress(String url, TransferService.TransferCallback cb, long now) {}
  @Override public void onItemEvent(TransferTask tr, String kind, int tier) {}
  /**
   * Answers false for every task regardless of its state; a subclass must override this to answer
   * otherwise.
   */
  @Override public boolean shouldRetry(TransferTask tr) { return false; }
  @Override public void onItemFailed(TransferTask tr, String reason) {}
  @Override
  public void onEnabledChanged(boolean enabled) {}
}
