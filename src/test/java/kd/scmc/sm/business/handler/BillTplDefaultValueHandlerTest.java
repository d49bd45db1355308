/*
 * Checks that BillTplDefaultValueHandler fills the defaults of sales bills: header references,
 * statuses and dates, row units, quantities, lots and orgs, and the row and header amounts.
 * seedAll adds to the example seed the master data that the handler looks up. bill builds a header
 * with only org, customer and tax flag. The tests cover a full delivery notice, gift rows, a
 * missing operator, a material without a master, and empty input.
 */
package kd.scmc.sm.business.handler;

import static kd.scmc.sm.example.SalOrderExample.addRow;
import static kd.scmc.sm.example.SalOrderExample.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.example.SalOrderExample;
import kd.scmc.sm.example.SalOrderExample.Seed;

public class BillTplDefaultValueHandlerTest {

    private Seed s;

    /**
     * The example's seed plus: user 100 (dept D01) as operator OP01 of sales group G01, bill type
     * DN01, business type BT01 (line type LT01), the customer's defaults (partner C02), unit PR
     * (1 PCS = 0.5 PR), delivery rates and days, lot L01 and the org relations.
     */
    public static Seed seedAll() {
        Seed s = SalOrderExample.seed();
        // User 100 is tied below to operator OP01 in sales group G01 of the org, and its dept D01
        // is expected as the bill's dept.
        DynamicObject user = save("bos_user", "id", 100L, "number", "U100", "dept", save("bos_org", "number", "D01"));
        DynamicObject grp = save("bd_operatorgroup", "number", "G01", "org", s.org, "operatorgrouptype", "SALE");
        save("bd_operator", "number", "OP01", "operatorid", user, "operatorgrpid", grp.getPkValue());
        // DN01 is the default bill type of sm_delivernotice and is expected as the notice's bill
        // type.
        save("bos_billtype", "number", "DN01", "billformid", "sm_delivernotice", "isdefault", true);
        DynamicObject bizType = save("bd_biztype", "number", "BT01", "defaultlinetype", save("bd_linetype", "number", "LT01"));
        // Runs after DN01 is stored, so every stored bill type, DN01 included, gets BT01 as its
        // default business type, and BT01's line type LT01 is expected on the rows.
        for (DynamicObject t : BusinessDataServiceHelper.load("bos_billtype", "id", null)) {
            save("sm_billtypeparam", "billtype", t, "defaultbiztype", bizType);
        }
        // One partner is set as the deliver, payment and invoice customer, which is why C02
        // appears three times in the expected header list.
        DynamicObject partner = save("bd_customer", "number", "C02");
        set(s.customer, "address", "Road 1", "settlementtypeid", save("bd_settlementtype", "number", "ST01"),
                "delivercustomerid", partner, "paymentcustomerid", partner, "invoicecustomerid", partner);
        save("bd_linkman", "number", "LM01", "customer", s.customer, "isdefault", true);
        // PR is the auxiliary unit, and the conversion below gives 1 PCS = 1/2 PR, so 120 base
        // pieces are expected as auxqty 60.
        DynamicObject pair = save("bd_measureunits", "number", "PR", "precision", 2, "precisionaccount", "1");
        set(s.material, "auxptyunit", pair, "unitconvertdir", "A");
        save("bd_measureunitconv", "material", s.material, "srcunit", s.piece, "desunit", pair, "numerator", 1, "denominator", 2);
        set(s.materialSalInfo, "dlivrateceiling", new BigDecimal("10"), "dlivratefloor", new BigDecimal("5"),
                "deliveradvdays", 3, "deliverdelaydays", 4);
        // Turns on the lot master file, so the row's lot number L01 is expected to resolve to the
        // stored lot L01.
        save("bos_appparam", "app", "bd", "key", "uselotmainfile", "value", true);
        save("bd_lot", "number", "L01", "material", s.material);
        // Links the sales org to the stock org S01 and the settle org F01, and each of those
        // onward to one more org.
        DynamicObject stock = save("bos_org", "number", "S01"), settle = save("bos_org", "number", "F01");
        save("bos_orgrelation", "fromorg", s.org, "fromview", "03", "toorg", stock, "toview", "05");
        save("bos_orgrelation", "fromorg", s.org, "fromview", "03", "toorg", settle, "toview", "10");
        save("bos_orgrelation", "fromorg", settle, "fromview", "15", "toorg", save("bos_org", "number", "SD01"), "toview", "01");
        save("bos_orgrelation", "fromorg", stock, "fromview", "05", "toorg", save("bos_org", "number", "O01"), "toview", "10");
        return s;
    }

    /** Sets the fields on the seeded record and stores it again. */
    private static void set(DynamicObject record, Object... namesAndValues) {
        // Names sit at even positions, each followed by its value.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        // Stores the seeded record again, so later lookups by the handler find the new values.
        SaveServiceHelper.update(new DynamicObject[] { record });
    }

    /** Number of the record in the field, or null. */
    public static String no(DynamicObject o, String field) {
        DynamicObject ref = o.getDynamicObject(field);
        return ref == null ? null : ref.getString("number");
    }

    /**
     * The handler is left to fill every other field.
     */
    public static DynamicObject bill(Seed s, String entity, boolean isTax) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("org", s.org);
        bill.set("customer", s.customer);
        bill.set("istax", isTax);
        return bill;
    }

    @BeforeEach
    void setUp() {
        s = seedAll();
    }

    @Test
    void fillsHeadRowsAndAmountsOfASalesBill() {
        DynamicObject bill = bill(s, "sm_delivernotice", true);
        // An auditor set on a new bill is expected back as null, together with status A.
        bill.set("auditor", s.org);
        // 10 at 11.30 gives 113.00 gross, which at 13 % is 13.00 tax and 100.00 net; as the only
        // row it also sets each header total.
        DynamicObject row = addRow(bill, s.materialSalInfo, "10", "11.30");
        row.set("lotnumber", "L01");
        new BillTplDefaultValueHandler(new ArrayList<>(Arrays.asList(bill))).handleDefaultValues();

        assertEquals("A", bill.getString("billstatus"));
        assertNotNull(bill.getDate("biztime"));
        assertNotNull(bill.getDate("bizdate"));
        assertNull(bill.get("auditor"));
        assertEquals("A", bill.getString("closestatus"));
        // The three C02 entries are the receiving, paying and settling customers, all the one
        // partner from seedAll.
        assertEquals(Arrays.asList("DN01", "BT01", "OP01", "G01", "D01", "LM01", "ST01", "C02", "C02", "C02", "CNY", "CNY", "ERT01"),
                Arrays.asList(no(bill, "billtype"), no(bill, "biztype"), no(bill, "operator"), no(bill, "operatorgroup"),
                        no(bill, "dept"), no(bill, "linkman"), no(bill, "settletype"), no(bill, "reccustomer"),
                        no(bill, "payingcustomer"), no(bill, "settlecustomer"), no(bill, "currency"),
                        no(bill, "settlecurrency"), no(bill, "exratetable")));
        assertEquals("Road 1", bill.getString("address"));
        // Expects the direct quote A and rate 1, with the bill currency and the settle currency
        // both CNY.
        assertEquals("A", bill.getString("exchangetype"));
        assertEquals(0, BigDecimal.ONE.compareTo(bill.getBigDecimal("exchangerate")));
        assertEquals("CREDIT", bill.getString("paymode"));

        // Both row statuses start at A, not closed and not terminated as in RowCloseStatusEnum and
        // RowTerminateStatusEnum.
        assertEquals("A", row.getString("rowclosestatus"));
        assertEquals("A", row.getString("rowterminatestatus"));
        assertEquals(Arrays.asList("LT01", "M01", "BOX", "PCS", "PR", "L01", "ORG01"),
                Arrays.asList(no(row, "linetype"), no(row, "materialmasterid"), no(row, "unit"), no(row, "baseunit"),
                        no(row, "auxunit"), no(row, "lot"), no(row, "salesorg")));
        assertEquals("Screw", row.getString("materialname"));
        // 10 BOX as 120 PCS means 12 pieces per box in the seed, and 120 × 1/2 gives the 60 PR
        // below.
        assertEquals(0, new BigDecimal("120").compareTo(row.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("auxqty")));
        assertEquals(0, new BigDecimal("13").compareTo(row.getBigDecimal("taxrate")));
        assertEquals(new BigDecimal("113.00"), row.getBigDecimal("amountandtax"));
        assertEquals(new BigDecimal("13.00"), row.getBigDecimal("taxamount"));
        assertEquals(new BigDecimal("100.00"), row.getBigDecimal("amount"));
        assertEquals(new BigDecimal("113.00"), bill.getBigDecimal("totalallamount"));
        assertEquals(new BigDecimal("13.00"), bill.getBigDecimal("totaltaxamount"));
        assertEquals(new BigDecimal("100.00"), bill.getBigDecimal("totalamount"));
    }

    @Test
    void giftRowsGetFullDiscountOnlyWithAPriceAndNobodyGivesNoOperator() {
        // Signs in as user 0, who has no operator record.
        RequestContext.get().setUserId("0");
        DynamicObject taxed = bill(s, "sm_salorder", true);
        // On the tax-inclusive bill the price 5 counts, so the gift row is expected at discount
        // type A, a percent rate, with rate 100 and gross 0.
        DynamicObject gift = addRow(taxed, s.materialSalInfo, "10", "5");
        gift.set("ispresent", true);
        DynamicObject untaxed = bill(s, "sm_salorder", false);
        // no-tax bill: the plain price counts, the tax-inclusive one is ignored
        DynamicObject freeGift = addRow(untaxed, s.materialSalInfo, "10", "5");
        freeGift.set("ispresent", true);
        // Sets the first stored operator, OP01, directly on the untaxed bill.
        untaxed.set("operator", BusinessDataServiceHelper.load("bd_operator", "id", null)[0]);
        new BillTplDefaultValueHandler(taxed, untaxed).handleDefaultValues();

        assertEquals("A", gift.getString("discounttype"));
        assertEquals(0, new BigDecimal("100").compareTo(gift.getBigDecimal("discountrate")));
        assertEquals(0, BigDecimal.ZERO.compareTo(gift.getBigDecimal("amountandtax")));
        // The untaxed gift row has no plain price, so it keeps discount type NULL and rate 0.
        assertEquals("NULL", freeGift.getString("discounttype"));
        assertEquals(0, BigDecimal.ZERO.compareTo(freeGift.getBigDecimal("discountrate")));
        assertNull(taxed.get("operator"));
        // nobody signed in: the given operator's group is not filled either
        assertNull(untaxed.get("operatorgroup"));
    }

    @Test
    void rowOfAMaterialWithoutMasterKeepsItsQuantities() {
        DynamicObject bill = bill(s, "sm_salorder", true);
        // The material sales info is stored without a master material and carries only the sales
        // unit BOX; the row is still expected to get its gross amount, but no base or auxiliary
        // quantity.
        DynamicObject row = addRow(bill, save("bd_materialsalinfo", "salesunit", s.box), "10", "11.30");
        row.set("auxunit", s.box);
        new BillTplDefaultValueHandler(bill).handleDefaultValues();

        assertNull(row.get("baseqty"));
        assertNull(row.get("auxqty"));
        assertEquals(new BigDecimal("113.00"), row.getBigDecimal("amountandtax"));
    }

    @Test
    void emptyBillListThrows() {
        // Both an empty list and an empty varargs call must fail already in the constructor.
        assertThrows(IllegalArgumentException.class, () -> new BillTplDefaultValueHandler(new ArrayList<DynamicObject>()));
        assertThrows(IllegalArgumentException.class, () -> new BillTplDefaultValueHandler());
    }
}
