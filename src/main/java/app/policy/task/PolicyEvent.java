/*
 * Named policy events, each built from a topic string under the "policy" category; the protected
 * constructor limits new events to this package and subclasses. PickupPolicyTask sends pickedUp to
 * its call notifier.
 */
package app.policy.task;

import app.solrarix.PolicyBase;

public class PolicyEvent extends PolicyBase {
    public static final PolicyEvent blip = new PolicyEvent("blip");
    public static final PolicyEvent pickedUp = new PolicyEvent("pickedup");
    public static final PolicyEvent undeterminedForce = new PolicyEvent("undetermined_force");
    public static final PolicyEvent brake = new PolicyEvent("brake");
    public static final PolicyEvent acceleration = new PolicyEvent("acceleration");
    public static final PolicyEvent undeterminedTurn = new PolicyEvent("undetermined_turn");
    public static final PolicyEvent leftTurn = new PolicyEvent("leftturn");
    public static final PolicyEvent rightTurn = new PolicyEvent("rightturn");

    protected PolicyEvent(String topic) {
        super(topic, "policy");
    }

}
