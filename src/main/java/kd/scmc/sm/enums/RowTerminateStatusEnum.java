package kd.scmc.sm.enums;

/**
 * Terminate status of an entry row (rowterminatestatus).
 */
public enum RowTerminateStatusEnum {
    /** Row not terminated */
    UNROWTERMINATE("A");

    private final String value;

    RowTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
