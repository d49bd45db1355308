// Stand-in for the maker's master-data module: operator group type (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum OperatorGrpTypeEnum {
    SALEGRP("SALE");

    private final String value;

    OperatorGrpTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
