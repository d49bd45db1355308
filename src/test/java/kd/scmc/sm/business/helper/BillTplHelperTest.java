/*
 * Tests BillTplHelper's amount, quantity, delivery-limit, currency and permission helpers against
 * data from SalOrderExample. Before each test, seed() builds fresh seed data. After each test,
 * unplug() removes any amount plugin registered under SCENARIO, so a plugin registered by one test
 * cannot change another test's amounts. Most numeric checks go through eq, which ignores scale;
 * assertEquals is used where the exact scale is part of the expected result. bill() builds an
 * unsaved tax-inclusive order, and RecModel logs which fields a helper writes through a model, so
 * tests can check that sequence.
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.example.SalOrderExample.addRow;
import static kd.scmc.sm.example.SalOrderExample.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.BillDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.business.pojo.AmountInfo;
import kd.scmc.sm.example.SalOrderExample;
import kd.sdk.scmc.sm.extpoint.IAmountCalculateCasePlugin;

public class BillTplHelperTest {

    /**
     * Key under which pluginReplacesAmountAndTaxOrFails registers IAmountCalculateCasePlugin
     * instances with PluginProxy; unplug() clears it after every test.
     */
    private static final String SCENARIO = "SCMC_SM_BILL_CALCULTEAMOUNTANDTAX";
    /**
     * Replaced before each test, so changes a test makes to seeded materials, units or customers
     * do not carry over.
     */
    private SalOrderExample.Seed s;

    /** Records the names written through the model. */
    static class RecModel extends BillDataModel {
        /**
         * Names are kept in call order with duplicates, so assertions compare the exact write
         * sequence and not just a set.
         */
        final List<String> names = new ArrayList<>();
        RecModel(DynamicObject bill) { super(bill); }
        /**
         * Both overloads log into the same list, so row writes and header writes appear
         * interleaved in the order the helper made them.
         */
        @Override public void setValue(String n, Object v, int row) { names.add(n); super.setValue(n, v, row); }
        @Override public void setValue(String n, Object v) { names.add(n); super.setValue(n, v); }
    }

    @BeforeEach
    void seed() { s = SalOrderExample.seed(); }

    @AfterEach
    void unplug() { PluginProxy.unregister(SCENARIO); }

    static BigDecimal d(String v) { return new BigDecimal(v); }

    /**
     * compareTo makes "120.00" equal to 120 at any scale; actual must be a BigDecimal, or the cast
     * fails before the assertion runs.
     */
    static void eq(String expected, Object actual) {
        assertEquals(0, d(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    /**
     * Fixes qty at 10 and tax rate at 13, with both precisions at 2. When tax is true the price
     * goes into priceandtax, otherwise into price; a null rate or amount stays null.
     */
    static AmountInfo info(boolean tax, String price, String type, String rate, String amt) {
        AmountInfo i = new AmountInfo("sm_salorder", null);
        i.setTax(tax);
        i.setQty(d("10"));
        if (tax) i.setPriceAndTax(d(price)); else i.setPrice(d(price));
        i.setTaxRate(d("13"));
        i.setDiscountType(type);
        i.setDiscountRate(rate == null ? null : d(rate));
        i.setDiscountAmount(amt == null ? null : d(amt));
        i.setSettleAmtPrecision(2);
        i.setCurrencyAmtPrecision(2);
        return i;
    }

    /** Tax-inclusive CNY bill at rate 1, amounts unset, a 13 % row of 10 BOX per price. */
    DynamicObject bill(String... prices) {
        // Exchange rate 1 and the same settlement and local currency make local amounts equal
        // settlement amounts unless a test changes them.
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        b.set("org", s.org);
        b.set("customer", s.customer);
        b.set("istax", true);
        b.set("currency", s.currency);
        b.set("settlecurrency", s.currency);
        b.set("exchangerate", BigDecimal.ONE);
        b.set("exchangetype", "A");
        // Each row is 10 BOX in unit box with base unit piece; with the seeded conversion, 10
        // boxes are 120 pieces (see conversionsOfTheMaterial).
        for (String p : prices) {
            DynamicObject r = addRow(b, s.materialSalInfo, "10", p);
            r.set("taxrate", d("13"));
            r.set("unit", s.box);
            r.set("baseunit", s.piece);
        }
        return b;
    }

    DynamicObject row(DynamicObject b) { return b.getDynamicObjectCollection("billentry").get(0); }

    @Test
    void getAmountSplitsTaxAndConvertsToLocal() {
        // 10 × 11.30 = 113.00 including tax; 113.00 / 1.13 = 100.00 net, so tax is 13.00. Exchange
        // type A multiplies by rate 2, giving 226.00 and 200.00 locally.
        AmountInfo i = info(true, "11.30", null, null, null);
        i.setExChangeRate(d("2"));
        i.setExchangeType("A");
        BillTplHelper.getAmount(i);
        eq("113.00", i.getAmountAndTax()); eq("13.00", i.getTaxAmount()); eq("100.00", i.getAmount());
        eq("226.00", i.getCurAmountAndTax()); eq("200.00", i.getCurAmount());
        // indirect quote divides
        i = info(true, "11.30", null, null, null);
        i.setExChangeRate(d("2"));
        i.setExchangeType("B");
        eq("56.50", BillTplHelper.getAmount(i).getCurAmountAndTax());
    }

    @Test
    void getAmountDiscountTypesAndTaxModes() {
        // Type A with rate 5 takes 5 % of 113 = 5.65; type B with 0.50 takes 0.50 per unit × 10 =
        // 5.00. Type C, given amount 5 and the true flag, derives the rate 5 / 10 = 0.50.
        AmountInfo i = BillTplHelper.getAmount(info(true, "11.30", "A", "5", null));
        eq("5.65", i.getDiscountAmount()); eq("107.35", i.getAmountAndTax());
        i = BillTplHelper.getAmount(info(true, "11.30", "B", "0.50", null));
        eq("5.00", i.getDiscountAmount()); eq("108.00", i.getAmountAndTax());
        i = BillTplHelper.getAmount(info(true, "11.30", "C", null, "5"), true);
        eq("0.50", i.getDiscountRate()); eq("108.00", i.getAmountAndTax());
        // Tax-exclusive: type B at 1.00 per unit reduces the net amount to 90.00, which is 101.70
        // including 13 % tax. The reported discount is 10 × 1.13 = 11.30. Type C with 11.30
        // derives rate 1.00 back, and type A at 5 % still reports 5.65.
        i = BillTplHelper.getAmount(info(false, "10", "B", "1.00", null));
        eq("11.30", i.getDiscountAmount()); eq("90.00", i.getAmount()); eq("101.70", i.getAmountAndTax());
        i = BillTplHelper.getAmount(info(false, "10", "C", null, "11.30"), true);
        eq("1.00", i.getDiscountRate()); eq("90.00", i.getAmount());
        i = BillTplHelper.getAmount(info(false, "10", "A", "5", null));
        eq("5.65", i.getDiscountAmount()); eq("95.00", i.getAmount()); eq("107.35", i.getAmountAndTax());
    }

    @Test
    void calculateBillAmountMovesTotalsByRowChange() {
        // The header total is moved by the row's change, not rebuilt: the row goes from 100 to 12
        // × 10 = 120, so 500 becomes 520. Tax is 120 − 120 / 1.13 = 120 − 106.19 = 13.81, and the
        // net price is 106.19 / 10 at four places.
        DynamicObject b = bill("10");
        row(b).set("amountandtax", d("100"));
        b.set("totalallamount", d("500"));
        row(b).set("priceandtax", d("12"));
        BillTplHelper.calculateBillAmount(b, 0);
        eq("120.00", row(b).get("amountandtax")); eq("13.81", row(b).get("taxamount"));
        assertEquals(d("10.6195"), row(b).get("price")); // the settlement currency's price precision
        eq("520", b.get("totalallamount")); eq("106.19", b.get("totalamount")); eq("13.81", b.get("totaltaxamount"));
        eq("120.00", b.get("curtotalallamount"));
    }

    @Test
    void calculateBillAmountOfAFreshRow() {
        // The row has no currency, so nothing is rounded to a currency precision and the row
        // amounts keep scale 10, which these exact assertEquals checks require.
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        b.set("istax", true);
        DynamicObject r = b.getDynamicObjectCollection("billentry").addNew();
        r.set("qty", d("2"));
        r.set("priceandtax", d("11.30"));
        r.set("taxrate", d("13"));
        BillTplHelper.calculateBillAmount(b, 0);
        assertEquals(d("22.6000000000"), r.get("amountandtax"));
        assertEquals(d("2.6000000000"), r.get("taxamount"));
        assertEquals(d("20.0000000000"), r.get("amount"));
        eq("22.60", b.get("totalallamount"));
    }

    @Test
    void calculateAmountGoesThroughModel() {
        // Only row index 1 is recalculated: 11.30 × 10 = 113.00 is added to the given total of
        // 100, giving 213.00, and the tax total holds only that row's 13.00. Of the fields
        // asserted, only the four names listed were written through setValue.
        DynamicObject b = bill("10", "11.30");
        b.set("totalallamount", d("100"));
        RecModel m = new RecModel(b);
        BillTplHelper.calculateAmount(b, new int[] { 1 }, m);
        eq("113.00", b.getDynamicObjectCollection("billentry").get(1).get("amountandtax"));
        eq("213.00", b.get("totalallamount")); eq("13.00", b.get("totaltaxamount"));
        assertEquals(Arrays.asList("amountandtax", "amount", "totalamount", "totalallamount"), m.names);
    }

    @Test
    void calculateAmount4WholeBillRebuildsTotals() {
        // A whole-bill run ignores the stale 999 and sums the rows: 100 + 113 = 213.00 gross,
        // 88.50 + 100 = 188.50 net, and 11.50 + 13 = 24.50 tax.
        DynamicObject b = bill("10", "11.30");
        b.set("totalallamount", d("999"));
        BillTplHelper.calculateAmount4WholeBill(b, null);
        eq("213.00", b.get("totalallamount")); eq("188.50", b.get("totalamount")); eq("24.50", b.get("totaltaxamount"));
        eq("213.00", b.get("curtotalallamount"));
        // With a model, each row writes amount then amountandtax, followed by two header totals,
        // all through setValue.
        RecModel m = new RecModel(b);
        BillTplHelper.calculateAmount4WholeBill(b, m);
        eq("213.00", b.get("totalallamount"));
        assertEquals(Arrays.asList("amount", "amountandtax", "amount", "amountandtax", "totalallamount", "totalamount"), m.names);
    }

    @Test
    void pluginReplacesAmountAndTaxOrFails() {
        // The plugin asks for three fields. It is given customer from the header and deliverydate
        // from the row, while "nosuch" is left out of the map. It receives the computed 113.00 and
        // returns 226.
        DynamicObject b = bill("11.30");
        row(b).set("deliverydate", new Date(0));
        Map<String, Object> seen = new HashMap<>();
        PluginProxy.register(SCENARIO, new IAmountCalculateCasePlugin() {
            public Set<String> beforeCalculte(String e) { return new HashSet<>(Arrays.asList("customer", "deliverydate", "nosuch")); }
            public BigDecimal calculteAmountAndTax(BigDecimal a, String e, Map<String, Object> map) {
                seen.putAll(map);
                seen.put("in", a);
                return d("226");
            }
        });
        BillTplHelper.calculateBillAmount(b, 0);
        eq("113.00", seen.get("in"));
        assertSame(s.customer, seen.get("customer"));
        assertEquals(new Date(0), seen.get("deliverydate"));
        assertFalse(seen.containsKey("nosuch"));
        // The returned 226 replaces the row gross amount; net and tax are split from it as 226 /
        // 1.13 = 200.00 and 26.00, and the local amount follows at rate 1.
        eq("226", row(b).get("amountandtax")); eq("26.00", row(b).get("taxamount")); eq("200.00", row(b).get("amount"));
        eq("226.00", row(b).get("curamountandtax"));
        PluginProxy.unregister(SCENARIO);
        // A plugin that throws makes the whole-bill calculation fail with KDBizException instead
        // of the plugin's own exception type.
        PluginProxy.register(SCENARIO, new IAmountCalculateCasePlugin() {
            public Set<String> beforeCalculte(String e) { return Collections.emptySet(); }
            public BigDecimal calculteAmountAndTax(BigDecimal a, String e, Map<String, Object> map) { throw new IllegalStateException("x"); }
        });
        assertThrows(KDBizException.class, () -> BillTplHelper.calculateAmount4WholeBill(b, null));
    }

    @Test
    void getEntryRefreshFields() {
        // istax and exchangerate map to the same array instance; a field with no mapping gives
        // null instead of an empty array.
        assertTrue(Arrays.asList(BillTplHelper.getEntryRefreshFields("qty")).contains("baseqty"));
        assertFalse(Arrays.asList(BillTplHelper.getEntryRefreshFields("amount")).contains("amount"));
        assertSame(BillTplHelper.getEntryRefreshFields("istax"), BillTplHelper.getEntryRefreshFields("exchangerate"));
        assertNull(BillTplHelper.getEntryRefreshFields("customer"));
    }

    @Test
    void calcBaseQtyAndAuxQtyRoundsAndConverts() {
        // qty 10.004 is rounded to the box precision of 2, giving 10.00, and base qty becomes 10 ×
        // 12 = 120. The method reports true after changing values and false on a repeat call with
        // nothing new to change.
        DynamicObject b = bill("11.30");
        row(b).set("qty", d("10.004"));
        row(b).set("baseqty", d("0"));
        assertTrue(BillTplHelper.calcBaseQtyAndAuxQty(b, 0));
        eq("10.00", row(b).get("qty")); eq("120", row(b).get("baseqty"));
        assertFalse(BillTplHelper.calcBaseQtyAndAuxQty(b, 0));
    }

    @Test
    void auxQtyOnlyForAllowedDirections() {
        // KG has precision 3, and the material converts piece to KG at numerator 1, denominator 3,
        // so 60 pieces are 20 KG.
        DynamicObject kg = save("bd_measureunits", "number", "KG", "precision", 3, "precisionaccount", "2");
        save("bd_measureunitconv", "material", s.material, "srcunit", s.piece, "desunit", kg, "numerator", 1, "denominator", 3);
        DynamicObject b = bill("11.30");
        DynamicObject r = row(b);
        r.set("auxunit", kg);
        r.set("baseqty", d("0"));
        // The direction on the in-memory material decides which way quantities flow. Under "B",
        // aux qty is not derived from qty and keeps -1. Under "A", qty is not derived from aux
        // qty, so calcBaseQtyAndQty returns false and leaves 5 boxes (60 pieces). Otherwise aux 8
        // KG → 24 pieces → 2 boxes.
        for (String dir : new String[] { "A", "B", "C" }) {
            s.material.set("unitconvertdir", dir);
            r.set("qty", d("5"));
            r.set("auxqty", d("-1"));
            BillTplHelper.calcBaseQtyAndAuxQty(b, 0);
            eq("B".equals(dir) ? "-1" : "20", r.get("auxqty"));
            r.set("auxqty", d("8"));
            assertEquals(!"A".equals(dir), BillTplHelper.calcBaseQtyAndQty(b, 0), dir);
            eq("A".equals(dir) ? "60" : "24", r.get("baseqty"));
            eq("A".equals(dir) ? "5" : "2", r.get("qty"));
        }
    }

    @Test
    void modelFormsConvertAndCloseInit() {
        DynamicObject kg = save("bd_measureunits", "number", "KG", "precision", 3, "precisionaccount", "2");
        save("bd_measureunitconv", "material", s.material, "srcunit", s.piece, "desunit", kg, "numerator", 1, "denominator", 3);
        s.material.set("unitconvertdir", "C");
        DynamicObject b = bill("11.30");
        DynamicObject r = row(b);
        // Direction "C" lets quantities flow both ways through the model overloads. 2.345 rounds
        // to 2.35 boxes; 2.35 × 12 = 28.2 rounds to 28 pieces, and aux qty is 28 / 3 = 9.333 at KG
        // precision 3.
        r.set("auxunit", kg);
        r.set("qty", d("2.345"));
        r.set("baseqty", d("0"));
        BillDataModel m = new BillDataModel(b);
        assertTrue(BillTplHelper.calcBaseQtyAndAuxQty(m, 0));
        eq("2.35", r.get("qty")); eq("28", r.get("baseqty")); eq("9.333", r.get("auxqty"));
        // Aux 9 KG gives 27 pieces, which is 2.25 boxes. Then 4.111 rounds to 4.11 boxes, and 4.11
        // × 12 = 49.32 rounds to 49 pieces.
        r.set("auxqty", d("9"));
        assertTrue(BillTplHelper.calcBaseQtyAndQty(m, 0));
        eq("27", r.get("baseqty")); eq("2.25", r.get("qty"));
        r.set("qty", d("4.111"));
        BillTplHelper.calcQtyAndBaseQty(0, m);
        eq("4.11", r.get("qty")); eq("49", r.get("baseqty"));
        // After the model-based calls the model is left with its init flag off.
        assertFalse(m.isInit());
    }

    @Test
    void conversionsOfTheMaterial() {
        DynamicObject b = bill("11.30");
        // 3.337 rounds to 3.34 boxes, and 3.34 × 12 = 40.08 becomes 40 pieces; a minimum order of
        // 2 boxes becomes 24 base units.
        row(b).set("qty", d("3.337"));
        BillTplHelper.calcQtyAndBaseQty(0, b);
        eq("3.34", row(b).get("qty")); eq("40", row(b).get("baseqty"));
        s.materialSalInfo.set("minorderqty", d("2"));
        BillTplHelper.calcMinOrderBaseQty(b);
        eq("24", row(b).get("minorderbaseqty"));
        // 7 pieces / 12 = 0.583… boxes, rounded to the box precision as 0.58. getUnitRateConv
        // gives 12 from box to piece, 1 for the same unit and 0 without a material.
        eq("120", BillTplHelper.getDesQtyConv(s.material, s.box, d("10"), s.piece));
        eq("0.58", BillTplHelper.getDesQtyConv(s.material, s.piece, d("7"), s.box));
        Long mat = (Long) s.material.getPkValue(), box = (Long) s.box.getPkValue();
        eq("12", BillTplHelper.getUnitRateConv(mat, box, (Long) s.piece.getPkValue()));
        eq("1", BillTplHelper.getUnitRateConv(mat, box, box));
        eq("0", BillTplHelper.getUnitRateConv(null, box, box));
    }

    @Test
    void roundingModes() {
        DynamicObject b = bill("11.30");
        // Each case is {precisionaccount, qty, expected}. "2" rounds down, "3" rounds up, and null
        // rounds half-up, all to two places.
        String[][] cases = { { "2", "1.239", "1.23" }, { "3", "1.231", "1.24" }, { null, "1.235", "1.24" } };
        for (String[] c : cases) {
            s.box.set("precisionaccount", c[0]);
            row(b).set("qty", d(c[1]));
            BillTplHelper.calcQtyAndBaseQty(0, b);
            eq(c[2], row(b).get("qty"));
        }
    }

    @Test
    void deliverLimitsOfARow() {
        // Up and down rates are percentages: 100 × 1.10 = 110.00 and 100 × 0.95 = 95.00, with base
        // limits 1320 and 1140 from 1200.
        DynamicObject b = bill("11.30");
        DynamicObject r = row(b);
        r.set("qty", d("100"));
        r.set("baseqty", d("1200"));
        r.set("deliverrateup", d("10"));
        r.set("deliverratedown", d("5"));
        BillTplHelper.calculateDeliverUpAndDownQty(b, 0);
        assertEquals(d("110.00"), r.get("deliverqtyup")); assertEquals(d("95.00"), r.get("deliverqtydown"));
        eq("1320", r.get("deliverbaseqtyup")); eq("1140", r.get("deliverbaseqtydown"));
        // Without a unit the row's limits are cleared to null rather than kept.
        r.set("unit", null);
        BillTplHelper.calculateDeliverUpAndDownQty(b, 0);
        assertNull(r.get("deliverqtyup")); assertNull(r.get("deliverbaseqtydown"));
    }

    @Test
    void deliverLimitsOfTheBill() {
        DynamicObject b = bill("11.30", "11.30");
        for (DynamicObject r : b.getDynamicObjectCollection("billentry")) {
            r.set("qty", d("100"));
            r.set("baseqty", d("1200"));
        }
        // Only the first row's material has quantity control with ceiling 10 and floor 5, so it
        // gets 110 and 1140; the second row's limits equal its own quantities.
        row(b).set("material", save("bd_materialsalinfo", "masterid", s.material, "iscontrolqty", true,
                "dlivrateceiling", d("10"), "dlivratefloor", d("5")));
        BillTplHelper.calculateDeliverUpAndDownQty(b);
        eq("110", row(b).get("deliverqtyup")); eq("1140", row(b).get("deliverbaseqtydown"));
        DynamicObject r2 = b.getDynamicObjectCollection("billentry").get(1);
        eq("100", r2.get("deliverqtyup")); eq("100", r2.get("deliverqtydown")); eq("1200", r2.get("deliverbaseqtyup"));
    }

    @Test
    void processAmount4BotpConvertFillsCurrencyAndRate() {
        // USD converts to the seeded currency at 7 in the seed's rate table, and the customer
        // settles in USD.
        DynamicObject usd = save("bd_currency", "number", "USD", "amtprecision", 2);
        save("bd_exrate", "exratetable", s.exRateTable, "srccurrency", usd, "tarcurrency", s.currency, "excval", d("7"),
                "quotetype", false);
        s.customer.set("settlementcyid", usd);
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        b.set("org", s.org);
        b.set("customer", s.customer);
        b.set("istax", true);
        addRow(b, s.materialSalInfo, "10", "11.30").set("taxrate", d("13"));
        // The helper fills currency, rate table, settlement currency, exchange type "A" and rate 7
        // before totalling. It returns 113.00, and the local total is 113 × 7 = 791.00.
        eq("113.00", BillTplHelper.processAmount4BotpConvert(b));
        assertEquals(s.currency.getPkValue(), b.getDynamicObject("currency").getPkValue());
        assertEquals(s.exRateTable.getPkValue(), b.getDynamicObject("exratetable").getPkValue());
        assertSame(usd, b.get("settlecurrency"));
        assertEquals("A", b.get("exchangetype"));
        eq("7", b.get("exchangerate")); eq("791.00", b.get("curtotalallamount"));
    }

    static boolean perm(String key, DynamicObject org) {
        return BillTplHelper.checkPermission(key, org, "sm", "sm_salorder");
    }

    @Test
    void checkPermission() {
        // User 100 gets two permission-item records in s.org. Only rowclose and rowunterminate
        // pass there, and none of the row keys pass in org2. "save" passes even in org2.
        DynamicObject user = save("bos_user", "id", 100L, "number", "U100");
        DynamicObject org2 = save("bos_org", "number", "ORG02");
        save("perm_userperm", "user", user, "org", s.org, "app", "sm", "entity", "sm_salorder", "permitem", "0DAQSVNVIT3U");
        save("perm_userperm", "user", user, "org", s.org, "app", "sm", "entity", "sm_salorder", "permitem", "01RJGZA78NV8");
        assertTrue(perm("rowclose", s.org));
        assertTrue(perm("rowunterminate", s.org));
        assertFalse(perm("rowunclose", s.org));
        assertFalse(perm("rowterminate", s.org));
        assertFalse(perm("rowclose", org2));
        assertTrue(perm("save", org2));
    }
}
