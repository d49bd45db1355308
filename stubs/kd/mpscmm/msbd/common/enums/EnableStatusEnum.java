// Stand-in for the maker's master-data module: enable status (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum EnableStatusEnum {
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
