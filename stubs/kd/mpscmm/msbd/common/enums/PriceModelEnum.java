// Stand-in for the maker's master-data module: kit price model (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum PriceModelEnum {
    PARENT("A"),
    CHILD("B");

    private final String value;

    PriceModelEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
