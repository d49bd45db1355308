/*
 * Checks that SalePriceListHelper.completeBillInfo completes price-list bills built on the example
 * seed. It must fill the header defaults and give each price row its tax rate, units, dates and
 * missing price side. It must also number the stair rows and give them a start, an end and a unit.
 * One test covers a tax-inclusive bill with stairs. The other covers a tax-exclusive bill,
 * customers whose tax rates differ, null and org-less bills, and the date parser convertStrToDate.
 */
package kd.scmc.pms.business.helper;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scmc.sm.example.SalOrderExample;

class SalePriceListHelperTest {

    /**
     * December 31 of 2099, because GregorianCalendar counts months from 0 and so 11 is December;
     * the tests expect this both as the default expiry date and as the result of parsing
     * "2099-12-31".
     */
    private static final Date END = new GregorianCalendar(2099, 11, 31).getTime();
    private SalOrderExample.Seed s;

    @BeforeEach
    void setUp() {
        s = SalOrderExample.seed();
    }

    /** A price list of the org with one customer row per given customer. */
    private DynamicObject bill(DynamicObject... customers) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salepricelist");
        bill.set("org", s.org);
        for (DynamicObject c : customers) {
            // Each customer becomes one customerentryentity row, and a price row without material
            // is expected to take the tax rate these customers share.
            bill.getDynamicObjectCollection("customerentryentity").addNew().set("customer", c);
        }
        return bill;
    }

    /**
     * Sets only one price side, either priceandtax or price, so the helper has to derive the other
     * one.
     */
    private static DynamicObject row(DynamicObject bill, String field, String value) {
        DynamicObject row = bill.getDynamicObjectCollection("priceentryentity").addNew();
        row.set(field, new BigDecimal(value));
        return row;
    }

    @Test
    void completesHeadRowsAndStairs() {
        DynamicObject bill = bill(s.customer);
        bill.set("istax", true);
        bill.set("isstair", true);
        DynamicObject row = row(bill, "priceandtax", "113");
        row.set("material", s.materialSalInfo);
        row.set("auxpty", "red");
        // The stair starts 10, empty and 50 are expected back as 0, 10 and 50 with seq 1 to 3, so
        // the empty start counts as 0 and the rows end up ordered by start.
        for (String start : new String[] { "10", null, "50" }) {
            row.getDynamicObjectCollection("salstairprice").addNew()
                    .set("stairqtystart", start == null ? null : new BigDecimal(start));
        }
        // No material: the customers' shared rate; the entered unit stays
        DynamicObject bare = row(bill, "priceandtax", "226");
        bare.set("unit", s.piece);

        SalePriceListHelper.completeBillInfo(bill);

        Date today = TimeServiceHelper.today();
        assertEquals("A", bill.get("status"));
        assertEquals("1", bill.get("enable"));
        assertEquals("A", bill.get("applymaterial"));
        assertEquals("B", bill.get("applycustomer"));
        assertEquals(today, bill.get("effectdate"));
        assertEquals(END, bill.get("expirydate"));
        assertEquals(s.currency.getPkValue(), bill.getDynamicObject("currency").getPkValue());

        assertEquals(s.taxRate.getPkValue(), row.getDynamicObject("taxrateid").getPkValue());
        assertEquals(0, new BigDecimal("13").compareTo(row.getBigDecimal("taxrate")));
        // With 13 % tax, 113 / 1.13 = 100, expected at scale 10; the unit BOX comes from the
        // material's sales data, the base unit is PCS, and the auxpty "red" that was entered is
        // expected to be cleared.
        assertEquals(new BigDecimal("100.0000000000"), row.get("price"));
        assertEquals(s.box.getPkValue(), row.getDynamicObject("unit").getPkValue());
        assertEquals(s.piece.getPkValue(), row.getDynamicObject("baseunit").getPkValue());
        assertNull(row.get("auxpty"));
        assertEquals(today, row.get("priceeffectdate"));
        assertEquals(END, row.get("priceexpirydate"));
        int seq = 1;
        String[] starts = { "0", "10", "50" };
        for (DynamicObject stair : row.getDynamicObjectCollection("salstairprice")) {
            assertEquals(0, new BigDecimal(starts[seq - 1]).compareTo(stair.getBigDecimal("stairqtystart")));
            assertEquals(seq++, stair.get("seq"));
            assertEquals(s.box.getPkValue(), stair.getDynamicObject("unitid").getPkValue());
        }
        // The last stair, start 50, has no later start to end at, and its end is expected as this
        // value.
        assertEquals(new BigDecimal("9999999999999"), row.getDynamicObjectCollection("salstairprice").get(2).get("stairqtyend"));

        assertEquals(s.taxRate.getPkValue(), bare.getDynamicObject("taxrateid").getPkValue());
        // The row without material still gets the 13 % rate of the bill's single customer, so 226
        // / 1.13 = 200, and its entered unit PCS is kept.
        assertEquals(new BigDecimal("200.0000000000"), bare.get("price"));
        assertEquals(s.piece.getPkValue(), bare.getDynamicObject("unit").getPkValue());
    }

    @Test
    void taxExclusiveDifferingCustomersMissingOrgAndDates() {
        // A second customer with rate 6 differs from the seeded customer's 13 %, so the customers
        // no longer share one rate.
        DynamicObject rate6 = SalOrderExample.save("bd_taxrate", "number", "V6", "taxrate", new BigDecimal("6"));
        DynamicObject bill = bill(s.customer, SalOrderExample.save("bd_customer", "number", "C02", "taxrate", rate6));
        DynamicObject row = row(bill, "price", "100");
        row.set("material", s.materialSalInfo);
        DynamicObject bare = row(bill, "price", "100");
        SalePriceListHelper.completeBillInfo(bill);
        // Works in the tax-exclusive direction: 100 × 1.13 = 113, with the rate taken from the
        // material row.
        assertEquals(new BigDecimal("113.0000000000"), row.get("priceandtax"));
        // Customers with differing rates give none
        assertNull(bare.get("taxrateid"));
        assertNull(bare.get("priceandtax"));

        // A null bill must not throw, and a bill without org is expected to stay untouched, its
        // status still null.
        SalePriceListHelper.completeBillInfo(null);
        DynamicObject noOrg = BusinessDataServiceHelper.newDynamicObject("sm_salepricelist");
        SalePriceListHelper.completeBillInfo(noOrg);
        assertNull(noOrg.get("status"));

        // Only the year-month-day form with dashes parses; the dotted day-first form gives null.
        assertEquals(END, SalePriceListHelper.convertStrToDate("2099-12-31"));
        assertNull(SalePriceListHelper.convertStrToDate("31.12.2099"));
    }
}
