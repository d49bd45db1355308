/*
 * Checks the markdown change log that SalOrderBillLogHelper.compareOrderBillNXOrderBill builds
 * from a sales order and a change bill, keyed by section: the head under the order entity name,
 * then billentry, orderdeliverentry and recplanentry tables. setUp signs in a user with a
 * day-first date format and saves a three-row order. Each test fills the change bill with rows
 * linked back to order rows by source entry ids and reads the sections. Rows are marked B when
 * updated, A when added and C when cancelled, and unchanged values are left out.
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.example.SalOrderExample.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scmc.sm.example.SalOrderExample;

public class SalOrderBillLogHelperTest {

    private SalOrderExample.Seed s;
    private DynamicObject order;
    private DynamicObject change;

    @BeforeEach
    void setUp() {
        s = SalOrderExample.seed();
        // Its dateformat decides how the change bill's date is printed in the head.
        DynamicObject user = save("bos_user", "number", "U1", "name", "Alice", "dateformat", "dd/MM/yyyy");
        RequestContext.get().setUserId(String.valueOf(user.getPkValue()));
        // Order: three material rows (qty 10 BOX, amount 15), each with a delivery row, one receipt row
        order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        order.set("billno", "SO-1");
        order.set("customer", s.customer);
        order.set("settlecurrency", s.currency);
        // Three identical rows: qty 10 BOX, amount 10 × 1.5 = 15, and a delivery plan of 10 PCS,
        // with no change type.
        for (int i = 0; i < 3; i++) {
            row(order.getDynamicObjectCollection("billentry"), null, "10");
        }
        order.getDynamicObjectCollection("recplanentry").addNew().set("r_recamount", new BigDecimal("100"));
        // Saved so the rows and sub-rows get the ids that the change bill links to.
        store(order);
        change = BusinessDataServiceHelper.newDynamicObject("sm_xsalorder");
        change.set("modifier", user);
        change.set("bizdate", new GregorianCalendar(2024, 2, 5).getTime());
        change.set("version", 2);
        change.set("reason", "price up");
        // The customer differs from the order's, while the currency below matches and so stays out
        // of the log.
        change.set("customer", save("bd_customer", "number", "C02", "name", "Customer B"));
        change.set("settlecurrency", s.currency);
    }

    /** Adds a row of BOX with a delivery row in PCS; links both to the order's row when given. */
    private DynamicObject row(DynamicObjectCollection rows, String type, String qty) {
        // Amount is qty × 1.5, e.g. 12.345 gives 18.5175, shown as 18.52.
        DynamicObject r = rows.addNew();
        r.set("materialmasterid", s.material);
        r.set("unit", s.box);
        r.set("qty", new BigDecimal(qty));
        r.set("amount", new BigDecimal(qty).multiply(new BigDecimal("1.5")));
        DynamicObject d = r.getDynamicObjectCollection("orderdeliverentry").addNew();
        d.set("d_planqty", new BigDecimal(qty));
        d.set("d_planunit", s.piece);
        // The same change type marks the row and its delivery row; it is null for rows of the
        // order itself.
        r.set("entrychangetype", type);
        d.set("delentrychangetype", type);
        return r;
    }

    /**
     * Links the change row and its delivery row to the order row at srcIndex, so the log can set
     * old values against new ones.
     */
    private DynamicObject linkedRow(String type, String qty, int srcIndex) {
        DynamicObject r = row(change.getDynamicObjectCollection("billentry"), type, qty);
        DynamicObject src = order.getDynamicObjectCollection("billentry").get(srcIndex);
        r.set("srcbillentryid", src.getPkValue());
        r.getDynamicObjectCollection("orderdeliverentry").get(0).set("srcbilldeliverentryid",
                src.getDynamicObjectCollection("orderdeliverentry").get(0).getPkValue());
        return r;
    }

    private static void store(DynamicObject bill) {
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { bill });
    }

    @Test
    void logsHeadingAndChangedHeadFields() {
        String head = SalOrderBillLogHelper.compareOrderBillNXOrderBill(order, change).get("sm_salorder");
        assertTrue(head.contains("【SO-1】"), head);
        assertTrue(head.contains("> 变更人：Alice  \n> 变更单日期：05/03/2024  \n> 变更版本：2  \n> 变更原因：price up"), head);
        assertTrue(head.contains("\n|客户|Customer A|Customer B|\n"), head);
        assertFalse(head.contains("结算币别"), head); // unchanged field left out
        // Comparing a bill with itself finds no change and returns null rather than an empty map.
        assertNull(SalOrderBillLogHelper.compareOrderBillNXOrderBill(change, change));
        assertNull(SalOrderBillLogHelper.compareOrderBillNXOrderBill(order, order));
    }

    @Test
    void logsUpdatedAddedAndCancelledRows() {
        // 12.345 shows as 12.35 at BOX precision 2 and as 12 at PCS precision 0.
        linkedRow("B", "12.345", 0);
        linkedRow("B", "10", 1); // unchanged: left out
        // The pipe in the name is escaped as \| so it does not split the table cell.
        row(change.getDynamicObjectCollection("billentry"), "A", "2").set("materialname", "Nut|M8");
        linkedRow("C", "10", 2);
        DynamicObject rec = change.getDynamicObjectCollection("recplanentry").addNew();
        rec.set("recentrychangetype", "B");
        rec.set("srcbillrecentryid", order.getDynamicObjectCollection("recplanentry").get(0).getPkValue());
        rec.set("r_recamount", new BigDecimal("120"));
        Map<String, String> log = SalOrderBillLogHelper.compareOrderBillNXOrderBill(order, change);

        String rows = log.get("billentry");
        String[] lines = rows.split("\n");
        // Two heading lines, the header, the delimiter row and one line each for the updated,
        // added and cancelled rows; the unchanged row adds none.
        assertEquals(7, lines.length, rows);
        assertEquals("|变更类型|物料|物料名称|计量单位|数量|辅助数量|单价|含税单价|税率(%)|金额|价税合计|交货日期|", lines[2]);
        assertEquals("|B|Screw||Box|10.00 → **12.35**|||||15.00 → **18.52**|||", lines[4]);
        // Added rows show each non-empty value in italics; cancelled rows strike through every
        // cell, empty ones included.
        assertEquals("|*A*|*Screw*|*Nut\\|M8*|*Box*|*2.00*|||||*3.00*|||", lines[5]);
        assertEquals("|~~C~~|~~Screw~~|~~~~|~~Box~~|~~10.00~~|~~~~|~~~~|~~~~|~~~~|~~15.00~~|~~~~|~~~~|", lines[6]);

        // Delivery plan: material name column, PCS precision 0, delimiter row as wide as the header
        assertTrue(log.get("orderdeliverentry").endsWith("\n|变更类型|物料名称 |计划数量|计量单位|计划日期|\n"
                + "|:-:|:-:|:-:|:-:|:-:|\n|B|Screw|10 → **12**|Piece||\n|*A*|Nut\\|M8|*2*|*Piece*||\n"
                + "|~~C~~|Screw|~~10~~|~~Piece~~|~~~~|"), log.get("orderdeliverentry"));
        // The receipt row changes from 100 to 120, shown at the currency's 2 decimals.
        assertTrue(log.get("recplanentry").endsWith("\n|B||100.00 → **120.00**|||"), log.get("recplanentry"));
    }
}
