// Stand-in for the maker's master-data module: owner type (the owner's entity) (only the constants the callers use).
package kd.mpscmm.msbd.common.enums;

public enum OwnerTypeEnum {
    OWNERTYPE_ORG("bos_org"),
    OWNERTYPE_SUPPLIER("bd_supplier");

    private final String value;

    OwnerTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
