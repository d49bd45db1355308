// Stand-in for the maker's master-data module: pay mode (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum PayModeEnum {
    CREDIT("CREDIT");

    private final String value;

    PayModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
