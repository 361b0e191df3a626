package transfer;

import config.TransferOptions;

import task.TransferTask;

/**
 * The TransferService provides a queuing engine that can be used to accept transfer requests.
 * Callers specify the URL, the retry and timeout settings, options and an optional TransferCallback
 * object that allows them to hook events on the transfer.
 */
public interface TransferService {

  /** Add a URL to a queue that will retry and return the result via the callback. */
  void enqueue(String url, int maxRetries, long linkTimeoutMs, int retryDelayMs,
               TransferOptions options, TransferCallback callback);

  /** Report an error for a transfer. */
  void reportError(TransferTask tr, String kind, int level);

  /** Cancel an active transfer or remove a queued request. */
  void cancel(String url);

  /** Resume an active transfer or process a queued request. */
  void resume(String url);

  /** Restart an active transfer or reprocess a queued request. */
  void restart(String url);

  /** Remove an active transfer or queued request. */
  void remove(String url);

  /** Global enabled flag for the service. */
  void setEnabled(boolean enabled);

  /** Register a listener of transfer events. */
  void addListener(TransferListener listener);

  /** Unregister a listener of transfer events. */
  void removeListener(TransferListener listener);

  /** Stops the service. */
  void shutdown();

  /**
   * Allow registration of a means to receive transfer complete callbacks.
   */
  interface TransferCallback {
    /**
     * A callback belongs to a single enqueued URL and is passed to enqueue. Listeners added
     * through addListener receive events for every transfer.
     */
    void onStart(TransferTask task);
    void onComplete(TransferTask task);
    void onFailure(TransferTask task, Exception ex);
  }

  interface TransferListener {
    boolean shouldRetry(TransferTask tr);
    void onEnabledChanged(boolean enabled);

    void onMessage(String text);
    void onLog(String text);
    /**
     * level uses the same integer scale as the level argument of reportError.
     */
    void onItemEvent(TransferTask t, String kind, int level);
    void onItemFailed(TransferTask t, String reason);
    void onProgress(String urlKey, TransferCallback cb, long retry);

  }


  /**
   * The timeout is in milliseconds, matching the Ms suffix used by the enqueue parameters.
   */
  boolean awaitIdle(long timeoutMs);
}
