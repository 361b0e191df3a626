package app.task;

/**
 * A message published on a topic; each subscribed task gets its own copy.
 */
public abstract class TopicMessage extends Message2 implements Cloneable {
    private String topic;

    public String getTopic() {
        return this.topic;
    }

    void setTopic(String topic) {
        this.topic = topic;
    }

    public TaskId getSender() {
        return getSourceTask();
    }

    /**
     * The copy handed to one subscriber.
     */
    public TopicMessage copy() {
        try {
            return (TopicMessage) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
