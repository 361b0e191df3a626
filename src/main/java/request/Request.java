package request;

/**
 * A request that a gate resolves.
 */
public interface Request {
}
