package config;

/**
 * Options given with a transfer request.
 */
public interface TransferOptions {
}
