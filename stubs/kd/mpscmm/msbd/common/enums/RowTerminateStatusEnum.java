// Stand-in for the maker's master-data module: row terminate status (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum RowTerminateStatusEnum {
    UNROWTERMINATE("A");

    private final String value;

    RowTerminateStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
