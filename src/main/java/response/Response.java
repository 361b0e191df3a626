package response;

/**
 * The answer a gate gives to a request.
 */
public interface Response {
}
