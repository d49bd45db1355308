// Stand-in for the maker's master-data module: bill change status (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum ChangeStatusEnum {
    UNCHANGE("A");

    private final String value;

    ChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
