// Stand-in for the maker's master-data module: bill cancel status (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum BizCancelStatusEnum {
    UNCANCEL("A");

    private final String value;

    BizCancelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
