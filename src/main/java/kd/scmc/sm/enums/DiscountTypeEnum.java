package kd.scmc.sm.enums;

/**
 * Discount type of an entry row (discounttype).
 */
public enum DiscountTypeEnum {
    /** No discount */
    NULL("NULL"),
    /** Discount rate in percent */
    DISRATE("A"),
    /** Discount amount per unit */
    UNITDIS("B"),
    /** Fixed discount amount for the row */
    FIXEDDIS("C");

    private final String value;

    DiscountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
