package app.messages;

/**
 * Who holds the phone, stored in "passengerState" as a TriStateValue code: YES for a passenger,
 * NO for the driver.
 */
public enum OccupantRole {
    PASSENGER(TriStateValue.YES),
    DRIVER(TriStateValue.NO);

    private final TriStateValue state;

    OccupantRole(TriStateValue state) {
        this.state = state;
    }

    public int code() {
        return this.state.getValue();
    }
}
