package task;

/**
 * One transfer request of the TransferService queue.
 */
public interface TransferTask {
}
