/*
 * fsm event labelled "CallAnswered" with a final answer delay, zero when built without one.
 */
package app.solrarix;

import fsm.Event;

class CallAnsweredEvent extends Event{
    final long answerDelay;

    CallAnsweredEvent(){
        super("CallAnswered");
        answerDelay = 0;
    }

    CallAnsweredEvent(long answerDelay){
        super("CallAnswered");
        this.answerDelay = answerDelay;
    }
}
