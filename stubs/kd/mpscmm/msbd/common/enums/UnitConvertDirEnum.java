// Stand-in for the maker's master-data module: unit conversion direction (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum UnitConvertDirEnum {
    UINV_U2ND("A"),
    U2ND_UINV("B"),
    UINVANDU2ND("C");

    private final String value;

    UnitConvertDirEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
