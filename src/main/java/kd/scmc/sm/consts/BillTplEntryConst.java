package kd.scmc.sm.consts;

/**
 * Field groups of the bill entry (billentry).
 */
public class BillTplEntryConst {

    /**
     * Fields that tie a row to a kit. A standard row carries none of them.
     */
    public static final String[] KIT_ASSN_FIELDS = { "kitpid", "kitproduct", "pricemodel", "kittransfermodel",
            "kitqty", "parentqty" };

    private BillTplEntryConst() {
    }
}
