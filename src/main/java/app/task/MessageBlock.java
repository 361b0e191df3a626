package app.task;

/**
 * A queue entry: its type (1 stop, 2 message, 3 event, 4 timer, 5 topic, 6 text) and payload.
 */
public class MessageBlock {
    private final int type;
    private Object payload;

    public MessageBlock() {
        this(2);
    }

    public MessageBlock(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }

    public Object getPayload() {
        return this.payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
