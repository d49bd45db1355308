package kd.scmc.sm.enums;

/**
 * Quote type of an exchange rate (exchangetype).
 */
public enum ExChangeTypeEnum {
    /** Direct quote: local amount = amount times rate */
    DIRECTRATE("A"),
    /** Indirect quote: local amount = amount divided by rate */
    INDIRECTRATE("B");

    private final String value;

    ExChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
