// Stand-in for the maker's master-data module: row close status (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum RowCloseStatusEnum {
    UNROWCLOSE("A");

    private final String value;

    RowCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
