package kd.scmc.sm.enums;

/**
 * Change type of an entry row in a bill change.
 */
public enum ChangeTypeEnum {
    /** Row added */
    ADDNEW("A"),
    /** Row updated */
    UPDATE("B"),
    /** Row cancelled */
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
