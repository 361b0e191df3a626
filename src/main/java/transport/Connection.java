package transport;

/**
 * The transport connection a channel runs over.
 */
public interface Connection {
}
