package errors;

/**
 * A topic message reached a task that has no handler for the topic.
 */
public class UnhandledTopicException extends RuntimeException {
    public UnhandledTopicException(String topic) {
        super("unhandled topic: " + topic);
    }
}
