// Stand-in for the maker's master-data module: entry change type (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum ChangeTypeEnum {
    UPDATE("B");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
