package app.solrarix;

import app.task.Message;

public class MuteEvent extends Message {
    private boolean muted;

    public MuteEvent(boolean muted) {
        this.muted = muted;
    }

    @Override
    public Message copy() {
        return new MuteEvent(this);
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Used by copy(), so each delivered message carries its own muted value.
     */
    public MuteEvent(MuteEvent event) {
        this.muted = event.muted;
    }
}
