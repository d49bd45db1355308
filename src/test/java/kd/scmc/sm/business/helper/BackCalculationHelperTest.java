/*
 * Checks BackCalculationHelper, which works a bill's row values back from one changed field and
 * moves or rebuilds the header totals. The changed field can be the gross or net amount, the
 * price, the tax rate, the tax flag of the whole bill or the exchange rate. Each bill starts with
 * every header total at 500, so a total that moved shows the row's change and a rebuilt one shows
 * the row sum. Some calls get a BillDataModel and some get null, and two tests check discount
 * rates that reach 100.
 */
package kd.scmc.sm.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.example.SalOrderExample;

class BackCalculationHelperTest {

    private DynamicObject currency;

    @BeforeEach
    void setUp() {
        currency = SalOrderExample.seed().currency;
    }

    /** A bill in the seeded currency, every head total 500. */
    private DynamicObject bill(boolean istax, String rate) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        set(bill, "istax", istax, "settlecurrency", currency, "currency", currency, "exchangerate", rate,
                "exchangetype", "A", "totalamount", "500", "totaltaxamount", "500", "totalallamount", "500",
                "curtotalamount", "500", "curtotalallamount", "500");
        return bill;
    }

    /** A 13 % row, local amounts as the settlement ones. */
    private DynamicObject row(DynamicObject bill, String qty, String type, String rate, String amt, String tax, String all) {
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        set(row, "qty", qty, "taxrate", "13", "discounttype", type, "discountrate", rate, "amount", amt,
                "taxamount", tax, "amountandtax", all, "curamount", amt, "curtaxamount", tax, "curamountandtax", all);
        return row;
    }

    /** Sets pairs; a String starting with a digit becomes a BigDecimal. */
    private static void set(DynamicObject obj, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            // Codes such as "A" or "NULL" stay strings, while numbers such as "11.30" become
            // BigDecimal; each value must be non-empty for charAt.
            obj.set((String) pairs[i], v instanceof String && Character.isDigit(((String) v).charAt(0)) ? new BigDecimal((String) v) : v);
        }
    }

    /** Asserts name/value pairs numerically. */
    private static void check(DynamicObject obj, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            BigDecimal actual = obj.getBigDecimal(pairs[i]);
            // compareTo ignores scale, so 100 and 100.00 match, and a failure message names the
            // field and its actual value.
            assertEquals(0, new BigDecimal(pairs[i + 1]).compareTo(actual), pairs[i] + " was " + actual);
        }
    }

    @Test
    void grossTakesTaxAndNetOutAndMovesHeadsByRowChange() {
        DynamicObject bill = bill(true, "1");
        // Gross 113 gives 113 / 1.13 = 100 net and 13 tax, or 11.3 and 10 per piece for 10 pieces.
        // The heads move by the row's change: net +10 gives 510, tax +3 gives 503, gross stays
        // 500, and local gross goes from 100 to 113, giving 513.
        DynamicObject row = row(bill, "10", "NULL", "0", "90", "10", "113");
        set(row, "curamountandtax", "100");
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amountandtax", null);
        check(row, "taxamount", "13.00", "amount", "100.00", "amountandtax", "113.00", "curamount", "100.00",
                "curtaxamount", "13.00", "curamountandtax", "113.00", "priceandtax", "11.3", "price", "10");
        check(bill, "totalamount", "510", "totaltaxamount", "503", "totalallamount", "500",
                "curtotalamount", "510", "curtotalallamount", "513");
    }

    @Test
    void netBuildsTaxGrossAndLocalAmountsThroughModel() {
        DynamicObject bill = bill(false, "2");
        // Net 100 at 13 % gives tax 13 and gross 113, and at the direct rate 2 the local amounts
        // are 200, 26 and 226. The heads become: net 500 unchanged, tax 503, gross 513, local net
        // 500 + 110 = 610, and local gross 500 + 126 = 626.
        DynamicObject row = row(bill, "10", "NULL", "0", "100", "10", "100");
        set(row, "curamount", "90");
        BackCalculationHelper.backCalculation(bill, new int[] {0}, "amount", new BillDataModel(bill));
        check(row, "taxamount", "13.00", "amountandtax", "113.00", "curamount", "200", "curtaxamount", "26",
                "curamountandtax", "226", "priceandtax", "11.3", "price", "10");
        check(bill, "totalamount", "500", "totaltaxamount", "503", "totalallamount", "513",
                "curtotalamount", "610", "curtotalallamount", "626");
    }

    @Test
    void settleCurrencyIstaxRebuildsTotalAllAmountAsRowSum() {
        DynamicObject bill = bill(true, "1");
        // The grosses 113 and 22.6 are rebuilt into the total 135.60, while the net total only
        // moves by the rows' new nets, 500 + 100 + 20 = 620.
        row(bill, "10", "NULL", "0", "0", "0", "113");
        row(bill, "1", "NULL", "0", "0", "0", "22.6");
        BackCalculationHelper.backCalculsettlecurrencyIstax(bill, "amountandtax", null);
        check(bill, "totalallamount", "135.60", "totalamount", "620");
    }

    @Test
    void settleCurrencyRebuildsTotalAmountAsRowSum() {
        DynamicObject bill = bill(false, "1");
        // The nets 100 and 20 are rebuilt into the total 120, while the gross total moves by the
        // new grosses, 500 + 113 + 22.6 = 635.60.
        row(bill, "10", "NULL", "0", "100", "0", "0");
        row(bill, "1", "NULL", "0", "20", "0", "0");
        BackCalculationHelper.backCalculsettlecurrency(bill, "amount", new BillDataModel(bill));
        check(bill, "totalamount", "120", "totalallamount", "635.60");
    }

    @Test
    void priceUndoesDiscountRate() {
        DynamicObject bill = bill(true, "1");
        // Gross 90 over 10 pieces is 9 after 10 % off, so the price before discount is 9 / 0.9 =
        // 10, the discount is 100 − 90 = 10, and the net price is 10 / 1.13 at scale 10.
        DynamicObject row = row(bill, "10", "A", "10", "0", "0", "90");
        BackCalculationHelper.backCalculationPrice(bill, new int[] {0});
        check(row, "priceandtax", "10", "discountamount", "10.00", "discountrate", "10", "price", "8.8495575221");
    }

    @Test
    void priceForEachDiscountTypeOnBothSides() {
        DynamicObject incl = bill(true, "1");
        // A fixed discount of 10 on 10 pieces gives price (90 + 10) / 10 = 10 and is expected as a
        // per-unit rate of 1.
        DynamicObject fixed = row(incl, "10", "C", "0", "0", "0", "90");
        DynamicObject unit = row(incl, "10", "B", "1", "0", "0", "90");
        // Fixed type with rate 1 but a discount amount of 99; called without Boolean.TRUE it is
        // expected to act as a per-unit discount, its amount recomputed to 1 × 10.
        DynamicObject fixedAsUnit = row(incl, "10", "C", "1", "0", "0", "90");
        set(fixed, "discountamount", "10");
        set(fixedAsUnit, "discountamount", "99");
        BackCalculationHelper.backCalculationPrice(incl, new int[] {0, 1}, Boolean.TRUE);
        BackCalculationHelper.backCalculationPrice(incl, new int[] {2});
        check(fixed, "discountrate", "1", "priceandtax", "10", "discountamount", "10");
        check(unit, "priceandtax", "10", "discountamount", "10.00", "discountrate", "1");
        check(fixedAsUnit, "priceandtax", "10", "discountamount", "10.00", "discountrate", "1");

        DynamicObject excl = bill(false, "1");
        // On the tax-exclusive bill, net 90 for 10 pieces gives price 10 and gross price 11.3 both
        // for 10 % off and for 1 off per unit, and the discount amount is expected on the gross
        // side, 11.30.
        DynamicObject rate = row(excl, "10", "A", "10", "90", "0", "0");
        unit = row(excl, "10", "B", "1", "90", "0", "0");
        // A fixed gross discount of 11.30 is worked back to rate 1, price 10 and gross price 11.3.
        fixed = row(excl, "10", "C", "0", "90", "0", "0");
        set(fixed, "discountamount", "11.30");
        BackCalculationHelper.backCalculationPrice(excl, new int[] {0, 1, 2}, Boolean.TRUE);
        check(rate, "price", "10", "priceandtax", "11.3", "discountamount", "11.30");
        check(unit, "price", "10", "priceandtax", "11.3", "discountamount", "11.30");
        check(fixed, "discountrate", "1", "price", "10", "priceandtax", "11.3");
    }

    @Test
    void taxRateKeepsGrossOnTaxInclusiveBill() {
        DynamicObject bill = bill(true, "2");
        // The rate drops to 6 with gross kept at 113: tax 113 / 1.06 × 0.06 ≈ 6.40, net 106.60,
        // doubled locally to 12.80 and 213.20. The heads are net +6.60, tax −6.60 and local net
        // +13.20, with local gross unchanged.
        DynamicObject row = row(bill, "10", "NULL", "0", "100", "13", "113");
        set(row, "taxrate", "6", "curamount", "200", "curtaxamount", "26", "curamountandtax", "226", "priceandtax", "11.3");
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] {0}, null);
        check(row, "amountandtax", "113", "curamountandtax", "226", "priceandtax", "11.3", "taxamount", "6.40",
                "amount", "106.60", "curtaxamount", "12.80", "curamount", "213.20", "price", "10.6603773585");
        check(bill, "totalamount", "506.60", "totaltaxamount", "493.40", "curtotalamount", "513.20", "curtotalallamount", "500");
    }

    @Test
    void taxRateKeepsNetOnTaxExclusiveBillRowByRow() {
        // The head totals are set to the sums of the two rows below, so each row's change shows.
        DynamicObject bill = bill(false, "1");
        set(bill, "totalallamount", "226", "totaltaxamount", "26", "curtotalallamount", "226");
        DynamicObject first = row(bill, "10", "A", "10", "100", "13", "113");
        row(bill, "10", "NULL", "0", "100", "13", "113");
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            set(row, "taxrate", "6", "price", "10");
        }
        // Each row keeps net 100 at rate 6, giving tax 6.00, gross 106.00 and a 10 % discount of
        // 10.60. The tax of the two rows drops by 7 each, 26 − 14 = 12, and the gross by the same,
        // 226 − 14 = 212.
        BackCalculationHelper.backCalculationTaxRate(bill, new int[] {0, 1}, new BillDataModel(bill));
        check(first, "amount", "100", "price", "10", "taxamount", "6.00", "amountandtax", "106.00",
                "curamountandtax", "106.00", "priceandtax", "10.6", "discountamount", "10.60");
        // each row moves the head by its own change only
        check(bill, "totaltaxamount", "12", "totalallamount", "212", "curtotalallamount", "212");
    }

    @Test
    void wholeBillIsTaxRecomputesEveryRowFromItsSide() {
        DynamicObject incl = bill(true, "1");
        DynamicObject row = row(incl, "10", "NULL", "0", "0", "0", "113");
        // The tax-inclusive bill works from gross 113 to net 100 and tax 13.
        BackCalculationHelper.backCalculationWholeBillIsTax(incl, true, null);
        check(row, "amount", "100.00", "taxamount", "13.00", "priceandtax", "11.3", "price", "10");

        DynamicObject excl = bill(false, "1");
        row = row(excl, "10", "NULL", "0", "100", "0", "0");
        // The tax-exclusive bill works from net 100 to gross 113, and the gross total moves to 500
        // + 113 = 613.
        BackCalculationHelper.backCalculationWholeBillIsTax(excl, false, new BillDataModel(excl));
        check(row, "amountandtax", "113.00", "taxamount", "13.00", "priceandtax", "11.3", "price", "10");
        check(excl, "totalallamount", "613");
    }

    @Test
    void exchangeRateConvertsRowsAndRebuildsLocalTotals() {
        DynamicObject incl = bill(true, "7");
        DynamicObject row = row(incl, "10", "NULL", "0", "100", "13", "113");
        row(incl, "1", "NULL", "0", "10", "1.3", "11.3");
        // The direct rate 7 multiplies: 113 → 791, 13 → 91 and 100 → 700. The second row adds 79.1
        // and 70, so the local totals are 870.10 and 770, while the settlement totals stay 500.
        BackCalculationHelper.backCalculationWholeBillExchangeRate(incl);
        check(row, "curamountandtax", "791", "curtaxamount", "91", "curamount", "700", "amount", "100");
        check(incl, "curtotalallamount", "870.10", "curtotalamount", "770", "totalamount", "500");

        DynamicObject excl = bill(false, "4");
        // The indirect type B divides by 4: 100 → 25, 13 → 3.25 and 113 → 28.25, and the local
        // totals equal this single row.
        excl.set("exchangetype", "B");
        row = row(excl, "10", "NULL", "0", "100", "13", "113");
        BackCalculationHelper.backCalculationWholeBillExchangeRate(excl);
        check(row, "curamount", "25", "curtaxamount", "3.25", "curamountandtax", "28.25");
        check(excl, "curtotalamount", "25", "curtotalallamount", "28.25");
    }

    @Test
    void entryCheckRejectsDiscountRateOfHundred() {
        // A null bill gives null rather than a Boolean.
        assertNull(BackCalculationHelper.cheackDiscountRateToEntry(null));
        DynamicObject bill = bill(true, "1");
        row(bill, "1", "A", "99.99", "0", "0", "0");
        // A type A rate of 99.99 and a type B rate of 150 both pass, but adding a type A row at
        // 100 makes the whole bill fail.
        row(bill, "1", "B", "150", "0", "0", "0");
        assertEquals(Boolean.TRUE, BackCalculationHelper.cheackDiscountRateToEntry(bill));
        row(bill, "1", "A", "100", "0", "0", "0");
        assertEquals(Boolean.FALSE, BackCalculationHelper.cheackDiscountRateToEntry(bill));
    }

    @Test
    void modelCheckRejectsDiscountRateOfHundredInGivenRows() {
        DynamicObject bill = bill(true, "1");
        row(bill, "1", "A", "99.99", "0", "0", "0");
        row(bill, "1", "B", "150", "0", "0", "0");
        row(bill, "1", "A", "120", "0", "0", "0");
        BillDataModel model = new BillDataModel(bill);
        // Only the listed row indexes count: rows 0 and 1 pass, while row 2, type A at 120, fails
        // even when listed first.
        assertEquals(Boolean.TRUE, BackCalculationHelper.checkDiscountRateToOther(new int[] {0, 1}, model));
        assertEquals(Boolean.FALSE, BackCalculationHelper.checkDiscountRateToOther(new int[] {2, 0}, model));
    }
}
