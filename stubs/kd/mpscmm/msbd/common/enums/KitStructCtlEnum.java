// Stand-in for the maker's master-data module: kit structure control (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum KitStructCtlEnum {
    NONADJ("A");

    private final String value;

    KitStructCtlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
