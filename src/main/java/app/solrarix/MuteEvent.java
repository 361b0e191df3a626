/*
 * TopicMessage carrying one muted flag; copy() duplicates it through the copy constructor.
 */
package app.solrarix;

import app.task.TopicMessage;

public class MuteEvent extends TopicMessage {
    private boolean muted;

    public MuteEvent(boolean muted) {
        this.muted = muted;
    }

    @Override
    public TopicMessage copy() {
        return new MuteEvent(this);
    }

    public boolean isMuted() {
        return muted;
    }

    public MuteEvent(MuteEvent event) {
        this.muted = event.muted;
    }
}
