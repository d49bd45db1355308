/*
 * Checks how SalOrderBillHelper fills in sales orders. completeBillInfo resolves head and row
 * defaults, quantities, delivery bounds and amounts, leaves a bare order out of its result, and
 * honours a conditions map. calcuAmount refreshes tax rates and gift discounts. Every test starts
 * from BillTplDefaultValueHandlerTest.seedAll and builds orders with its bill helper and addRow.
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.business.handler.BillTplDefaultValueHandlerTest.bill;
import static kd.scmc.sm.business.handler.BillTplDefaultValueHandlerTest.no;
import static kd.scmc.sm.example.SalOrderExample.addRow;
import static kd.scmc.sm.example.SalOrderExample.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.business.handler.BillTplDefaultValueHandlerTest;
import kd.scmc.sm.example.SalOrderExample.Seed;

public class SalOrderBillHelperTest {

    private Seed s;

    @BeforeEach
    void setUp() {
        s = BillTplDefaultValueHandlerTest.seedAll();
    }

    /**
     * compareTo so scale is ignored: 113 matches 113.00.
     */
    private static void assertNum(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void completesSalesOrders() {
        DynamicObject order = bill(s, "sm_salorder", true);
        // A fixed business date, used only to check that the row's delivery date is copied from
        // it.
        Date bizDate = new Date(0);
        order.set("bizdate", bizDate);
        DynamicObject row = addRow(order, s.materialSalInfo, "10", "11.30");
        row.set("lotnumber", "L01");
        // An empty delivery sub-row, checked below to be marked with change type B.
        row.getDynamicObjectCollection("orderdeliverentry").addNew();
        // A zero-price row with quantity and day control on; unlike the uncontrolled row, whose
        // bounds equal its quantity of 10, its bounds and advance and delay days are filled from
        // seeded data.
        DynamicObject ctl = addRow(order, s.materialSalInfo, "100", "0");
        ctl.set("iscontrolqty", true);
        ctl.set("iscontrolday", true);
        // Receipt plan rows: one by ratio, one by advance amount with a remainder.
        DynamicObject ratio = order.getDynamicObjectCollection("recplanentry").addNew();
        ratio.set("r_recratio", new BigDecimal("30"));
        DynamicObject advance = order.getDynamicObjectCollection("recplanentry").addNew();
        advance.set("r_recadvanceamount", new BigDecimal("50"));
        advance.set("r_remainamount", new BigDecimal("20"));
        DynamicObject noOrg = BusinessDataServiceHelper.newDynamicObject("sm_salorder");

        // Only order comes back; noOrg, created with no fields set, is left out.
        List<DynamicObject> result = SalOrderBillHelper.completeBillInfo(new ArrayList<>(Arrays.asList(order, noOrg)));

        assertEquals(Collections.singletonList(order), result);
        assertEquals(Arrays.asList("SO01", "BT01", "OP01", "D01", "C02", "CNY", "F01"), Arrays.asList(no(order, "billtype"),
                no(order, "biztype"), no(order, "operator"), no(order, "dept"), no(order, "settlecustomer"),
                no(order, "currency"), no(order, "settleorg")));
        assertEquals("CREDIT", order.getString("paymode"));
        assertEquals("1", order.getString("version"));
        assertEquals("1", order.getString("subversion"));
        assertEquals(Arrays.asList("LT01", "L01", "S01", "F01", "SD01", "O01"), Arrays.asList(no(row, "linetype"),
                no(row, "lot"), no(row, "e_stockorg"), no(row, "entrysettleorg"), no(row, "settledept"), no(row, "owner")));
        // 10 BOX at the seeded 12 PCS per BOX gives 120 PCS.
        assertNum("120", row.get("baseqty"));
        assertNum("60", row.get("auxqty"));
        assertEquals(bizDate, row.getDate("deliverydate"));
        assertNum("10", row.get("deliverqtyup"));
        assertNum("10", row.get("deliverqtydown"));
        // The controlled row's 100 widens to 110 above and narrows to 95 below.
        assertNum("110", ctl.get("deliverqtyup"));
        assertNum("95", ctl.get("deliverqtydown"));
        assertEquals(Arrays.asList(3, 4), Arrays.asList(ctl.getInt("deliveradvdays"), ctl.getInt("deliverdelaydays")));
        assertEquals("2", row.getString("returntype"));
        assertEquals("B", row.getString("entrychangetype"));
        assertEquals("B", row.getDynamicObjectCollection("orderdeliverentry").get(0).getString("delentrychangetype"));
        // 10 × 11.30 = 113.00; the other row has price 0, so the order total is also 113.00.
        assertNum("113.00", row.get("amountandtax"));
        assertNum("113.00", order.get("totalallamount"));
        // 30% of 113.00 is 33.90; equals is used, so the scale of 2 must match too.
        assertEquals(new BigDecimal("33.90"), ratio.getBigDecimal("r_recamount"));
        assertEquals("B", ratio.getString("recentrychangetype"));
        // An advance of 50 less a remainder of 20 gives 30.
        assertNum("30", advance.get("r_unremainamount"));
    }

    @Test
    void conditionsOffAndNobodySignedInLeaveFieldsAsEntered() {
        // Signed in as user 0, so no operator group is derived below.
        RequestContext.get().setUserId("0");
        DynamicObject order = bill(s, "sm_salorder", true);
        DynamicObject row = addRow(order, s.materialSalInfo, "10", "11.30");
        // An operator is set, yet operatorgroup stays null below.
        order.set("operator", BusinessDataServiceHelper.load("bd_operator", "id", null)[0]);
        Map<Object, Object> conditions = new HashMap<>();
        // Turning this off leaves baseqty and auxqty unset.
        conditions.put("isSetDefaultQty", false);

        assertEquals(1, SalOrderBillHelper.completeBillInfo(Collections.singletonList(order), conditions).size());
        assertNull(row.get("baseqty"));
        assertNull(row.get("auxqty"));
        assertNull(order.get("operatorgroup"));
        // null and empty input both give an empty list.
        assertTrue(SalOrderBillHelper.completeBillInfo(null).isEmpty());
        assertTrue(SalOrderBillHelper.completeBillInfo(new ArrayList<>(), conditions).isEmpty());
    }

    @Test
    void calcuAmountRefreshesTaxRatesAndGiftDiscounts() {
        DynamicObject order = bill(s, "sm_salorder", true);
        DynamicObject row = addRow(order, s.materialSalInfo, "10", "10.60");
        // The tax-rate record holds 6, so calcuAmount replaces the row's 13 with 6.
        row.set("taxrateid", save("bd_taxrate", "number", "V6", "taxrate", new BigDecimal("6")));
        row.set("taxrate", new BigDecimal("13"));
        // One gift at price 0 and one at price 5, to show the two discount outcomes.
        DynamicObject gift = addRow(order, s.materialSalInfo, "1", "0");
        gift.set("ispresent", true);
        DynamicObject paidGift = addRow(order, s.materialSalInfo, "1", "5");
        paidGift.set("ispresent", true);

        SalOrderBillHelper.calcuAmount(order, new HashMap<>());

        assertNum("6", row.get("taxrate"));
        assertNum("13", gift.get("taxrate"));
        // 106 tax-inclusive at 6% splits into 100 and 6; the order's totalamount is 100 because
        // the gifts add nothing.
        assertNum("106", row.get("amountandtax"));
        assertNum("6", row.get("taxamount"));
        assertNum("100", order.get("totalamount"));
        assertEquals("NULL", gift.getString("discounttype"));
        // The priced gift gets discount type A and a price-and-tax total of 0, while the free gift
        // gets the text NULL.
        assertEquals("A", paidGift.getString("discounttype"));
        assertNum("0", paidGift.get("amountandtax"));
    }
}
