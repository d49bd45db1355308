package kd.scmc.sm.enums;

/**
 * Close status of an entry row (rowclosestatus).
 */
public enum RowCloseStatusEnum {
    /** Row not closed */
    UNROWCLOSE("A"),
    /** Row closed */
    ROWCLOSE("B");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
