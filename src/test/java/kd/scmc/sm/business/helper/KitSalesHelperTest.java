/*
 * Tests KitSalesHelper, which handles kit parent and kit child rows on sales bills. The kit-sale
 * switch is read from parameter KIT0001 and cached in a PageCache. initEntryInfo4Kit links
 * children to their parent row and copies kit settings to them. Other tests cover reordering rows,
 * filling default kit quantities, and unit and material lookups. expandKitStructure reads a saved
 * order and builds the parent's quantities and amounts from either the children or the parent,
 * depending on the price model. Rows are built in memory through row(), and kit rows are tied
 * together by a shared kitpid.
 */
package kd.scmc.sm.business.helper;

import static kd.scmc.sm.example.SalOrderExample.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.PageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.scmc.sm.business.pojo.KitStructureParentInfo;
import kd.scmc.sm.business.pojo.KitStructureResultInfo;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;
import kd.scmc.sm.example.SalOrderExample;

public class KitSalesHelperTest {

    /**
     * Stored producttype values for kit parent, kit child and standard rows.
     */
    private static final String P = ProductTypeEnum.KITPARENT.getValue(), C = ProductTypeEnum.KITCHILD.getValue(),
            S = ProductTypeEnum.STANDARD.getValue();

    private SalOrderExample.Seed seed;
    /**
     * Master that each kitInfo sales record points at, so a child's kitproduct can be checked by
     * identity.
     */
    private DynamicObject kitMaster;

    @BeforeEach
    void setUp() {
        seed = SalOrderExample.seed();
        kitMaster = save("bd_material", "number", "K01", "name", "Kit");
    }

    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    private static void eq(String expected, BigDecimal actual) {
        assertEquals(0, d(expected).compareTo(actual), expected + " <> " + actual);
    }

    /** Sales info of the kit material with a price model. */
    private DynamicObject kitInfo(String priceModel) {
        // "T1" is the transfer model that initEntryInfo4Kit is expected to copy onto the children.
        return save("bd_materialsalinfo", "masterid", kitMaster, "pricemodel", priceModel, "kittransfermodel", "T1");
    }

    /** Adds an entry row: product type, kitpid, then names and values. */
    private static DynamicObject row(DynamicObject bill, String type, long kitPid, Object... namesAndValues) {
        // namesAndValues alternates name, value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        DynamicObject row = bill.getDynamicObjectCollection("billentry").addNew();
        row.set("producttype", type);
        row.set("kitpid", kitPid);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    private static DynamicObject bill(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static void kitParam(String enable) {
        // Saving "1" turns kit sales on; tests that never call this run with the parameter absent.
        save("sbs_scmcapplevelparam", "number", "KIT0001", "enable", enable);
    }

    @Test
    void kitSaleSwitchReadsParameterAndCachesIt() {
        // The first read stores "1" under KITSALEPARAM in the given cache; the no-argument
        // overload also answers true.
        kitParam("1");
        PageCache cache = new PageCache();
        assertTrue(KitSalesHelper.isKitSale(cache, "sm_salorder"));
        assertEquals("1", cache.get(KitSalesHelper.KITSALEPARAM));
        assertTrue(KitSalesHelper.isKitSale());
    }

    @Test
    void initEntryInfo4KitTiesChildrenToParent() {
        DynamicObject kit = kitInfo(PriceModelEnum.CHILD.getValue());
        DynamicObject bill = bill("sm_salorder");
        // The parent starts with kitpid 0. It gets an id, and the child after it takes that id as
        // kitpid. The standard row's kitpid 5 and kitqty are cleared to null.
        DynamicObject parent = row(bill, P, 0L, "material", kit, "price", BigDecimal.TEN);
        DynamicObject child = row(bill, C, 0L, "material", seed.materialSalInfo, "price", BigDecimal.TEN);
        DynamicObject std = row(bill, S, 5L, "material", seed.materialSalInfo, "kitqty", BigDecimal.ONE);
        KitSalesHelper.initEntryInfo4Kit(bill.getDynamicObjectCollection("billentry"), new HashSet<>(Arrays.asList("price")), new HashMap<>());
        long id = parent.getLong("id");
        assertNotEquals(0L, id);
        assertEquals(id, parent.getLong("kitpid"));
        assertEquals(id, child.getLong("kitpid"));
        assertSame(kitMaster, child.getDynamicObject("kitproduct"));
        assertEquals("B", child.getString("pricemodel"));
        assertEquals("T1", child.getString("kittransfermodel"));
        eq("1", parent.getBigDecimal("kitqty"));
        // child pricing: prices only on the children
        assertNull(parent.get("price"));
        eq("10", child.getBigDecimal("price"));
        assertNull(std.get("kitpid"));
        assertNull(std.get("kitqty"));
    }

    @Test
    void resetSeq4KitSaleNumbersChildrenAfterParent() {
        DynamicObject bill = bill("sm_salorder");
        // The child moves to seq 2, right after its parent with the same kitpid, and pushes the
        // standard row to 3.
        DynamicObject parent = row(bill, P, 9L, "seq", 1);
        DynamicObject std = row(bill, S, 0L, "seq", 2);
        DynamicObject child = row(bill, C, 9L, "seq", 3);
        KitSalesHelper.resetSeq4KitSale(bill);
        assertEquals(1, parent.getInt("seq"));
        assertEquals(2, child.getInt("seq"));
        assertEquals(3, std.getInt("seq"));
    }

    @Test
    void setKitQtyDefValueFillsUsage() {
        kitParam("1");
        DynamicObject bill = bill("sm_salorder");
        // The parent's zero kitqty and parentqty become 1. The child takes kitqty 4 from its own
        // base qty and parentqty 2 from the parent's base qty.
        DynamicObject parent = row(bill, P, 9L, "kitqty", BigDecimal.ZERO, "parentqty", BigDecimal.ZERO, "baseqty", d("2"));
        DynamicObject child = row(bill, C, 9L, "baseqty", d("4"));
        KitSalesHelper.setKitQtyDefValue(new DynamicObject[] { bill });
        eq("1", parent.getBigDecimal("kitqty"));
        eq("1", parent.getBigDecimal("parentqty"));
        eq("4", child.getBigDecimal("kitqty"));
        eq("2", child.getBigDecimal("parentqty"));
    }

    @Test
    void amountAndQtyFieldListIsEntryPricesAndAmounts() {
        // The expected set holds price, amount and tax fields of billentry, including the
        // local-currency amounts.
        assertEquals(new HashSet<>(Arrays.asList("price", "priceandtax", "amount", "amountandtax", "taxamount",
                "discountamount", "curamount", "curamountandtax", "curtaxamount")), new HashSet<>(KitSalesHelper.getAmountAndQtyFieldList(bill("sm_salorder"), "billentry")));
    }

    @Test
    void unitAndMaterialHelpers() {
        // Precision comes from the unit, 10 when the unit is null. precisionaccount "2" rounds
        // down, "3" rounds up, and a missing unit rounds half-up.
        assertEquals(0, KitSalesHelper.getUnitPrecision(seed.piece));
        assertEquals(2, KitSalesHelper.getUnitPrecision(seed.box));
        assertEquals(10, KitSalesHelper.getUnitPrecision(null));
        assertEquals(RoundingMode.HALF_UP, KitSalesHelper.getUnitRoundingMode(seed.piece));
        assertEquals(RoundingMode.DOWN, KitSalesHelper.getUnitRoundingMode(save("bd_measureunits", "precisionaccount", "2")));
        assertEquals(RoundingMode.UP, KitSalesHelper.getUnitRoundingMode(save("bd_measureunits", "precisionaccount", "3")));
        assertEquals(RoundingMode.HALF_UP, KitSalesHelper.getUnitRoundingMode(null));
        // Code and name come from the sales info's master; a record with no master, or a null
        // record, gives "".
        assertEquals("M01", KitSalesHelper.getMaterialCode(seed.materialSalInfo));
        assertEquals("Screw", KitSalesHelper.getMaterialName(seed.materialSalInfo));
        DynamicObject noMaster = save("bd_materialsalinfo", "salesunit", seed.box);
        assertEquals("", KitSalesHelper.getMaterialCode(noMaster));
        assertEquals("", KitSalesHelper.getMaterialName(null));
    }

    /** Saves an order: kit parent (id 50, base qty 6, qty 2), its child and a standard row; gives the child. */
    private DynamicObject savedKit(String priceModel, boolean isTax) {
        // The saved child has kitqty 2 and parentqty 3 with amounts 200 and 226. Saving gives the
        // bill and each row a primary key used by expand.
        DynamicObject bill = bill("sm_salorder");
        bill.set("istax", isTax);
        bill.set("currency", seed.currency);
        bill.set("settlecurrency", seed.currency);
        bill.set("exchangerate", BigDecimal.ONE);
        bill.set("exchangetype", "A");
        row(bill, P, 50L, "id", 50L, "material", kitInfo(priceModel), "pricemodel", priceModel, "baseqty", d("6"), "qty", d("2"),
                "taxrate", d("13"), "price", d("90"), "priceandtax", d("101.7"), "amount", d("180"), "amountandtax", d("203.4"),
                "curamount", d("180"));
        DynamicObject child = row(bill, C, 50L, "material", seed.materialSalInfo, "kitqty", d("2"), "parentqty", d("3"),
                "baseunit", seed.piece, "amount", d("200"), "amountandtax", d("226"), "curamount", d("200"));
        row(bill, S, 0L);
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return child;
    }

    private static KitStructureResultInfo expand(DynamicObject row) {
        // Looks the kit up by the row's bill pk and the row's own pk.
        return KitSalesHelper.expandKitStructure("sm_salorder", (Long) ((DynamicObject) row.getParent()).getPkValue(), (Long) row.getPkValue(), null);
    }

    /** Checks price, priceandtax, amount, amountandtax and curamount of the parent. */
    private static void amounts(KitStructureParentInfo p, String... v) {
        eq(v[0], p.getPrice());
        eq(v[1], p.getPriceAndTax());
        eq(v[2], p.getAmount());
        eq(v[3], p.getAmountAndTax());
        eq(v[4], p.getCurAmount());
    }

    @Test
    void expandKitStructureGivesBaseQtyAndChildPricedAmounts() {
        // Child base qty is parent base 6 / parentqty 3 × kitqty 2 = 4. Under child pricing the
        // parent takes the children's totals of 200 and 226, so its prices are 200 / 2 = 100 and
        // 226 / 2 = 113, and tax is 26.
        DynamicObject child = savedKit(PriceModelEnum.CHILD.getValue(), false);
        KitStructureResultInfo result = expand(child);
        assertTrue(result.isSuccess());
        KitStructureParentInfo parent = result.getParent();
        assertEquals(50L, parent.getEntryId());
        assertEquals(kitMaster.getPkValue(), parent.getMaterialId());
        eq("6", parent.getBaseQty());
        eq("4", result.getChild().get(child.getPkValue()).getBaseQty());
        amounts(parent, "100", "113", "200", "226", "200");
        eq("26", parent.getTaxAmount());
    }

    @Test
    void kitSaleOffForAgencyEmptyNameOrMissingParameter() {
        // With no parameter the switch is off and "0" is cached. A later read through the same
        // cache keeps answering false after the parameter is saved. A fresh cache for
        // sm_salesagency is also false.
        PageCache cache = new PageCache();
        assertFalse(KitSalesHelper.isKitSale(cache, "sm_salorder"));
        assertEquals("0", cache.get(KitSalesHelper.KITSALEPARAM));
        assertFalse(KitSalesHelper.isKitSale());
        // kit sales off: setKitQtyDefValue leaves the rows
        DynamicObject bill = bill("sm_salorder");
        DynamicObject parent = row(bill, P, 9L, "kitqty", BigDecimal.ZERO);
        // With kit sales off, setKitQtyDefValue leaves the parent's zero kitqty as it is.
        KitSalesHelper.setKitQtyDefValue(new DynamicObject[] { bill });
        eq("0", parent.getBigDecimal("kitqty"));
        kitParam("1");
        // the cached "0" still answers
        assertFalse(KitSalesHelper.isKitSale(cache, "sm_salorder"));
        assertFalse(KitSalesHelper.isKitSale(new PageCache(), "sm_salesagency"));
        assertFalse(KitSalesHelper.isAllowKit(""));
    }

    @Test
    void setKitQtyDefValueKeepsFixedBomAndSkipsDrawnReturn() {
        kitParam("1");
        // A NONADJ structure with a BOM keeps the child's given 3 and 5. isDraw turns true once a
        // link row has a non-zero source bill id, and that drawn return bill is skipped, so its
        // parent stays at 0.
        DynamicObject fixed = save("bd_materialsalinfo", "masterid", kitMaster, "kitstructctl", KitStructCtlEnum.NONADJ.getValue());
        DynamicObject bill = bill("sm_salorder");
        row(bill, P, 9L, "kitqty", BigDecimal.ONE, "parentqty", BigDecimal.ONE, "baseqty", d("2"), "material", fixed,
                "bom", save("bd_bom", "number", "BOM1"));
        DynamicObject child = row(bill, C, 9L, "baseqty", d("4"), "kitqty", d("3"), "parentqty", d("5"));
        DynamicObject ret = bill("sm_returnapply");
        DynamicObject retParent = row(ret, P, 9L, "kitqty", BigDecimal.ZERO, "parentqty", BigDecimal.ZERO);
        DynamicObject link = retParent.getDynamicObjectCollection("billentry_lk").addNew();
        link.set("billentry_lk_sbillid", 0L);
        assertFalse(KitSalesHelper.isDraw("sm_returnapply", ret));
        link.set("billentry_lk_sbillid", 77L);
        assertTrue(KitSalesHelper.isDraw("sm_returnapply", ret));
        KitSalesHelper.setKitQtyDefValue(new DynamicObject[] { bill, ret });
        eq("3", child.getBigDecimal("kitqty"));
        eq("5", child.getBigDecimal("parentqty"));
        eq("0", retParent.getBigDecimal("kitqty"));
    }

    @Test
    void priceModels() {
        // parent pricing in initEntryInfo4Kit: prices only on the parent, an existing id kept as kitpid
        DynamicObject bill = bill("sm_salorder");
        // Under parent pricing the existing id 77 becomes the child's kitpid. The price stays on
        // the parent only, and the child's discount type is set to the NULL value.
        DynamicObject parent = row(bill, P, 0L, "id", 77L, "material", kitInfo(PriceModelEnum.PARENT.getValue()), "price", BigDecimal.TEN);
        DynamicObject child = row(bill, C, 0L, "material", seed.materialSalInfo, "price", BigDecimal.TEN);
        KitSalesHelper.initEntryInfo4Kit(bill.getDynamicObjectCollection("billentry"), new HashSet<>(Arrays.asList("price")), new HashMap<>());
        assertEquals(77L, child.getLong("kitpid"));
        eq("10", parent.getBigDecimal("price"));
        assertNull(child.get("price"));
        assertEquals(DiscountTypeEnum.NULL.getValue(), child.getString("discounttype"));
        // tax-inclusive child pricing: split out of the children's inclusive total
        KitStructureParentInfo p = expand(savedKit(PriceModelEnum.CHILD.getValue(), true)).getParent();
        amounts(p, "100", "113", "200", "226", "200");
        eq("26", p.getTaxAmount());
        // parent pricing: the parent row's own amounts
        p = expand(savedKit(PriceModelEnum.PARENT.getValue(), false)).getParent();
        amounts(p, "90", "101.7", "180", "203.4", "180");
    }

    @Test
    void expandKitStructureFailures() {
        DynamicObject child = savedKit(PriceModelEnum.CHILD.getValue(), false);
        DynamicObject bill = (DynamicObject) child.getParent();
        List<DynamicObject> rows = bill.getDynamicObjectCollection("billentry");
        // Three failure cases are checked against resource keys KitSalesHelper_0, _1 and _2: a
        // bill pk that does not exist, the standard row at index 2, and a child whose parent row
        // has been saved as standard.
        KitStructureResultInfo r = KitSalesHelper.expandKitStructure("sm_salorder", (Long) bill.getPkValue() + 999, 50L, null);
        assertFalse(r.isSuccess());
        assertEquals(ResManager.loadKDString("\u672a\u627e\u5230\u8be5\u5355\u636e\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570\u662f\u5426\u6b63\u786e\u3002", "KitSalesHelper_0", "scmc-sm-business"), r.getMessage());
        r = expand(rows.get(2));
        assertFalse(r.isSuccess());
        assertEquals(ResManager.loadKDString("\u672a\u627e\u5230\u5bf9\u5e94\u5957\u4ef6\u884c\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570\u662f\u5426\u6b63\u786e\u3002", "KitSalesHelper_1", "scmc-sm-business"), r.getMessage());
        rows.get(0).set("producttype", S);
        SaveServiceHelper.save(new DynamicObject[] { bill });
        r = expand(child);
        assertFalse(r.isSuccess());
        assertEquals(ResManager.loadKDString("\u672a\u627e\u5230\u5bf9\u5e94\u5957\u4ef6\u7236\u9879\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570\u662f\u5426\u6b63\u786e\u3002", "KitSalesHelper_2", "scmc-sm-business"), r.getMessage());
    }
}
