// Stand-in for the maker's master-data module: bill close status (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum BizCloseStatusEnum {
    UNCLOSE("A");

    private final String value;

    BizCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
