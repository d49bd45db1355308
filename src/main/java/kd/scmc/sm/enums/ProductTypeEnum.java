package kd.scmc.sm.enums;

/**
 * Product type of an entry row (producttype) in kit sales.
 */
public enum ProductTypeEnum {
    /** Standard row */
    STANDARD("A"),
    /** Kit parent row */
    KITPARENT("B"),
    /** Kit child row */
    KITCHILD("C");

    private final String value;

    ProductTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
