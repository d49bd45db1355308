package kd.scmc.sm.enums;

/**
 * Close status of a whole bill (closestatus).
 */
public enum CloseStatusEnum {
    /** Not closed */
    UNCLOSED("A"),
    /** Closed */
    CLOSED("B");

    private final String value;

    CloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
