// Stand-in for the maker's master-data module: discount type (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum DiscountTypeEnum {
    NULL("NULL"),
    DISRATE("A");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
