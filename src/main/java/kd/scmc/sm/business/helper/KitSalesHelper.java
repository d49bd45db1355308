/*
 * Supports kit sales on bill entries, where one kit parent row and its child rows share the same
 * kitpid value. It reads the kit sales switch from an application-level parameter record,
 * optionally memoized in a page cache. It stamps kit ids, price models and sequence numbers onto
 * entry collections, and fills default kit and parent quantities. expandKitStructure rebuilds a
 * kit from a saved bill: it finds the parent through an entry id, scales each child's base
 * quantity from the parent's, and under child pricing rolls the child amounts up into parent
 * price, tax and discount figures. The unit precision and rounding helpers feed that child
 * quantity step, and isDraw gates the default-quantity filling for return application bills.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.LinkSetElement;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.KitStructCtlEnum;
import kd.mpscmm.msbd.common.enums.PriceModelEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.pojo.KitStructureMaterialInfo;
import kd.scmc.sm.business.pojo.KitStructureParentInfo;
import kd.scmc.sm.business.pojo.KitStructureResultInfo;
import kd.scmc.sm.consts.BillTplEntryConst;
import kd.scmc.sm.enums.DiscountTypeEnum;
import kd.scmc.sm.enums.ProductTypeEnum;

public class KitSalesHelper {

    private static final Log log = LogFactory.getLog(KitSalesHelper.class);

    /**
     * Page cache key under which isKitSale memoizes the parameter's enable value.
     */
    public static final String KITSALEPARAM = "KITSALE";

    /**
     * 套件销售功能控制
     *
     * @param viewCache
     * @return
     */
    public static boolean isKitSale(IPageCache viewCache, String entityType) {
        // On the first call the parameter is loaded and its enable value is stored, or "0" when no
        // record exists, so later calls only compare the cached string. When isAllowKit rejects
        // the entity type nothing is stored, so the check runs again on every call and returns
        // false each time.
        if (viewCache.get(KITSALEPARAM) == null) {
            // 单据类型处理
            if (KitSalesHelper.isAllowKit(entityType)) {
                // 套件控制参数
                QFilter paramFilter = new QFilter("number", "=", "KIT0001");
                // The parameter record is located by its number field through loadSingleFromCache.
                DynamicObject kitSaleParam = BusinessDataServiceHelper.loadSingleFromCache("sbs_scmcapplevelparam", new QFilter[] { paramFilter });
                if (kitSaleParam != null) {
                    // The value is cached before the enable comparison, so a disabled value is
                    // remembered too and later calls return false without loading the record
                    // again.
                    viewCache.put(KITSALEPARAM, kitSaleParam.getString("enable"));
                    if (EnableStatusEnum.ENABLE.getValue().equals(kitSaleParam.getString("enable"))) {
                        return true;
                    }
                } else {
                    viewCache.put(KITSALEPARAM, "0");
                }
            }
        } else {
            // Only a cached value equal to ENABLE's value returns true; the "0" stored for a
            // missing record, or any other value, yields false.
            if (EnableStatusEnum.ENABLE.getValue().equals(viewCache.get(KITSALEPARAM))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 允许使用的单据类型
     *
     * @param entityType
     * @return
     */
    public static boolean isAllowKit(String entityType) {

        // A null or empty entity type never allows kits.
        if (StringUtils.isEmpty(entityType)) {
            return false;
        }
        // 不支持套件管理的单据类型
        if ("sm_salesagency".equals(entityType)) {
            return false;
        }
        // Entity types whose inheritance path contains this id are excluded, along with
        // sm_salesagency above; every other type is allowed.
        String inheritPath = MetadataServiceHelper.getDataEntityType(entityType).getInheritPath();
        if (inheritPath.contains("1EULGF41VQJF")) {// 不支持套件表头ID
            return false;
        }
        return true;
    }

    /**
     * Uncached variant that runs the parameter lookup on each call and ignores the entity type.
     * setKitQtyDefValue relies on it.
     */
    public static boolean isKitSale() {
        // 套件控制参数
        QFilter paramFilter = new QFilter("number", "=", "KIT0001");
        DynamicObject kitSaleParam = BusinessDataServiceHelper.loadSingleFromCache("sbs_scmcapplevelparam", new QFilter[] { paramFilter });
        if (kitSaleParam != null && EnableStatusEnum.ENABLE.getValue().equals(kitSaleParam.getString("enable"))) {
            return true;
        }
        return false;
    }

    /**
     * 获得 单据体单价和金额相关字段 list
     *
     * @param billOb
     *            单据OB
     * @param entry
     *            分录名称
     * @return
     */
    public static List<String> getAmountAndQtyFieldList(DynamicObject billOb, String entry) {
        // Collects the names of price and amount properties whose owning entity type matches the
        // given entry name. getField does the matching; properties of other entries or of the
        // header yield null and are skipped.
        List<String> listFields = new ArrayList<>(12);
        // The cast requires billOb to be typed as a bill entity. getAllFields spans the header and
        // every entry, which is why the entry filter is needed.
        Map<String, IDataEntityProperty> allFields = ((BillEntityType) billOb.getDataEntityType()).getAllFields();
        for (IDataEntityProperty pro : allFields.values()) {
            if (pro instanceof PriceProp || pro instanceof AmountProp) {
                String field = getField(pro, entry);
                if (field != null)
                    listFields.add(field);
            }
        }
        return listFields;
    }

    /**
     * Returns the property name only when the owning type's name followed by "." equals entry
     * followed by "."; for entry "billentry" a property whose parent type is billentry matches,
     * and every other property gets null.
     */
    private static String getField(IDataEntityProperty po, String entry) {
        String f = null;
        String name = po.getName();
        entry = entry + ".";
        IDataEntityType parent = po.getParent();
        String entryName = getEntryName(parent, "");
        if (entry.equals(entryName)) {
            f = name;
        }
        return f;
    }

    /**
     * Prefixes the type's non-empty name and a dot onto entryName, so a type named billentry,
     * started with "", returns "billentry.".
     */
    private static String getEntryName(IDataEntityType entry, String entryName) {
        String name = entry.getName();
        if (StringUtils.isNotEmpty(name)) {
            entryName = name + "." + entryName;
        }
        IDataEntityType parent = entry.getParent();
        if (parent != null) {
            getEntryName(parent, entryName);
        }
        return entryName;
    }

    /**
     * 单据是否被下游领用
     *
     * @param formId
     *            FormId
     * @param billObj
     *            单据OB
     * @return 单据是否被下游领用
     */
    public static boolean isDraw(String formId, DynamicObject billObj) {
        // Without a link set configured for formId, or with an empty one, the bill is reported as
        // not drawn.
        LinkSetElement linkSet = ConvertMetaServiceHelper.loadLinkSet(formId);
        if (linkSet == null || linkSet.getItems() == null || linkSet.getItems().isEmpty()) {
            return false;
        }
        ExtendedDataEntitySet dataSet = new ExtendedDataEntitySet();
        // Parse breaks the single bill into extended rows grouped by entity key, so
        // FindByEntityKey can return every row of each link entity named in the link set.
        dataSet.Parse(new DynamicObject[] { billObj }, (MainEntityType) billObj.getDataEntityType());
        for (LinkSetItemElement linkEntry : linkSet.getItems()) {
            ExtendedDataEntity[] rows = dataSet.FindByEntityKey(linkEntry.getLinkEntityKey());
            if (rows != null && rows.length > 0) {
                for (ExtendedDataEntity row : rows) {
                    // The first row that carries a non-zero source bill id ends the scan with
                    // true; false is returned only after every row of every link entity has been
                    // checked.
                    if (haveSourceBillId(row.getDataEntity())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 数据行上是否存在sbillid
     *
     * @param linkRow
     *            LinkRow
     * @return 数据行上是否存在sbillid
     */
    private static boolean haveSourceBillId(DynamicObject linkRow) {
        // The cast holds because the rows come from the link entity keys of the link set. A null
        // or zero source bill id means the row has no source bill.
        LinkEntryType linkType = (LinkEntryType) linkRow.getDataEntityType();
        // 获得源单ID
        Long sBillId = (Long) linkType.getSBillIdProp().getValueFast(linkRow);
        if (sBillId == null || sBillId.longValue() == 0L) {
            return false;
        }
        return true;
    }

    /**
     * 获取单位精度
     *
     * @param unit
     * @return
     */
    public static int getUnitPrecision(DynamicObject unit) {
        // A null unit, or a unit without a precision property, gets 10 decimal places.
        int precision = 10;
        if (unit != null && unit.containsProperty("precision")) {
            precision = unit.getInt("precision");
            // An unset precision gets the default of 10 decimal places; 0 counts whole units.
            if (unit.get("precision") == null) {
                precision = 10;
            }
        }
        return precision;
    }

    /**
     * 获取单位舍入规则
     *
     * @param unit
     * @return
     */
    public static RoundingMode getUnitRoundingMode(DynamicObject unit) {
        // The default is HALF_UP. A precisionaccount value of "3" rounds UP, "2" rounds DOWN, and
        // any other value, or a missing property, keeps HALF_UP.
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if (unit != null && unit.containsProperty("precisionaccount")) {
            String precisionAccount = unit.getString("precisionaccount");
            if ("3".equals(precisionAccount)) {
                roundingMode = RoundingMode.UP;
            } else if ("2".equals(precisionAccount)) {
                roundingMode = RoundingMode.DOWN;
            }
        }
        return roundingMode;
    }

    /**
     * Reads the number from the material's master record, and falls back to "" when the material,
     * its masterid, or the number property is missing.
     */
    public static String getMaterialCode(DynamicObject material) {
        String materialCode = "";
        if (material != null) {
            if (material.containsProperty("masterid")) {
                if (material.getDynamicObject("masterid") != null && material.getDynamicObject("masterid").containsProperty("number")) {
                    materialCode = material.getDynamicObject("masterid").getString("number");
                }
            }
        }
        return materialCode;
    }

    /**
     * Same lookup as getMaterialCode, but for the master record's name.
     */
    public static String getMaterialName(DynamicObject material) {
        String materialName = "";
        if (material != null) {
            if (material.containsProperty("masterid")) {
                if (material.getDynamicObject("masterid") != null && material.getDynamicObject("masterid").containsProperty("name")) {
                    materialName = material.getDynamicObject("masterid").getString("name");
                }
            }
        }
        return materialName;
    }

    /**
     * 获取套件结构
     *
     * @param billEntity
     * @param billId
     * @param billEntryId
     * @param parentBaseQty
     * @return
     */
    public static KitStructureResultInfo expandKitStructure(String billEntity, Long billId, Long billEntryId, BigDecimal parentBaseQty) {
        // Every failure path marks the result as failed, sets a localized message and returns at
        // once: a load exception, a missing bill, an entry without a kit id, or no parent row for
        // that id. On success the result holds the parent info and the child map.
        KitStructureResultInfo resultInfo = new KitStructureResultInfo(billEntity, billId, billEntryId, parentBaseQty);
        DynamicObject bill = null;
        try {
            // loadSingle can throw on a bad id or entity name; the exception is logged and turned
            // into a failed result instead of being rethrown.
            bill = BusinessDataServiceHelper.loadSingle(billId, billEntity);
        } catch (Exception e) {
            log.error(e.getMessage());
            String msg = ResManager.loadKDString("\u672a\u627e\u5230\u8be5\u5355\u636e\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570\u662f\u5426\u6b63\u786e\u3002", "KitSalesHelper_0", "scmc-sm-business", new Object[0]);
            resultInfo.setStatusFail();
            resultInfo.setMessage(msg);
            return resultInfo;
        }
        // A primary key of 0 is treated the same as a missing bill.
        if (bill == null || bill.getPkValue() == null || (Long) bill.getPkValue() == 0L) {
            String msg = ResManager.loadKDString("\u672a\u627e\u5230\u8be5\u5355\u636e\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570\u662f\u5426\u6b63\u786e\u3002", "KitSalesHelper_0", "scmc-sm-business", new Object[0]);
            resultInfo.setStatusFail();
            resultInfo.setMessage(msg);
            return resultInfo;
        }
        DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
        Long pid = 0L;
        // 1. 获取kitPid
        for (DynamicObject billEntry : billEntrys) {
            if (((Long) billEntry.getPkValue()).longValue() == billEntryId.longValue()) {
                pid = billEntry.getLong("kitpid");
                break;
            }
        }
        if (pid == null || pid.longValue() == 0) {
            String msg = ResManager.loadKDString("\u672a\u627e\u5230\u5bf9\u5e94\u5957\u4ef6\u884c\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570\u662f\u5426\u6b63\u786e\u3002", "KitSalesHelper_1", "scmc-sm-business", new Object[0]);
            resultInfo.setStatusFail();
            resultInfo.setMessage(msg);
            return resultInfo;
        }
        Map<Long, KitStructureMaterialInfo> entryMap = new HashMap<>();
        // 2. 获取交易信息，数量价格金额信息等
        BigDecimal originalParentQty = BigDecimal.ZERO;
        BigDecimal taxRate = BigDecimal.ZERO;
        String priceModel = "";
        // Only the first KITPARENT row carrying this kitpid is used; the loop breaks right after
        // it. Tax rate, price model and original quantity all come from that row.
        for (DynamicObject billEntry : billEntrys) {
            // 2.1. 构建父项物料信息
            Long rowPid = billEntry.getLong("kitpid");
            String productType = billEntry.getString("producttype");
            if (rowPid.longValue() == pid.longValue() && ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                BigDecimal originalParentBaseQty = billEntry.getBigDecimal("baseqty");
                priceModel = billEntry.getString("pricemodel");
                Long entryId = (Long) billEntry.getPkValue();
                DynamicObject material = billEntry.getDynamicObject("material");
                Long materialId = 0L;
                if (material != null) {
                    if (material.containsProperty("masterid")) {
                        if (material.getDynamicObject("masterid") != null) {
                            materialId = (Long) material.getDynamicObject("masterid").getPkValue();
                        }
                    }
                }
                KitStructureParentInfo parentInfo = new KitStructureParentInfo(entryId, productType, materialId, rowPid);
                // A null or zero parentBaseQty falls back to the parent row's saved base quantity.
                // The reassigned parameter is also what scales the child quantities further down.
                if (parentBaseQty == null || BigDecimal.ZERO.compareTo(parentBaseQty) == 0) {
                    parentInfo.setBaseQty(originalParentBaseQty);
                    parentBaseQty = originalParentBaseQty;
                }
                DynamicObject lineType = billEntry.getDynamicObject("linetype");
                if (lineType != null && lineType.containsProperty("storageout")) {
                    Boolean storageOut = lineType.getBoolean("storageout");
                    parentInfo.setStorageOut(storageOut);
                }
                parentInfo.setBaseQty(parentBaseQty);
                originalParentQty = billEntry.getBigDecimal("qty");
                // Under parent pricing the parent row's saved price and amount figures are copied
                // as they are; under child pricing step 3 recomputes them from the children.
                if (PriceModelEnum.PARENT.getValue().equals(priceModel)) {
                    BigDecimal price = billEntry.getBigDecimal("price");
                    BigDecimal priceAndTax = billEntry.getBigDecimal("priceandtax");
                    BigDecimal amount = billEntry.getBigDecimal("amount");
                    BigDecimal amountAndTax = billEntry.getBigDecimal("amountandtax");
                    BigDecimal curAmount = billEntry.getBigDecimal("curamount");
                    parentInfo.setPrice(price);
                    parentInfo.setPriceAndTax(priceAndTax);
                    parentInfo.setAmount(amount);
                    parentInfo.setAmountAndTax(amountAndTax);
                    parentInfo.setCurAmount(curAmount);
                }
                // The stored rate is a percentage, so 13 becomes 0.13 for the tax formulas below.
                taxRate = billEntry.getBigDecimal("taxrate").divide(BigDecimalUtil.HUNDRED);
                resultInfo.setParent(parentInfo);
                break;
            }
        }
        if (resultInfo.getParent() == null) {
            String msg = ResManager.loadKDString("\u672a\u627e\u5230\u5bf9\u5e94\u5957\u4ef6\u7236\u9879\uff0c\u8bf7\u68c0\u67e5\u53c2\u6570\u662f\u5426\u6b63\u786e\u3002", "KitSalesHelper_2", "scmc-sm-business", new Object[0]);
            resultInfo.setStatusFail();
            resultInfo.setMessage(msg);
            return resultInfo;
        }
        // These sums are only accumulated under child pricing; under parent pricing they stay zero
        // and go unused.
        BigDecimal childAmountSum = BigDecimal.ZERO;
        BigDecimal childCurAmountSum = BigDecimal.ZERO;
        BigDecimal childAmountAndTaxSum = BigDecimal.ZERO;
        BigDecimal childDiscountAmount = BigDecimal.ZERO;
        // 2.2. 构建子项物料信息列表
        for (DynamicObject billEntry : billEntrys) {
            Long rowPid = billEntry.getLong("kitpid");
            String productType = billEntry.getString("producttype");
            // Child rows belong to this kit through the shared kitpid. Rows of other kits, and the
            // parent row itself, are skipped.
            if (rowPid.longValue() == pid.longValue() && ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                Long entryId = (Long) billEntry.getPkValue();
                DynamicObject material = billEntry.getDynamicObject("material");
                Long materialId = 0L;
                if (material != null) {
                    if (material.containsProperty("masterid")) {
                        if (material.getDynamicObject("masterid") != null) {
                            materialId = (Long) material.getDynamicObject("masterid").getPkValue();
                        }
                    }
                }
                KitStructureMaterialInfo entry = new KitStructureMaterialInfo(entryId, productType, materialId, rowPid);
                DynamicObject lineType = billEntry.getDynamicObject("linetype");
                if (lineType != null && lineType.containsProperty("storageout")) {
                    Boolean storageOut = lineType.getBoolean("storageout");
                    entry.setStorageOut(storageOut);
                }
                BigDecimal kitQty = billEntry.getBigDecimal("kitqty");
                BigDecimal parentQty = billEntry.getBigDecimal("parentqty");
                entry.setKitQty(kitQty);
                entry.setParentQty(parentQty);
                // 2.2.1. 算出基本数量
                DynamicObject baseUnit = billEntry.getDynamicObject("baseunit");
                int precision = getUnitPrecision(baseUnit);
                RoundingMode roundingMode = getUnitRoundingMode(baseUnit);
                BigDecimal baseQty = BigDecimal.ZERO;
                // baseQty = parentBaseQty × kitQty ÷ parentQty, rounded to the base unit's
                // precision and rounding mode. For example, parentBaseQty 3, kitQty 2 and
                // parentQty 1 give 6.00 at precision 2, while parentBaseQty 2, kitQty 1 and
                // parentQty 3 give 0.67 with HALF_UP. A null or zero parentQty leaves 0.
                if (parentQty != null && BigDecimal.ZERO.compareTo(parentQty) != 0) {
                    baseQty = parentBaseQty.multiply(kitQty).divide(parentQty, precision, roundingMode);
                }
                entry.setBaseQty(baseQty);
                // 2.2.2. 算出金额，如果是子项定价，需要算出子项金额合计
                if (PriceModelEnum.CHILD.getValue().equals(priceModel)) {
                    BigDecimal amount = billEntry.getBigDecimal("amount");
                    BigDecimal curAmount = billEntry.getBigDecimal("curamount");
                    BigDecimal amountAndTax = billEntry.getBigDecimal("amountandtax");
                    BigDecimal discountAmount = billEntry.getBigDecimal("discountamount");
                    // Sums the children's saved figures; the parent amounts in step 3 are derived
                    // from these totals.
                    childAmountSum = childAmountSum.add(amount);
                    childAmountAndTaxSum = childAmountAndTaxSum.add(amountAndTax);
                    childCurAmountSum = childCurAmountSum.add(curAmount);
                    childDiscountAmount = childDiscountAmount.add(discountAmount);
                }
                // Children are keyed by entry id, so each child row appears once in the result.
                entryMap.put(entryId, entry);
            }
        }
        resultInfo.setChild(entryMap);
        // 3. 子项定价的话修改父项金额相关数据
        if (PriceModelEnum.CHILD.getValue().equals(priceModel)) {
            KitStructureParentInfo parentInfo = resultInfo.getParent();
            BigDecimal price = BigDecimal.ZERO;
            BigDecimal priceAndTax = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal amountAndTax = BigDecimal.ZERO;
            BigDecimal curAmount = BigDecimal.ZERO;
            BigDecimal discountAmount = BigDecimal.ZERO;
            BigDecimal discountRate = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;
            // 是否含税
            Boolean isTax = bill.getBoolean("istax");
            // 本位币精度
            DynamicObject currency = bill.getDynamicObject("currency");
            // A missing currency, or one without amtprecision, rounds local amounts to 10 places;
            // the settlement precision below has the same fallback.
            int currencyAmtPrecision = 10;
            if (currency != null && currency.containsProperty("amtprecision")) {
                currencyAmtPrecision = currency.getInt("amtprecision");
            }
            // 结算本位币精度
            DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
            int settleAmtPrecision = 10;
            if (settleCurrency != null && settleCurrency.containsProperty("amtprecision")) {
                settleAmtPrecision = settleCurrency.getInt("amtprecision");
            }
            // 汇率
            BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");
            // 折算类型
            String exchangeType = bill.getString("exchangetype");
            // Tax-inclusive branch: it starts from the summed tax-inclusive amount. Example: child
            // totals amountandtax 113, discount 0, parent qty 1, rate 0.13 and precision 2 give
            // priceAndTax 113, price 100, taxAmount 113 ÷ 1.13 × 0.13 = 13.00, and amount 100.00.
            if (isTax) {
                amountAndTax = childAmountAndTaxSum;
                discountAmount = childDiscountAmount;
                if (originalParentQty != null && BigDecimal.ZERO.compareTo(originalParentQty) != 0) {
                    // The discount is added back so the unit price is the price before discount,
                    // spread over the parent quantity.
                    priceAndTax = amountAndTax.add(discountAmount).divide(originalParentQty, 10, RoundingMode.HALF_UP);
                }
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP);
                taxAmount = amountAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate).setScale(settleAmtPrecision,
                        RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                // Local currency is computed only with a non-zero exchange rate and at least one
                // non-zero figure; otherwise curAmount stays 0. It is the converted tax-inclusive
                // amount minus the converted tax, each rounded to the local currency precision.
                if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ZERO) != 0) {
                    if (amountAndTax.compareTo(BigDecimal.ZERO) != 0 || taxAmount.compareTo(BigDecimal.ZERO) != 0 || amount.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal curTaxAmount = AmountCalcHelper.getCurAmountByRate(taxAmount, exChangeRate, currencyAmtPrecision, exchangeType);
                        BigDecimal curAmountAndTax = AmountCalcHelper.getCurAmountByRate(amountAndTax, exChangeRate, currencyAmtPrecision, exchangeType);
                        curAmount = curAmountAndTax.subtract(curTaxAmount);
                    }
                }
                if (originalParentQty != null && BigDecimal.ZERO.compareTo(originalParentQty) != 0) {
                    // Here discountRate is the discount amount per parent unit; a discount of 10
                    // over a quantity of 2 gives 5.
                    discountRate = discountAmount.divide(originalParentQty, 10, RoundingMode.HALF_UP);
                }
            } else {
                // Tax-exclusive branch: discountRate is the per-unit discount divided by (1 +
                // taxRate), and the price is the per-unit amount plus that value. Example: amount
                // 200, qty 2, discount 0, rate 0.13 and precision 2 give price 100, priceAndTax
                // 113, taxAmount 26.00 and amountAndTax 226.00.
                amount = childAmountSum;
                discountAmount = childDiscountAmount;
                if (originalParentQty != null && BigDecimal.ZERO.compareTo(originalParentQty) != 0) {
                    discountRate = discountAmount.divide(originalParentQty, 10, RoundingMode.HALF_UP).divide(BigDecimal.ONE.add(taxRate), 10,
                            RoundingMode.HALF_UP);
                }
                if (originalParentQty != null && BigDecimal.ZERO.compareTo(originalParentQty) != 0) {
                    price = amount.divide(originalParentQty, 10, RoundingMode.HALF_UP).add(discountRate);
                }
                priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(10, RoundingMode.HALF_UP);
                taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ZERO) != 0) {
                    if (amountAndTax.compareTo(BigDecimal.ZERO) != 0 || taxAmount.compareTo(BigDecimal.ZERO) != 0 || amount.compareTo(BigDecimal.ZERO) != 0) {
                        // With tax-exclusive pricing the local amount is the converted net amount
                        // alone.
                        curAmount = AmountCalcHelper.getCurAmountByRate(amount, exChangeRate, currencyAmtPrecision, exchangeType);
                    }
                }
            }

            // The rebuilt figures overwrite the parent info, including discount and tax fields
            // that parent pricing leaves unset.
            parentInfo.setPrice(price);
            parentInfo.setPriceAndTax(priceAndTax);
            parentInfo.setAmount(amount);
            parentInfo.setAmountAndTax(amountAndTax);
            parentInfo.setCurAmount(curAmount);
            parentInfo.setDiscountRate(discountRate);
            parentInfo.setDiscountAmount(discountAmount);
            parentInfo.setTaxAmount(taxAmount);
            resultInfo.setParent(parentInfo);
        }
        return resultInfo;
    }

    /**
     * 初始化套件相关数据
     *
     * @param entrys
     *            单据行
     * @param enableColumn
     *            按定价模式需清空的字段
     * @param param
     *            控制参数
     */
    public static void initEntryInfo4Kit(DynamicObjectCollection entrys, Set<String> enableColumn, Map<String, Object> param) {
        // Rows are walked in order, and each child row is attached to the closest parent row above
        // it. Child rows that appear before any parent get kitpid -1 and a null kit product, and
        // keep their price model.
        Long newKitPid = -1L;
        DynamicObject newKitProduct = null;
        DynamicObject newMaterial = null;
        for (int i = 0; entrys != null && i < entrys.size(); i++) {
            DynamicObject entryInfo = entrys.get(i);
            String productType = entryInfo.getString("producttype");
            DynamicObject material = entryInfo.getDynamicObject("material");
            // Every row needs a material here, since its masterid is read for every product type.
            DynamicObject masterid = material.getDynamicObject("masterid");
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                entryInfo.set("kitqty", BigDecimal.ONE);
                entryInfo.set("parentqty", BigDecimal.ONE);
                // genPKValue keeps an existing non-zero id or assigns a global one. That id
                // becomes the kit id on the parent itself and on the child rows that follow.
                genPKValue(entryInfo);
                newKitPid = entryInfo.getLong("id");
                entryInfo.set("id", newKitPid);
                entryInfo.set("kitpid", newKitPid);
                entryInfo.set("pricemodel", material.getString("pricemodel"));
                entryInfo.set("kittransfermodel", material.getString("kittransfermodel"));
                // Child pricing clears the enableColumn fields on the parent, while parent pricing
                // clears them on the children, so only one side of the kit carries prices; the
                // discount type is reset alongside.
                if (PriceModelEnum.CHILD.getValue().equals(material.getString("pricemodel"))) {
                    enableColumn.forEach(f -> entryInfo.set(f, null));
                    entryInfo.set("discounttype", DiscountTypeEnum.NULL.getValue());
                }
                newKitProduct = masterid;
                newMaterial = material;
            } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                entryInfo.set("kitpid", newKitPid);
                entryInfo.set("kitproduct", newKitProduct);
                if (newMaterial != null) {
                    entryInfo.set("pricemodel", newMaterial.getString("pricemodel"));
                    entryInfo.set("kittransfermodel", newMaterial.getString("kittransfermodel"));
                    if (PriceModelEnum.PARENT.getValue().equals(newMaterial.getString("pricemodel"))) {
                        enableColumn.forEach(f -> entryInfo.set(f, null));
                        entryInfo.set("discounttype", DiscountTypeEnum.NULL.getValue());
                    }
                }
            } else {
                // Rows that are neither kit parent nor kit child have every kit association field
                // cleared.
                for (String f : BillTplEntryConst.KIT_ASSN_FIELDS) {
                    entryInfo.set(f, null);
                }
            }
        }
    }

    /**
     * 重置套件销售单据的序列
     *
     * @param srcBill
     */
    public static void resetSeq4KitSale(DynamicObject srcBill) {
        // Renumbers seq so each kit's children follow their parent directly, and cursor holds the
        // last number handed out. Example: parent P seq 1, standard S seq 2, and P's child C seq 3
        // become P 1, C 2, S 3.
        DynamicObjectCollection billEntry = srcBill.getDynamicObjectCollection("billentry");
        if (billEntry == null || billEntry.isEmpty()) {
            return;
        }
        int size = billEntry.size();

        int cursor = 0;
        for (int i = 0; i < size; i++) {
            String productType = billEntry.get(i).getString("producttype");
            if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                int currentParentSeq = billEntry.get(i).getInt("seq");
                Long currentParentPID = billEntry.get(i).getLong("kitpid");
                // A parent seq at or below the cursor moves to cursor + 1; a higher one is kept
                // and the cursor jumps to it, so gaps before a parent remain.
                if (currentParentSeq <= cursor) {
                    currentParentSeq = ++cursor;
                    billEntry.get(i).set("seq", currentParentSeq);
                } else {
                    cursor = currentParentSeq;
                }
                // All rows are scanned for children of this parent, so children are numbered in
                // collection order wherever they sit. Child rows reached in the outer loop are
                // neither parent nor standard and are not renumbered a second time.
                for (int j = 0; j < size; j++) {
                    String sortEntryProductType = billEntry.get(j).getString("producttype");
                    Long sortEntryPID = billEntry.get(j).getLong("kitpid");
                    if (ProductTypeEnum.KITCHILD.getValue().equals(sortEntryProductType) && currentParentPID.equals(sortEntryPID)) {
                        DynamicObject object = billEntry.get(j);
                        cursor++;
                        object.set("seq", cursor);
                    }
                }
            } else if (ProductTypeEnum.STANDARD.getValue().equals(productType)) {
                // Standard rows before the first parent keep their seq, because the cursor is
                // still 0.
                if (cursor > 0) {
                    DynamicObject object = billEntry.get(i);
                    cursor++;
                    object.set("seq", cursor);
                }
            }
        }
    }

    /**
     * A non-null, non-zero primary key is returned unchanged; only a null or zero key is replaced
     * by a global long id.
     */
    private static Long genPKValue(final DynamicObject curObj) {
        if (curObj.getPkValue() != null && !Long.valueOf("0").equals(curObj.getPkValue())) {
            return (Long) curObj.getPkValue();
        }
        // 使用全局ID
        curObj.set("id", DBServiceHelper.genGlobalLongId());
        return (Long) curObj.get("id");
    }

    /**
     * 套件销售销售数量默认为1 父项默认为套件用量*1
     *
     * @param bills
     */
    public static void setKitQtyDefValue(DynamicObject[] bills) {
        // Does nothing for an empty array or when the kit switch is off.
        if (bills == null || bills.length <= 0) {
            return;
        }
        if (!isKitSale()) {
            return;
        }
        Map<Long, DynamicObject> parentRowInfoMap = new HashMap<>();
        Map<Long, List<DynamicObject>> childRowListMap = new HashMap<>();
        for (DynamicObject bill : bills) {
            // The maps are cleared for each bill, so parents and children are grouped by kitpid
            // within a single bill only.
            parentRowInfoMap.clear();
            childRowListMap.clear();
            DynamicObjectCollection billEntry = bill.getDynamicObjectCollection("billentry");
            // 退货申请单已被下游领用时不处理
            if ("sm_returnapply".equals(bill.getDataEntityType().getName())) {
                if (isDraw("sm_returnapply", bill)) {
                    continue;
                }
            }
            for (DynamicObject billRow : billEntry) {
                String productType = billRow.getString("producttype");
                Long pId = billRow.getLong("kitpid");
                if (ProductTypeEnum.KITPARENT.getValue().equals(productType)) {
                    parentRowInfoMap.put(pId, billRow);
                    // 父项如果未填用量，默认值为1
                    if (billRow.getBigDecimal("kitqty").compareTo(BigDecimal.ZERO) == 0) {
                        billRow.set("kitqty", BigDecimal.ONE);
                    }
                    // 父项用量如果未填默认值为1
                    if (billRow.getBigDecimal("parentqty").compareTo(BigDecimal.ZERO) == 0) {
                        billRow.set("parentqty", BigDecimal.ONE);
                    }
                } else if (ProductTypeEnum.KITCHILD.getValue().equals(productType)) {
                    List<DynamicObject> childRowList = childRowListMap.get(pId);
                    if (childRowList == null) {
                        childRowList = new ArrayList<>();
                    }
                    childRowList.add(billRow);
                    childRowListMap.put(pId, childRowList);
                }
            }
            // 套件父项存在时设置子项的用量
            for (Map.Entry<Long, List<DynamicObject>> childRowListEntry : childRowListMap.entrySet()) {
                // Children whose kitpid has no parent row in the same bill are left unchanged.
                DynamicObject parentRow = parentRowInfoMap.get(childRowListEntry.getKey());
                if (parentRow != null) {
                    BigDecimal baseQtyParent = parentRow.getBigDecimal("baseqty");
                    Boolean isFixedBomKit = Boolean.FALSE;
                    DynamicObject kitBom = parentRow.getDynamicObject("bom");
                    DynamicObject parentMaterial = parentRow.getDynamicObject("material");
                    // A parent with a BOM whose material's kitstructctl equals NONADJ counts as a
                    // fixed structure; its children only get values where kitqty or parentqty is
                    // null or zero.
                    if (kitBom != null && parentMaterial != null && KitStructCtlEnum.NONADJ.getValue().equals(parentMaterial.getString("kitstructctl"))) {
                        // BOM套件固定结构时不覆盖已有用量
                        isFixedBomKit = Boolean.TRUE;
                    }
                    List<DynamicObject> childRowList = childRowListEntry.getValue();
                    for (DynamicObject childRow : childRowList) {
                        BigDecimal baseQty = childRow.getBigDecimal("baseqty");
                        BigDecimal kitQty = BigDecimal.ONE;
                        BigDecimal parentQty = BigDecimal.ONE;
                        // The child's kitqty and parentqty become the child and parent base
                        // quantities, which keeps their ratio. For example, child base 4 and
                        // parent base 2 store 4 and 2, that is 2 per kit. If either base quantity
                        // is null or zero, both fields default to 1.
                        if (baseQty != null && baseQtyParent != null && baseQty.compareTo(BigDecimal.ZERO) != 0 && baseQtyParent.compareTo(BigDecimal.ZERO) != 0) {
                            kitQty = baseQty;
                            parentQty = baseQtyParent;
                        }
                        if (isFixedBomKit) {
                            if (childRow.getBigDecimal("kitqty") == null || (BigDecimal.ZERO.compareTo(childRow.getBigDecimal("kitqty"))) == 0
                                    || childRow.getBigDecimal("parentqty") == null || BigDecimal.ZERO.compareTo(childRow.getBigDecimal("parentqty")) == 0) {
                                childRow.set("kitqty", kitQty);
                                childRow.set("parentqty", parentQty);
                            }
                        } else {
                            childRow.set("kitqty", kitQty);
                            childRow.set("parentqty", parentQty);
                        }
                    }
                }
            }
        }
    }

}
