/*
 * Maps each bill status of the billstatus field to its stored one-letter code, A for saved up to C
 * for audited.
 */
package kd.scmc.sm.enums;

/**
 * Bill status (billstatus).
 */
public enum StatusEnum {
    /** Saved */
    SAVE("A"),
    /** Submitted */
    SUBMIT("B"),
    /** Audited */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
