/*
 * Exercises row close and row unclose of delivery notices against a seeded sales order, along with
 * the same helper's bill loaders, field selector and operation log. setUp seeds base data, grants
 * the signed-in user notice permissions on one org, saves an order whose first entry feeds every
 * notice, and saves one audited, open notice. Each test runs a check method and hands the
 * RowCloseActionResult it returns to the matching do method. Results are read back from the store,
 * so the assertions see what was persisted, including the release records counted by releases().
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.example.SalOrderExample.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scmc.sm.business.pojo.RowCloseActionResult;
import kd.scmc.sm.example.SalOrderExample;

public class RowOPHelperTest {
    /**
     * Resource project passed to ResManager.loadKDString, so expected messages are built the same
     * way the helper builds them.
     */
    private static final String P = "scmc-sm-business";
    private SalOrderExample.Seed s;
    private DynamicObject app;
    private DynamicObject order;
    /**
     * Id of the order's first entry; every notice row names it as its source entry, so each close
     * and unclose moves only that entry's quantities.
     */
    private Long e1;
    /**
     * The default notice: audited (C), head not closed (A), both rows open (A).
     */
    private DynamicObject dn;

    @BeforeEach
    void setUp() {
        s = SalOrderExample.seed();
        // The seed signs in user 100, so this is the user the permission checks and the log's user
        // id resolve to.
        DynamicObject user = save("bos_user", "id", 100L, "number", "U100", "name", "User");
        // Both permission items are granted on s.org only, so a notice under any other org fails
        // the permission check, which refusalsPerBill relies on.
        for (String item : new String[] { "0DAQSVNVIT3U", "01RJ=4CGSE07" }) {
            save("perm_userperm", "user", user, "org", s.org, "app", "sm", "entity", "sm_delivernotice", "permitem", item);
        }
        // Turned on for s.org; the order-quantity expectations in these tests are made with this
        // parameter set.
        save("bos_appparam", "app", "sm", "org", s.org, "key", "closetoupdate", "value", Boolean.TRUE);
        // Its id is what writeLogWritesOneEntry expects as the log's business app id.
        app = save("bos_app", "number", "sm");
        // order entries of 60 and 36 PCS associated, delivered and allowed to deliver
        order = BusinessDataServiceHelper.newDynamicObject("sm_salorder");
        // Each entry's associated, delivered and upper-limit base quantities start equal, so the
        // first entry sits exactly at its 60 PCS limit until a close takes quantity off it.
        for (String q : new String[] { "60", "36" }) {
            DynamicObject r = order.getDynamicObjectCollection("billentry").addNew();
            r.set("material", s.materialSalInfo);
            r.set("unit", s.box);
            r.set("baseunit", s.piece);
            r.set("associatedbaseqty", new BigDecimal(q));
            r.set("basedeliqty", new BigDecimal(q));
            r.set("deliverbaseqtyup", new BigDecimal(q));
        }
        SaveServiceHelper.save(new DynamicObject[] { order });
        // Read after the save so the entry carries its stored id, which the notices use as their
        // source link.
        e1 = (Long) order.getDynamicObjectCollection("billentry").get(0).getPkValue();
        dn = notice(s.org, "DN-1", "C", "A", "A");
    }

    /** Two rows from the order's first entry: 24 PCS (12 associated) and 24 PCS. */
    private DynamicObject notice(DynamicObject org, String no, String status, String close, String rowClose) {
        // status, close and rowClose set billstatus, closestatus and each row's rowclosestatus, so
        // tests can build refused cases; with 24 PCS per row, the unassociated part is 24 - 12 =
        // 12 PCS on the first row and 24 on the second.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sm_delivernotice");
        bill.set("billno", no);
        bill.set("org", org);
        bill.set("billstatus", status);
        bill.set("closestatus", close);
        for (String assoc : new String[] { "12", "0" }) {
            DynamicObject r = bill.getDynamicObjectCollection("billentry").addNew();
            r.set("rowclosestatus", rowClose);
            r.set("rowterminatestatus", "A");
            r.set("srcbillentity", "sm_salorder");
            r.set("srcbillid", order.getPkValue());
            r.set("srcbillentryid", e1);
            r.set("baseqty", new BigDecimal("24"));
            r.set("qty", new BigDecimal("2"));
            r.set("associatedbaseqty", new BigDecimal(assoc));
            r.set("associatedqty", BigDecimal.ZERO);
        }
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    /**
     * Reloads the given notices through the helper's own loader, so checks run on freshly loaded
     * copies rather than on the objects built in setUp; the Set drops repeated ids.
     */
    private static DynamicObject[] load(DynamicObject... bills) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject b : bills) {
            ids.add((Long) b.getPkValue());
        }
        return RowOPHelper.getDeliverBills(ids, true);
    }

    /**
     * Collects every entry id of the bills in row order; tests use subList(0, 1) of it to act on
     * the first row only.
     */
    private static List<Long> rows(DynamicObject... bills) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject b : bills) {
            b.getDynamicObjectCollection("billentry").forEach(r -> ids.add((Long) r.getPkValue()));
        }
        return ids;
    }

    /**
     * Reloads by id and entity name so assertions see stored state, not the in-memory object that
     * was saved.
     */
    private DynamicObject stored(DynamicObject bill) {
        return BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
    }

    private DynamicObject row(DynamicObject bill, int i) {
        return stored(bill).getDynamicObjectCollection("billentry").get(i);
    }

    /**
     * Counts every reservation-release record in the store; the tests assert one per closed row
     * after a close, and none once the row is reopened.
     */
    private static int releases() {
        return MemoryStore.find("sbs_reserverelease", r -> true).size();
    }

    /**
     * Saves a sales-out bill with one entry sourced from the notice; per the tests, status B
     * blocks a row close and status C does not.
     */
    private static void saleOut(String status, DynamicObject notice) {
        DynamicObject out = BusinessDataServiceHelper.newDynamicObject("im_saloutbill");
        out.set("billstatus", status);
        DynamicObject r = out.getDynamicObjectCollection("billentry").addNew();
        r.set("srcbillentity", "sm_delivernotice");
        r.set("srcbillid", notice.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { out });
    }

    /**
     * compareTo instead of equals so scale is ignored, e.g. 24 matches 24.00.
     */
    private static void assertQty(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }

    @Test
    void rowCloseClosesReleasesAndReturnsOrderQty() {
        saleOut("C", dn); // an audited downstream bill does not block
        DynamicObject[] bills = load(dn);
        // All rows of the single notice pass the check, so res carries both rows into doRowClose.
        RowCloseActionResult res = RowOPHelper.checkRowClose(bills, rows(bills));
        assertTrue(res.getErrorMsgs().isEmpty());
        // The message arguments are the bill count and the closed-row count: 1 bill, 2 rows.
        assertEquals(MessageFormat.format(ResManager.loadKDString("{0}\u6761\u5355\u636e\u7684{1}\u5206\u5f55\u88ab\u6210\u529f\u5173\u95ed\u3002", "RowOPHelper_5", P), "1", "2"),
                RowOPHelper.doRowClose(bills, res));
        DynamicObject bill = stored(dn);
        // Closing every row also closes the head and stamps the closer and the close date.
        assertEquals("B", bill.getString("closestatus"));
        assertNotNull(bill.get("closer"));
        assertNotNull(bill.getDate("closedate"));
        assertEquals("B", row(dn, 0).getString("rowclosestatus"));
        assertEquals("B", row(dn, 1).getString("rowclosestatus"));
        assertEquals(2, releases());
        // 60 - (24 - 12) - 24 = 24 PCS = 2 BOX; the other entry untouched
        DynamicObject e = row(order, 0);
        assertQty("24", e, "associatedbaseqty");
        // The BOX figures follow from the seeded 12 PCS per BOX: 24 PCS is 2 BOX.
        assertQty("2", e, "associatedqty");
        assertQty("24", e, "basedeliqty");
        assertQty("2", e, "deliqty");
        assertQty("36", row(order, 1), "basedeliqty");
    }

    @Test
    void rowUnCloseReopensWithinLimitAndRestores() {
        DynamicObject[] bills = load(dn);
        List<Long> ids = rows(bills);
        // Closing only the first row leaves the head open with no closer, writes one release, and
        // takes 24 - 12 = 12 PCS off the entry: 60 becomes 48.
        RowOPHelper.doRowClose(bills, RowOPHelper.checkRowClose(bills, ids.subList(0, 1)));
        assertEquals("A", stored(dn).getString("closestatus"));
        assertNull(stored(dn).get("closer"));
        assertEquals(1, releases());
        assertQty("48", row(order, 0), "associatedbaseqty");
        // the saved order alone: 48 + 12 comes back to exactly the limit of 60
        bills = load(dn);
        // Unclose is asked for both rows, but only the first is closed, so only it succeeds.
        RowCloseActionResult res = RowOPHelper.checkRowUnClose(bills, ids);
        assertEquals(List.of(ids.get(0)), res.getSuccessEntryID());
        assertEquals(MessageFormat.format(ResManager.loadKDString("{0}\u6761\u5355\u636e\u7684{1}\u5206\u5f55\u88ab\u6210\u529f\u53cd\u5173\u95ed\u3002", "RowOPHelper_8", P), "1", "1"),
                RowOPHelper.doRowUnClose(bills, res));
        assertEquals("A", row(dn, 0).getString("rowclosestatus"));
        // Reopening removes the release record written by the close.
        assertEquals(0, releases());
        assertQty("60", row(order, 0), "associatedbaseqty");
    }

    @Test
    void refusalsPerBill() {
        // No permission was saved for this org, so the notice NP is refused on permission.
        DynamicObject org2 = save("bos_org", "number", "ORG02", "name", "No rights");
        // Each other notice breaks one rule: CL is already closed, SB has billstatus B instead of
        // C, RC has its rows closed already, and DS gets an unaudited downstream bill below;
        // errors are keyed by bill number.
        DynamicObject[] bills = load(notice(org2, "NP", "C", "A", "A"), notice(s.org, "CL", "C", "B", "A"),
                notice(s.org, "SB", "B", "A", "A"), notice(s.org, "RC", "C", "A", "B"), notice(s.org, "DS", "C", "A", "A"));
        saleOut("B", bills[4]); // checked after RC
        RowCloseActionResult res = RowOPHelper.checkRowClose(bills, rows(bills));
        Map<String, String> e = res.getErrorMsgs();
        assertEquals(ResManager.loadKDString("\u6ca1\u6709\u64cd\u4f5c\u6743\u9650", "RowOPHelper_0", P), e.get("NP"));
        assertEquals(ResManager.loadKDString("\u5173\u95ed\u72b6\u6001\u662f\u201c\u5df2\u5173\u95ed\u201d\u65f6\uff0c\u4e0d\u5141\u8bb8\u884c\u5173\u95ed\u3002", "RowOPHelper_1", P), e.get("CL"));
        assertEquals(ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u662f\u201c\u5df2\u5ba1\u6838\u201d\u65f6\uff0c\u624d\u5141\u8bb8\u884c\u5173\u95ed\u3002", "RowOPHelper_2", P), e.get("SB"));
        assertEquals(ResManager.loadKDString("\u5b58\u5728\u4fdd\u5b58\u6216\u63d0\u4ea4\u72b6\u6001\u7684\u4e0b\u6e38\u5355\u636e\u3002", "RowOPHelper_3", P), e.get("DS"));
        assertEquals(ResManager.loadKDString("\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u53ef\u5173\u95ed\u7684\u884c\u3002", "RowOPHelper_4", P), e.get("RC"));
        // With every bill refused, doRowClose returns the nothing-closed message and writes no
        // release.
        assertEquals(ResManager.loadKDString("\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u6ca1\u6709\u4efb\u4f55\u5206\u5f55\u884c\u88ab\u5173\u95ed\u3002", "RowOPHelper_7", P),
                RowOPHelper.doRowClose(bills, res));
        assertEquals(0, releases());

        // unclose: the same head refusals, no reopenable row, an order entry over its limit
        bills = load(notice(org2, "NP", "C", "A", "B"), notice(s.org, "CL", "C", "B", "B"),
                notice(s.org, "SB", "B", "A", "B"), notice(s.org, "OP", "C", "A", "A"), notice(s.org, "QT", "C", "A", "B"));
        res = RowOPHelper.checkRowUnClose(bills, rows(bills));
        e = res.getErrorMsgs();
        assertEquals(ResManager.loadKDString("\u6ca1\u6709\u64cd\u4f5c\u6743\u9650", "RowOPHelper_0", P), e.get("NP"));
        assertEquals(ResManager.loadKDString("\u5173\u95ed\u72b6\u6001\u662f\u201c\u5df2\u5173\u95ed\u201d\u65f6\uff0c\u4e0d\u5141\u8bb8\u884c\u53cd\u5173\u95ed\u3002", "RowOPHelper_15", P), e.get("CL"));
        assertEquals(ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u662f\u201c\u5df2\u5ba1\u6838\u201d\u65f6\uff0c\u624d\u5141\u8bb8\u884c\u53cd\u5173\u95ed\u3002", "RowOPHelper_16", P), e.get("SB"));
        assertEquals(ResManager.loadKDString("\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u53ef\u53cd\u5173\u95ed\u7684\u884c\u3002", "RowOPHelper_11", P), e.get("OP"));
        assertEquals(ResManager.loadKDString("\u4e0a\u6e38\u9500\u552e\u8ba2\u5355\u5b58\u5728\u5206\u5f55\u672a\u53d1\u751f\u6570\u91cf\u65e0\u6cd5\u6ee1\u8db3\u56de\u9000\u8981\u6c42\u3002", "RowOPHelper_12", P), e.get("QT"));
        assertEquals(ResManager.loadKDString("\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u6ca1\u6709\u4efb\u4f55\u5206\u5f55\u884c\u88ab\u53cd\u5173\u95ed\u3002", "RowOPHelper_10", P),
                RowOPHelper.doRowUnClose(bills, res));
    }

    @Test
    void failureInsideTransactionRollsBack() {
        // close: the order update fails after the notice is saved and reservations released
        DynamicObject[] bills = load(dn);
        RowCloseActionResult res = RowOPHelper.checkRowClose(bills, rows(bills));
        // Appending null to the orders to update forces the failure; the assertions then find the
        // notice, the release records and the order entry all as they were.
        res.getSalOrders().add(null);
        assertThrows(KDBizException.class, () -> RowOPHelper.doRowClose(bills, res));
        assertEquals("A", stored(dn).getString("closestatus"));
        assertEquals("A", row(dn, 0).getString("rowclosestatus"));
        assertEquals(0, releases());
        assertQty("60", row(order, 0), "associatedbaseqty");

        // close: the second row's reservation is released already, so releasing fails
        DynamicObject held = save("sbs_reserverelease", "billentity", "sm_delivernotice", "operation", "rowclose",
                "entryid", rows(bills).get(1));
        DynamicObject[] c = load(dn);
        RowCloseActionResult cr = RowOPHelper.checkRowClose(c, rows(c));
        assertThrows(KDBizException.class, () -> RowOPHelper.doRowClose(c, cr));
        assertEquals("A", row(dn, 0).getString("rowclosestatus"));
        assertEquals(1, releases());
        assertQty("60", row(order, 0), "associatedbaseqty");
        MemoryStore.delete("sbs_reserverelease", held.getPkValue());

        // unclose: the second row was closed without a release, so restoring fails
        DynamicObject[] b = load(dn);
        // Closing the first row normally writes one release and lowers the entry to 48.
        RowOPHelper.doRowClose(b, RowOPHelper.checkRowClose(b, rows(b).subList(0, 1)));
        DynamicObject bill = stored(dn);
        // The second row is marked closed directly, so it has no release record for unclose to
        // restore.
        bill.getDynamicObjectCollection("billentry").get(1).set("rowclosestatus", "B");
        SaveServiceHelper.save(new DynamicObject[] { bill });
        DynamicObject o = stored(order);
        // Raised so the limit check passes: 48 + 12 + 24 = 84 fits under 100 but would exceed 60,
        // so both rows pass the check and the failure comes from restoring.
        o.getDynamicObjectCollection("billentry").get(0).set("deliverbaseqtyup", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[] { o });
        DynamicObject[] again = load(dn);
        RowCloseActionResult un = RowOPHelper.checkRowUnClose(again, rows(again));
        assertEquals(2, un.getSuccessEntryID().size());
        assertThrows(KDBizException.class, () -> RowOPHelper.doRowUnClose(again, un));
        // Rolled back: the first row stays closed, its release stays, and the entry stays at 48.
        assertEquals("B", row(dn, 0).getString("rowclosestatus"));
        assertEquals(1, releases());
        assertQty("48", row(order, 0), "associatedbaseqty");
    }

    @Test
    void loadsBillsAndSelector() {
        // Mixes a notice id with an order id: getDeliverBills returns only the notice, while
        // getBills with the order's entity name finds the order.
        Set<Long> ids = Set.of((Long) dn.getPkValue(), (Long) order.getPkValue());
        DynamicObject[] bills = RowOPHelper.getDeliverBills(ids, true);
        assertEquals(1, bills.length);
        assertEquals(2, bills[0].getDynamicObjectCollection("billentry").size());
        assertEquals(order.getPkValue(), RowOPHelper.getBills(ids, "sm_salorder")[0].getPkValue());
        // Without the flag the selector holds no row status; with it, row status, source entry and
        // base quantity are all included.
        assertFalse(RowOPHelper.getSelector(false).contains("rowclosestatus"));
        assertTrue(RowOPHelper.getSelector(true).containsAll(List.of("rowclosestatus", "srcbillentryid", "baseqty")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void writeLogWritesOneEntry() {
        // The service factory hands back an in-memory log service here, so logs written by the
        // helper can be counted.
        ServiceFactory.MemoryLogService logs = (ServiceFactory.MemoryLogService) ServiceFactory.getService(ILogService.class);
        // Counted before the calls so only entries added by this test are checked.
        int before = logs.getLogs().size();
        OperationResult res = RowOPHelper.createOperationResult();
        // Three calls add one entry: the second call on the same OperationResult and the call with
        // a null org add none, as the size of 1 and the "closed" description show.
        RowOPHelper.writeLog(res, s.org, "rowclose", "closed", "sm_delivernotice");
        RowOPHelper.writeLog(res, s.org, "rowclose", "again", "sm_delivernotice");
        RowOPHelper.writeLog(RowOPHelper.createOperationResult(), null, "rowclose", "no org", "sm_delivernotice");
        List<AppLogInfo> added = logs.getLogs().subList(before, logs.getLogs().size());
        assertEquals(1, added.size());
        AppLogInfo log = added.get(0);
        // User 100 is the one the seed signs in; the app id is that of the bos_app record saved in
        // setUp.
        assertEquals(100L, log.getUserID());
        assertEquals(String.valueOf(app.getPkValue()), log.getBizAppID());
        assertEquals(s.org.getPkValue(), log.getOrgID());
        assertNotNull(log.getOpTime());
        // The expected name is the zh_CN value of the rowclose operation's name in the entity
        // metadata.
        Map<String, Object> name = (Map<String, Object>) EntityMetadataCache.getDataEntityOperate("sm_delivernotice", "rowclose").get("name");
        assertEquals(name.get("zh_CN"), log.getOpName());
        assertEquals("closed", log.getOpDescription());
        assertEquals("", RowOPHelper.getOpName("sm_delivernotice", "audit"));
    }
}
