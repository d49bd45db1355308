// Stand-in for the maker's master-data module: bill status (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum StatusEnum {
    SAVE("A"),
    SUBMIT("B");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
