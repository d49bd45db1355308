package kd.scmc.sm.enums;

/**
 * Function a partner customer has for the ordering customer.
 */
public enum CustomerFunction {
    /** Receives the goods */
    RECEIVE("A"),
    /** Pays */
    PAY("B"),
    /** Is invoiced and settles */
    SETTLE("C");

    private final String value;

    CustomerFunction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
