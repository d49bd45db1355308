/*
 * Fills in missing default values on sales order bills held as DynamicObject trees.
 * completeBillInfoWithCondition drives the work. For each bill it resolves a bill type and fills
 * header fields: status, business type, operator and group, department, settlement org, customer,
 * currency and exchange rate, and versions. It then walks every row of billentry, filling status,
 * line type, material data, row orgs, quantities and delivery data, and finally recalculates
 * amounts and fills receipt plan rows. A cache map created once per call is shared by the private
 * setters, so org, line type, lot and owner lookups made for one bill are reused by later rows and
 * bills in the same call. Boolean flags in the caller's condition map switch single steps off, and
 * a missing flag means the step runs.
 */
package kd.scmc.sm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.common.enums.BizCancelStatusEnum;
import kd.mpscmm.msbd.common.enums.BizCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeStatusEnum;
import kd.mpscmm.msbd.common.enums.ChangeTypeEnum;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.mpscmm.msbd.common.enums.OwnerTypeEnum;
import kd.mpscmm.msbd.common.enums.PayModeEnum;
import kd.mpscmm.msbd.common.enums.RowCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.RowTerminateStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;

// 默认值补全
public class SalOrderBillHelper {

    
    /**
     * These constants are keys looked up in the caller's conditionMap. A missing key counts as
     * true, so each guarded step runs unless the caller maps its key to Boolean.FALSE.
     */
    private static final String IS_SET_DEFAULT_QTY = "isSetDefaultQty"; // 是否设置默认数量
    private static final String IS_SET_DEFAULT_REC_PLAN_ENTRY = "isSetDefaultRecPlanEntry"; //是否设置默认收款明细分录
    private static final String IS_SET_DEFAULT_RECEIVE_QTY = "isSetDefaultReceiveQty";//是否设置默认超收超发比例字段
    private static final String IS_SET_DEFAULT_RECEIVE_DAY = "isSetDefaultReceiveDay";//是否设置默认交货提前天数字段
    private static final String IS_SET_DEFAULT_MATERIAL_QTY_UNIT="isSetDefaultMaterialQtyUnit";//是否默认物料相关字段

    /**
     * 给单据体对象的默认值相关字段赋值
     *
     * @param bills
     * @return
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills) {
        // Passes an empty condition map, so every flag-controlled step runs with its default of
        // true.
        return completeBillInfoWithCondition(bills, Collections.EMPTY_MAP);
    }

    /**
     * 根据收集的条件完善单据数据
     *
     * @param bills
     * @param conditionMap
     * @return
     */
    public static List<DynamicObject> completeBillInfo(List<DynamicObject> bills, Map<Object, Object> conditionMap) {
        // Same as the one-argument form, but lets the caller switch steps off through the flag
        // keys. conditionMap must not be null and its values must be Boolean, since they are cast
        // and unboxed.
        return completeBillInfoWithCondition(bills, conditionMap);
    }

    /**
     * @param bills
     * @param conditionMap
     *            参数描述：<br/>
     *            是否设置默认数量IS_SET_DEFAULT_QTY 默认为true <br/>
     *
     * @return
     */
    public static List<DynamicObject> completeBillInfoWithCondition(List<DynamicObject> bills,
                                                                    Map<Object, Object> conditionMap) {
        // Only bills that end up with both an org and a bill type are added, so the returned list
        // can be shorter than the input. The bills are changed in place and the same objects are
        // added to the result.
        List<DynamicObject> result = new ArrayList<>(8);
        // Lives for this call only and is shared across all bills and rows. Keys are an id plus a
        // suffix, so a value found for org 1001 under the key 1001settleorg is reused by every
        // later bill of that org.
        Map<String, Object> cacheMap = new HashMap<>(8);
        if (bills == null || bills.size() == 0) {
            return result;
        }

        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");
            // A bill with no org is skipped entirely and left out of the result, because most
            // later steps read the org's primary key.
            if (org == null) {
                continue;
            }
            DynamicObject billType = bill.getDynamicObject("billtype");
            if (billType == null) {
                // A missing bill type is taken from the default for the bill's entity name. If
                // none exists the bill is dropped, since setDefaultBizType reads the bill type's
                // key.
                billType = BillTypeHelper.getDefaultBillTypeObject(bill.getDataEntityType().getName());
                if (billType == null) {
                    continue;
                }
                bill.set("billtype", billType);
            }

            // Header status runs first because setDefaultEntryStatus and setDefaultOtherInfo read
            // billstatus and call equals on it. Business type must be set before line type and
            // owner defaults, and operator before department, which is derived from it.
            setDefaultHeadStatus(bill);
            setDefaultBizType(bill);
            setDefaultOperatorGroup(bill);
            setDefaultDept(bill);
            setDefaultSettleOrg(bill, cacheMap);
            // The customer default runs before calcuAmount, which reads the customer to choose
            // default tax rates.
            CustomerHelper.setDefaultCustomer(bill, conditionMap);
            setDefaultFinancialInfo(bill);
            setDefaultOtherInfo(bill);

            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            // A bill with no row collection gets header defaults only, because the loop bound
            // treats a null collection as zero rows.
            for (int i = 0; i < (entries != null ? entries.size() : 0); i++) {
                DynamicObject entry = entries.get(i);
                // Row steps run in a fixed order. Material info sets unit, baseunit and auxunit,
                // which setDefaultQty converts between. Row orgs set e_stockorg, which the owner
                // default reads. Quantities must be settled before setDefaultDeliverInfo computes
                // tolerance limits from qty and baseqty.
                setDefaultEntryStatus(bill, entry);
                setDefaultLineType(bill, entry, cacheMap);
                setDefaultMaterialInfo(entry, cacheMap, conditionMap);
                setDefaultEntryOrg(bill, entry, cacheMap);

                // Only an explicit FALSE skips quantity conversion for the row.
                if ((Boolean) conditionMap.getOrDefault(IS_SET_DEFAULT_QTY, Boolean.TRUE)) {
                    setDefaultQty(entry);
                }

                setDefaultDeliverInfo(bill, entry, cacheMap, conditionMap);
                setDefaultOtherEntryInfo(bill, entry);
            }
            // Amounts are calculated once per bill, after every row has its tax and gift data, and
            // before the receipt plan step runs.
            calcuAmount(bill, conditionMap);

            if ((Boolean) conditionMap.getOrDefault(IS_SET_DEFAULT_REC_PLAN_ENTRY, Boolean.TRUE)) {
                SalOrderRecPlanHelper.reCalcuRecPlanAmountByContion(bill);
                Object billEntrySettleOrg = null;
                // The first row's settlement org becomes the fallback for receipt plan rows. With
                // no rows the fallback stays null, and plan rows keep whatever org they already
                // have.
                if (entries != null && entries.size() > 0) {
                    billEntrySettleOrg = entries.get(0).get("entrysettleorg");
                }

                setDefaultRecPlanEntry(bill, billEntrySettleOrg);
            }
            result.add(bill);
        }
        return result;
    }

    /**
     * 默认单据状态
     *
     * @param bill
     */
    private static void setDefaultHeadStatus(DynamicObject bill) {
        // An empty status becomes SAVE and the local variable is updated too, so the comparisons
        // below never see a blank value.
        String billStatus = bill.getString("billstatus");
        if (CommonUtils.isNull(billStatus)) {
            billStatus = StatusEnum.SAVE.getValue();
            bill.set("billstatus", billStatus);// 初始单据状态：暂存
        }
        Date bizTime = bill.getDate("biztime");
        if (CommonUtils.isNull(bizTime)) {
            bill.set("biztime", new Date());// 初始业务时间:当前时间
        }

        // Bills past the saved and submitted states only get blank close, cancel and change
        // statuses reset, and existing values are kept. A saved or submitted bill is forced back
        // to unaudited, unclosed, uncancelled and unchanged, with the related operators and dates
        // cleared.
        if (!billStatus.equals(StatusEnum.SAVE.getValue()) && !billStatus.equals(StatusEnum.SUBMIT.getValue())) {
            if (CommonUtils.isNull(bill.getString("closestatus"))) {
                bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
                bill.set("closer", null);
                bill.set("closedate", null);
            }
            if (CommonUtils.isNull(bill.getString("cancelstatus"))) {
                bill.set("cancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());
                bill.set("canceler", null);
                bill.set("canceldate", null);
            }
            if (CommonUtils.isNull(bill.getString("changestatus"))) {
                bill.set("changestatus", ChangeStatusEnum.UNCHANGE.getValue());
                bill.set("changer", null);
                bill.set("changedate", null);
            }
        } else {
            bill.set("auditor", null);
            bill.set("auditdate", null);
            bill.set("closer", null);
            bill.set("closedate", null);
            bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
            bill.set("canceler", null);
            bill.set("canceldate", null);
            bill.set("cancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());
            bill.set("changer", null);
            bill.set("changedate", null);
            bill.set("changestatus", ChangeStatusEnum.UNCHANGE.getValue());
        }
    }

    /**
     * 默认业务类型
     *
     * @param bill
     */
    private static void setDefaultBizType(DynamicObject bill) {
        DynamicObject bizType = bill.getDynamicObject("biztype");
        if (bizType == null) {
            DynamicObject billType = bill.getDynamicObject("billtype");
            // Looks up the default business type for the sales order entity under the bill type's
            // key, which the caller has already set. A null result is stored as is, and then
            // setDefaultLineType and setDefaultOwner skip their business-type logic.
            bizType = BizTypeHelper.getDefaultBizTypeObject("sm_salorder",
                    (Long) billType.getPkValue(), "sm_billtypeparam");
            bill.set("biztype", bizType);

        }
    }

    /**
     * 默认业务员及业务员组
     *
     * @param bill
     */
    private static void setDefaultOperatorGroup(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject operator = bill.getDynamicObject("operator");
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
        // With no current user the method returns before either branch. Even a bill that already
        // has an operator then gets no operator group filled in.
        long userId = UserServiceHelper.getCurrentUserId();
        if (0L == userId) {
            return;// 无当前用户时不处理
        }
        if (operator == null) {
            // 业务员为空从当前用户对应的职员获取

            Map<String, DynamicObject> operatorAndGroup = OperatorGroupHelper
                    .getDefaultOperatorAndGroupByOrg((Long) org.getPkValue(), userId, OperatorGrpTypeEnum.SALEGRP.getValue());
            // An empty map means no operator was found for this user in the org's sales group, so
            // neither field is set. The looked-up group is used only when the bill had none, so a
            // group already chosen is kept.
            if (!operatorAndGroup.isEmpty()) {
                bill.set("operator", operatorAndGroup.get("operator"));
                if (operatorGroup == null) {
                    bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
                }
            }
        } else {
            if (operatorGroup == null) {
                // 业务员存在，业务员组为空，取业务员所属的业务员组
                operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"),
                        "bd_operatorgroup");
                // The group is loaded by the operator's operatorgrpid through the cached loader,
                // and is written even when that load returns null.
                bill.set("operatorgroup", operatorGroup);
            }
        }
    }

    /**
     * 默认部门
     *
     * @param bill
     */
    private static void setDefaultDept(DynamicObject bill) {
        DynamicObject dept = bill.getDynamicObject("dept");
        DynamicObject operator = bill.getDynamicObject("operator");
        // The department is derived only when an operator exists and points to a user. It is that
        // user's default department, which is why setDefaultOperatorGroup must run first.
        if (dept == null && operator != null) {
            DynamicObject user = operator.getDynamicObject("operatorid");
            if (user != null) {
                dept = kd.mpscmm.msbd.business.helper.OrgHelper.getDefaultDepartmentObject((Long) user.getPkValue());
                bill.set("dept", dept);
            }
        }
    }

    /**
     * 默认结算组织
     *
     * @param bill
     * @param cacheMap
     */
    @SuppressWarnings("rawtypes")
    private static void setDefaultSettleOrg(DynamicObject bill, Map cacheMap) {
        // Reads the org's key without a null check; the caller has already skipped bills without
        // an org.
        Long orgId = (Long) bill.getDynamicObject("org").getPkValue();
        DynamicObject settleOrg = bill.getDynamicObject("settleorg");
        if (orgId != null && settleOrg == null) {
            // Example: org id 1001 gives the key 1001settleorg. A null lookup result is cached as
            // well, because isCached tests the key and not the value, so a failed lookup is not
            // repeated for other bills of the same org.
            String settleCacheKey = orgId + "settleorg";
            if (isCached(cacheMap, settleCacheKey)) {
                settleOrg = (DynamicObject) cacheMap.get(settleCacheKey);
            } else {
                // setDefaultEntryOrg makes the same lookup with the same arguments for rows, but
                // under the suffix entrysettleorg, so header and row results are cached
                // separately.
                settleOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue(orgId, "03", "10", "toorg");
                cacheMap.put(settleCacheKey, settleOrg);
            }
            bill.set("settleorg", settleOrg);
        }
    }


    /**
     * Fills currency, settlement currency, exchange-rate table, rate date, tax flag, exchange
     * type, exchange rate and pay mode. Each field is filled only when the bill has no value, so
     * existing values are kept.
     */
    private static void setDefaultFinancialInfo(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        Date exRateTime = bill.getDate("exratedate");
        String exchangeType = bill.getString("exchangetype");
        Boolean isTax = bill.getBoolean("istax");
        // 获取币别
        if (currency == null) {
            currency = CurrencyHelper.getCurrency((Long) org.getPkValue());
            bill.set("currency", currency);
        }
        if(settleCurrency == null){
            // Settlement currency falls back to the bill currency. The local variable is updated
            // as well, so the rate lookups below use it.
            settleCurrency = currency;
            bill.set("settlecurrency", currency);
        }

        if (exRateTable == null) {
            exRateTable = CurrencyHelper.getExRateTable((Long) org.getPkValue());
            bill.set("exratetable", exRateTable);
        }

        if (exRateTime == null) {
            // The rate date falls back to the header bizdate, not the biztime that
            // setDefaultHeadStatus may have just filled.
            exRateTime = bill.getDate("bizdate");
            bill.set("exratedate", exRateTime);
        }

        if (isTax == null) {
            bill.set("istax", Boolean.TRUE);
        }

        // 计算汇率
        if (currency != null && exRateTable != null) {
            BigDecimal exRate = null;
            // With no exchange type, one lookup returns both a rate and its type. The type is
            // written at once, but the rate is written only if the bill's own rate is blank.
            if (StringUtils.isEmpty(exchangeType)) {
                Map<String, Object> exRateMap = kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRateMap(
                        (Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(),
                        (Long) exRateTable.getPkValue(), exRateTime);
                exRate = (BigDecimal) exRateMap.get("exchangerate");
                exchangeType = (String) exRateMap.get("exchangetype");
                bill.set("exchangetype", exchangeType);
            }

            // A blank stored rate is filled from the combined lookup when it ran. Otherwise it
            // comes from a second lookup that uses the bill's existing exchange type, so an
            // exchange type the bill already carries decides the rate.
            if (BigDecimalUtil.isBlank(exchangeRate)) {
                if (exRate != null) {
                    exchangeRate = exRate;
                } else {
                    exchangeRate = kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRate(
                            (Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(),
                            (Long) exRateTable.getPkValue(), exRateTime, exchangeType);
                }
                bill.set("exchangerate", exchangeRate);
            }
        }

        // 收款协议默认后收款
        if (bill.getString("paymode") == null) {
            bill.set("paymode", PayModeEnum.CREDIT.getValue());
        }
    }


    /**
     * 默认单据分录状态
     *
     * @param bill
     * @param entry
     */
    private static void setDefaultEntryStatus(DynamicObject bill, DynamicObject entry) {
        // billstatus is non-empty here because setDefaultHeadStatus ran earlier for this bill.
        String billStatus = bill.getString("billstatus");
        String rowCloseStatus = entry.getString("rowclosestatus");
        String rowTerminateStatus = entry.getString("rowterminatestatus");

        // Saved or submitted bills always get normal row close and terminate statuses. Rows of
        // bills in later states keep existing statuses, and only empty ones are filled.
        if (billStatus.equals(StatusEnum.SAVE.getValue()) || billStatus.equals(StatusEnum.SUBMIT.getValue())) {
            entry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
            entry.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());
        } else {
            if (StringUtils.isEmpty(rowCloseStatus)) {
                entry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());//行业务关闭状态-正常
            }
            if (StringUtils.isEmpty(rowTerminateStatus)) {
                entry.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());//行变更终止状态-正常
            }
        }
        // Every row, and each of its delivery rows, is marked with the UPDATE change type whatever
        // the status.
        entry.set("entrychangetype", ChangeTypeEnum.UPDATE.getValue());

        // The delivery collection is iterated without a null check, so each row is expected to
        // carry an orderdeliverentry collection.
        DynamicObjectCollection deliverEntrys = entry.getDynamicObjectCollection("orderdeliverentry");
        for (DynamicObject dEntry : deliverEntrys) {
            dEntry.set("delentrychangetype", ChangeTypeEnum.UPDATE.getValue());
        }

    }


    /**
     * 默认行类型
     *
     * @param bill
     * @param entry
     * @param cacheMap
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void setDefaultLineType(DynamicObject bill, DynamicObject entry, Map cacheMap) {
        DynamicObject bizType = bill.getDynamicObject("biztype");
        // Skips bills without a business type and rows that already have a line type.
        if (bizType == null || entry.get("linetype") != null) {
            return;
        }
        // Example: business type 2001 gives the key 2001linetype. A null default is cached as
        // well, and is written to the row as null.
        String cacheKey = String.valueOf(bizType.getPkValue()) + "linetype";
        DynamicObject defLineType;
        if (isCached(cacheMap, cacheKey)) {
            defLineType = (DynamicObject) cacheMap.get(cacheKey);
        } else {
            // 从可选行类型中获取明细缺省的行类型
            defLineType = BizTypeHelper.getDefaultLineTypeObject((Long) bizType.getPkValue());
            cacheMap.put(cacheKey, defLineType);
        }
        entry.set("linetype", defLineType);

    }

    /**
     * 默认物料相关信息，物料默认值+产品系列+批次
     *
     * @param entry
     * @param cacheMap
     * @param conditionMap
     */
    private static void setDefaultMaterialInfo(DynamicObject entry, Map<String, Object> cacheMap,
                                               Map<Object, Object> conditionMap) {
        // All material-driven defaults need masterid. Rows without a material or a master record
        // are left unchanged.
        DynamicObject material = entry.getDynamicObject("material");
        // 物料默认值，考虑了销售辅助单位，辅助属性，赠品，商品类型(产品系列)相关的默认值逻辑
        if (material != null) {// 物料ID不为空
            DynamicObject masterMaterial = material.getDynamicObject("masterid");// 物料基本信息

            if (masterMaterial != null) {
                entry.set("materialmasterid", masterMaterial);
                // With this flag set to FALSE, the name, units, auxiliary data, gift flag and
                // minimum order quantity are left alone. Product line, configured code and lot
                // still get their defaults.
                if ((Boolean) conditionMap.getOrDefault(IS_SET_DEFAULT_MATERIAL_QTY_UNIT, Boolean.TRUE)) {
                    // A disposable material keeps a typed name and only fills a blank one. For
                    // other materials the name is always overwritten by the master name.
                    if (masterMaterial.getBoolean("isdisposable")) {// 一次性物料
                        if (StringUtils.isEmpty(entry.getString("materialname"))) {// 物料摘要为空
                            entry.set("materialname", masterMaterial.getString("name"));
                        }
                    } else {// 非一次性物料
                        entry.set("materialname", masterMaterial.getString("name"));
                    }
                    // 物料基本单位
                    DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
                    // The base unit is always overwritten from the master record. The sales unit
                    // is filled only when blank, from the material's salesunit.
                    entry.set("baseunit", masterMaterial.getDynamicObject("baseunit"));
                    // 销售单位取销售基本信息分录的销售单位
                    if (entry.getDynamicObject("unit") == null) {
                        entry.set("unit", material.getDynamicObject("salesunit"));
                    }
                    // 销售辅助单位
                    DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
                    if (auxptyUnit == null) {// 辅助单位为空，辅助数量置空
                        entry.set("auxunit", null);
                        entry.set("auxqty", null);
                    } else {// 辅助单位不为空
                        entry.set("auxunit", auxptyUnit);// 辅助单位取物料基本信息的销售辅助单位
                    }
                    // 基本信息启用辅助属性为否时，辅助属性置空
                    Boolean isuseauxpty = masterMaterial.getBoolean("isuseauxpty");
                    // Only an explicit FALSE clears the auxiliary property; a null flag leaves it
                    // as it is.
                    if (Boolean.FALSE.equals(isuseauxpty)) {
                        entry.set("auxpty", null);// 辅助属性置空
                    }
                    // 赠品
                    Boolean isPresent = entry.getBoolean("ispresent");
                    if (isPresent == null) {
                        entry.set("ispresent", Boolean.FALSE);
                    }
                    // 最小订货量 及 基本单位订货量
                    BigDecimal minOrderQty = material.getBigDecimal("minorderqty");
                    DynamicObject salesUnit = material.getDynamicObject("salesunit");
                    // Converts the material's minimum order quantity from the sales unit to the
                    // base unit. A zero or missing minimum, or a missing unit, skips this and
                    // leaves minorderbaseqty as it was.
                    if (baseUnit != null && salesUnit != null && minOrderQty != null
                            && BigDecimal.ZERO.compareTo(minOrderQty) != 0) {
                        BigDecimal minOrderBaseQty = BillTplHelper.getDesQtyConv(masterMaterial, salesUnit, minOrderQty, baseUnit);
                        entry.set("minorderbaseqty", minOrderBaseQty);
                    }
                }
                // 物料商品类型(产品系列)分录上没值，物料基本信息默认值
                if (entry.get("productline") == null) {// 商品类型(产品系列)
                    entry.set("productline", masterMaterial.getDynamicObject("productline"));
                }
                // 配置属性为非"Configurable product（配置物料）",则配置商品编码置空
                String configproperties = masterMaterial.getString("configproperties");
                // Any configuration value other than 2, including null, clears configuredcode.
                if (!"2".equals(configproperties)) {// 配置属性
                    entry.set("configuredcode", null);
                }

                String lotNumber = entry.getString("lotnumber");
                if (StringUtils.isNotEmpty(lotNumber)) {
                    // The key joins the lot number, master id and suffix. For example, lot number
                    // L01 with master 3001 gives L013001lot.
                    String cacheKey = lotNumber + masterMaterial.getPkValue() + "lot";
                    DynamicObject lot = null;
                    if (isCached(cacheMap, cacheKey)) {
                        lot = (DynamicObject) cacheMap.get(cacheKey);
                    } else {
                        // When the lot main file is not in use, nothing is looked up or cached.
                        // The row's lot stays as it is, and the check repeats for each row.
                        if (LotHelper.isUseLotMainFile()) {
                            QFilter qFilter = new QFilter("number", "=", lotNumber)
                                    .and(new QFilter("material", "=", masterMaterial.getPkValue()));
                            lot = BusinessDataServiceHelper.loadSingleFromCache("bd_lot", new QFilter[]{qFilter});
                            cacheMap.put(cacheKey, lot);
                        }
                    }
                    // A lot number with no matching lot record leaves the lot field unchanged
                    // rather than clearing it.
                    if (lot != null) {
                        entry.set("lot", lot);
                    }
                }
            }
        }
    }


    /**
     * 默认行上的组织信息（销售组织，库存组织，结算组织，结算部门）
     *
     * @param bill
     * @param entry
     * @param cacheMap
     */
    private static void setDefaultEntryOrg(DynamicObject bill, DynamicObject entry, Map cacheMap) {


        // The sales org is always overwritten with the header org, even when the row already had
        // one.
        DynamicObject org = bill.getDynamicObject("org");
        entry.set("salesorg", org);

        // 库存组织
        DynamicObject stockOrg = (DynamicObject) entry.get("e_stockorg");
        if (stockOrg == null) {// 库存组织
            // Stock org, row settlement org and settlement department are each filled only when
            // empty. Each lookup is cached per source org id, and null results are cached too.
            String cacheKey = org.getPkValue() + "e_stockorg";
            if (isCached(cacheMap, cacheKey)) {
                stockOrg = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                stockOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long) org.getPkValue(), "03",
                        "05", "toorg");
                cacheMap.put(cacheKey, stockOrg);
            }
            entry.set("e_stockorg", stockOrg);
        }

        // 下单组织
        DynamicObject entrySettleOrg = entry.getDynamicObject("entrysettleorg");
        if (entrySettleOrg == null) {
            String cacheKey = org.getPkValue() + "entrysettleorg";
            if (isCached(cacheMap, cacheKey)) {
                entrySettleOrg = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                entrySettleOrg = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long) org.getPkValue(), "03",
                        "10", "toorg");
                cacheMap.put(cacheKey, entrySettleOrg);
            }
            entry.set("entrysettleorg", entrySettleOrg);
        }

        // 下单部门
        DynamicObject settleDept = (DynamicObject) entry.get("settledept");
        // The settlement department is looked up from the row's settlement org, so it is skipped
        // when no settlement org was found. Its cache key uses the settlement org's id, not the
        // header org's id.
        if (settleDept == null && entrySettleOrg != null) {//下单部门
            String cacheKey = entrySettleOrg.getPkValue() + "settledept";
            if (isCached(cacheMap, cacheKey)) {
                settleDept = (DynamicObject) cacheMap.get(cacheKey);
            } else {
                settleDept = kd.mpscmm.msbd.business.helper.OrgHelper.getOrgForFormDefObjValue((Long) entrySettleOrg.getPkValue(),
                        "15", "01", "toorg");
                cacheMap.put(cacheKey, settleDept);
            }
            entry.set("settledept", settleDept);
        }

    }


    /**
     * 默认交货信息
     *
     * @param bill
     * @param entry
     * @param cacheMap
     * @param conditionMap
     */
    private static void setDefaultDeliverInfo(DynamicObject bill, DynamicObject entry, Map cacheMap,
                                              Map<Object, Object> conditionMap) {
        // 出货货主
        setDefaultOwner(bill, entry, cacheMap);

        // The owner default has just run, using the stock org set by setDefaultEntryOrg. A missing
        // delivery date takes the header bizdate.
        Date deliverDate = entry.getDate("deliverydate");
        if (deliverDate == null) {
            entry.set("deliverydate", bill.getDate("bizdate")); // 交货日期
        }
        // 数量超收超发设置
        setDefaultReceiveQty(entry, conditionMap);
        // 提前交货天数设置
        if ((Boolean) conditionMap.getOrDefault(IS_SET_DEFAULT_RECEIVE_DAY, Boolean.TRUE)) {
            // Runs unless the flag is FALSE. The receive-quantity step above checks its own flag
            // inside setDefaultReceiveQty, because part of its work runs either way.
            setDefaultReceiveDay(entry);
        }

    }

    // 默认数量
    private static void setDefaultQty(DynamicObject entry) {
        // Fills missing quantities by unit conversion. The local qty and baseQty are updated after
        // each conversion, so later branches see the derived values.
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null) {
            // 物料信息为空，不进行后续处理
            return;
        } else {
            DynamicObject masterMaterial = material.getDynamicObject("masterid");
            BigDecimal qty = entry.getBigDecimal("qty");
            BigDecimal baseQty = entry.getBigDecimal("baseqty");
            DynamicObject unit = entry.getDynamicObject("unit");
            DynamicObject baseUnit = entry.getDynamicObject("baseunit");
            DynamicObject auxUnit = entry.getDynamicObject("auxunit");

            // With no auxiliary unit the auxiliary quantity becomes zero. This replaces the null
            // that setDefaultMaterialInfo writes for materials without an auxiliary unit, since
            // this step runs later.
            if (auxUnit == null) {
                entry.set("auxqty", BigDecimal.ZERO);
            }else{
                BigDecimal auxQty = entry.getBigDecimal("auxqty");
                String unitConvertDir = masterMaterial.getString("unitconvertdir");
                if (BigDecimalUtil.isBlank(auxQty)) {// 辅助数量为空
                    // For the two directions that derive the auxiliary quantity from the base
                    // quantity, baseqty is first computed from qty if needed, then auxqty from
                    // baseqty. For example, qty 2 at 12 base units per sales unit gives baseqty
                    // 24, and at 6 base units per auxiliary unit auxqty 4.
                    if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                            || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                        if(BigDecimalUtil.isBlank(baseQty) && BigDecimalUtil.isNotBlank(qty)) {
                            baseQty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), unit, qty, baseUnit);
                            entry.set("baseqty", baseQty);
                        }
                       auxQty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), baseUnit, baseQty, auxUnit);
                       entry.set("auxqty", auxQty);
                    }
                } else {// 辅助数量不为空
                    // When only an auxiliary quantity is present and the direction is U2ND_UINV,
                    // the base quantity is derived from it. qty is then filled by the conversion
                    // below.
                    if (BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isBlank(baseQty)) {// 数量为空、基本单位数量为空
                        if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)) {
                            baseQty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), auxUnit, auxQty,
                                    baseUnit);
                            entry.set("baseqty", baseQty);
                        }
                    }
                }
            }

            /**
             * 销售数量和基本单位数量，有一个数量不为空时，将另一个数量通过单位换算计算出来
             */
            if (BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isNotBlank(baseQty)) {
                qty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), baseUnit, baseQty, unit);
                entry.set("qty", qty);
            } else if (BigDecimalUtil.isBlank(baseQty) && BigDecimalUtil.isNotBlank(qty)) {
                baseQty = BillQuantityHelper.getDesQtyConv((Long) masterMaterial.getPkValue(), unit, qty, baseUnit);
                entry.set("baseqty", baseQty);
            }
        }
    }

    // 默认超收超发数量字段
    @SuppressWarnings("deprecation")
    private static void setDefaultReceiveQty(DynamicObject entry, Map<Object, Object> conditionMap) {
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null) {
            // 物料信息为空，不进行后续处理
            return;
        }
        Boolean iscontrolqty = entry.getBoolean("iscontrolqty");
        BigDecimal qty = entry.getBigDecimal("qty");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        // With quantity control, tolerance rates come from the row. When a row rate is blank and
        // the flag is not FALSE, the material's ceiling or floor is used instead.
        if (iscontrolqty) {
            BigDecimal deliverRateUp;
            BigDecimal deliverRateDown;

            boolean isDeliverRateUpBlank, isDeliverRateDownBlank;
            // 收货超收超发比例处理
            isDeliverRateUpBlank = BigDecimalUtil.isBlank(entry.getBigDecimal("deliverrateup"));
            isDeliverRateDownBlank = BigDecimalUtil.isBlank(entry.getBigDecimal("deliverratedown"));

            if (isDeliverRateUpBlank) {
                if ((Boolean) conditionMap.getOrDefault(IS_SET_DEFAULT_RECEIVE_QTY, Boolean.TRUE)) {
                    deliverRateUp = material.getBigDecimal("dlivrateceiling");
                    entry.set("deliverrateup", deliverRateUp);
                } else {
                    deliverRateUp = entry.getBigDecimal("deliverrateup");
                }
            } else {
                deliverRateUp = entry.getBigDecimal("deliverrateup");
                entry.set("deliverrateup", deliverRateUp);
            }

            if (isDeliverRateDownBlank) {
                if ((Boolean) conditionMap.getOrDefault(IS_SET_DEFAULT_RECEIVE_QTY, Boolean.TRUE)) {
                    deliverRateDown = material.getBigDecimal("dlivratefloor");
                    entry.set("deliverratedown", deliverRateDown);
                } else {
                    deliverRateDown = entry.getBigDecimal("deliverratedown");
                }
            } else {
                deliverRateDown = entry.getBigDecimal("deliverratedown");
                entry.set("deliverratedown", deliverRateDown);
            }

            DynamicObject baseUnit = entry.getDynamicObject("baseunit");
            DynamicObject unit = entry.getDynamicObject("unit");

            // If any input is missing, the rates stay set but none of the four limit quantities
            // are written.
            if (unit == null || baseUnit == null || qty == null || baseQty == null || deliverRateUp == null
                    || deliverRateDown == null) {
                return;
            }

            // 数量精度
            int precision = unit.getInt("precision");
            // Limits are rounded to each unit's own precision and rounding mode, so sales and base
            // limits may round differently.
            int precisionaccount = BillTplHelper.getRoundMode(unit);//销售单位舍入方式
            // 基本单位数量精度
            int basePrecision = baseUnit.getInt("precision");
            int basePrecisionaccount = BillTplHelper.getRoundMode(baseUnit);//基本单位舍入方式
            // 收货数量上限
            BigDecimal deliverqtyup = qty.multiply(BigDecimalUtil.HUNDRED.add(deliverRateUp))
                    .divide(BigDecimalUtil.HUNDRED, precision, precisionaccount);
            // 基本单位交货数量上限
            BigDecimal deliverbaseqtyup = baseQty.multiply(BigDecimalUtil.HUNDRED.add(deliverRateUp))
                    .divide(BigDecimalUtil.HUNDRED, basePrecision, basePrecisionaccount);
            // 上超收数量，赋值上去
            entry.set("deliverqtyup", deliverqtyup);
            // Example: qty 100 with deliverrateup 10 gives 100 × 110 / 100 = 110 as the upper
            // limit. The base limit is computed the same way from baseqty.
            entry.set("deliverbaseqtyup", deliverbaseqtyup);

            // 收货数量下限
            BigDecimal deliverqtydown = qty.multiply(BigDecimalUtil.HUNDRED.subtract(deliverRateDown))
                    .divide(BigDecimalUtil.HUNDRED, precision, precisionaccount);
            // 基本单位交货数量下限
            BigDecimal deliverbaseqtydown = baseQty.multiply(BigDecimalUtil.HUNDRED.subtract(deliverRateDown))
                    .divide(BigDecimalUtil.HUNDRED, basePrecision, basePrecisionaccount);
            // 赋值给下交货数量
            entry.set("deliverqtydown", deliverqtydown);
            // Example: qty 100 with deliverratedown 5 gives 100 × 95 / 100 = 95 as the lower
            // limit. Rates act as percentages of the row quantity.
            entry.set("deliverbaseqtydown", deliverbaseqtydown);
        } else {
            // 默认超收超发数量、基本单位数量超收超发数量
            entry.set("deliverqtyup", qty);
            // Without quantity control, both limits equal the row quantities, which may still be
            // null.
            entry.set("deliverbaseqtyup", baseQty);
            entry.set("deliverqtydown", qty);
            entry.set("deliverbaseqtydown", baseQty);
        }
    }

    // 默认提前交货天数字段
    private static void setDefaultReceiveDay(DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null) {
            // 物料信息为空，不进行后续处理
            return;
        }
        // Defaults apply only when both day counts are zero, so a row with either value set keeps
        // both as entered.
        int receiveDayUp = entry.getInt("deliveradvdays");
        int receiveDayDown = entry.getInt("deliverdelaydays");
        if (receiveDayUp == 0 && receiveDayDown == 0) {
            boolean isControlDay;
            // 提前交货天数默认值
            isControlDay = entry.getBoolean("iscontrolday");
            // Day counts are copied from the material only when the row has day control switched
            // on; otherwise they stay zero.
            if (isControlDay) {
                // 提前收货天数
                receiveDayUp = material.getInt("deliveradvdays");
                // 延后收货天数
                receiveDayDown = material.getInt("deliverdelaydays");
                entry.set("deliveradvdays", receiveDayUp);
                entry.set("deliverdelaydays", receiveDayDown);
            }
        }
    }

    /**
     * 初始化默认出货货主
     *
     * @param bill
     * @param entry
     * @param cacheMap
     */
    private static void setDefaultOwner(DynamicObject bill, DynamicObject entry, Map cacheMap) {
        DynamicObject bizType = bill.getDynamicObject("biztype");
        DynamicObject org = bill.getDynamicObject("org");
        // Domain 6 sets the supplier owner type. Any other business type except number 210 sets
        // the organisation owner type, and number 210 keeps the row's existing owner type.
        if (bizType != null) {
            if ("6".equals(bizType.getString("domain"))) {
                entry.set("ownertype", OwnerTypeEnum.OWNERTYPE_SUPPLIER.getValue());//出货货主-供应商
            } else if (!"210".equals(bizType.getString("number"))) {
                entry.set("ownertype", OwnerTypeEnum.OWNERTYPE_ORG.getValue());//出货货主-组织
            }
        }
        // The owner is defaulted only for organisation-owned rows that have no owner and a known
        // stock org.
        if (entry.get("owner") == null && OwnerTypeEnum.OWNERTYPE_ORG.getValue().equals(entry.get("ownertype"))) {
            DynamicObject stockOrg = (DynamicObject) entry.get("e_stockorg");
            if (stockOrg != null) {
                // The key joins the header org id, the stock org id and the suffix, so org 1001
                // and stock org 1002 give 10011002owner. A cached null is written to the row as
                // null.
                String ownerCacheKey = String.valueOf(org.getPkValue()) + stockOrg.getPkValue() + "owner";
                if (isCached(cacheMap, ownerCacheKey)) {
                    entry.set("owner", cacheMap.get(ownerCacheKey));
                    return;
                }
                Long ownerId = SalesOrgHelper.getOwnerDefaultValue((Long) org.getPkValue(), (Long) stockOrg.getPkValue());
                // A null owner id is cached as null, so the lookup is not repeated and the row's
                // owner stays empty.
                if (ownerId == null) {
                    cacheMap.put(ownerCacheKey, null);
                } else {
                    DynamicObject owner = BusinessDataServiceHelper.loadSingleFromCache(ownerId, "bos_org");
                    cacheMap.put(ownerCacheKey, owner);
                    entry.set("owner", owner);
                }
            }
        }
    }

    /**
     * 基础价格、折扣、基础税率、含税单价的计算
     *
     * @param bill
     */
    public static void calcuAmount(DynamicObject bill, Map<Object, Object> conditionMap) {
        DynamicObject customer = bill.getDynamicObject("customer");
        Boolean isTax = bill.getBoolean("istax");
        // Public, so callers can recompute a bill directly. Every call clears the amount-entry
        // flag.
        bill.set("inputamount", Boolean.FALSE);// 金额录入标志
        // With the material flag set to FALSE, tax rates and gift discounts are left as they are,
        // but the whole-bill amount calculation still runs.
        if ((Boolean) conditionMap.getOrDefault(IS_SET_DEFAULT_MATERIAL_QTY_UNIT, Boolean.TRUE)) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            // The bill must carry a billentry collection here, since it is read without a null
            // check.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);

                /**
                 * 销售基础价格字段-税率ID的处理 税率ID为空则按客户、物料取默认税率
                 */
                DynamicObject taxRateId = entry.getDynamicObject("taxrateid");
                // A row without a tax rate record takes the default for the customer and material;
                // if there is none, taxrate stays as it was. A row with a record always has its
                // numeric taxrate refreshed from that record.
                if (taxRateId == null) {
                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject defaultTaxRate = MaterialHelper.getDefaultTaxRate(customer, material);
                    if (defaultTaxRate != null) {
                        entry.set("taxrateid", defaultTaxRate);
                        entry.set("taxrate", defaultTaxRate.getBigDecimal("taxrate"));
                    }
                } else {
                    entry.set("taxrate", taxRateId.getBigDecimal("taxrate"));
                }

                Boolean isPresent = entry.getBoolean("ispresent");//赠品
                // For gift rows, the price checked depends on istax: priceandtax for a
                // tax-inclusive bill, price otherwise. A zero price sets no discount type with
                // rate 0. A non-zero price sets the discount-rate type with rate 100.
                if (Boolean.TRUE.equals(isPresent)) {//赠品
                    //默认折扣率
                    if (isTax) {
                        if (BigDecimalUtil.isZero(entry.getBigDecimal("priceandtax"))) {
                            entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                            entry.set("discountrate", BigDecimalUtil.ZERO);
                        } else {
                            entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                            entry.set("discountrate", BigDecimalUtil.HUNDRED);
                        }
                    } else {
                        if (BigDecimalUtil.isZero(entry.getBigDecimal("price"))) {
                            entry.set("discounttype", DiscountTypeEnum.NULL.getValue());
                            entry.set("discountrate", BigDecimalUtil.ZERO);
                        } else {
                            entry.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
                            entry.set("discountrate", BigDecimalUtil.HUNDRED);
                        }
                    }
                }
            }
        }
        // Recomputes amounts for the whole bill after tax rates and discounts are set. It runs
        // whatever the flag.
        BillTplHelper.calculateAmount4WholeBill(bill, null);

    }

    /**
     * 初始版本、子版本
     *
     * @param bill
     */
    private static void setDefaultOtherInfo(DynamicObject bill) {
        // billstatus is non-empty here because setDefaultHeadStatus ran earlier for this bill.
        String billStatus = bill.getString("billstatus");
        // 版本
        String version = bill.getString("version");
        // Saved or submitted bills always restart at version 1. Bills in other states keep a
        // non-null version.
        if (version == null || billStatus.equals(StatusEnum.SAVE.getValue())
                || billStatus.equals(StatusEnum.SUBMIT.getValue())) {
            bill.set("version", "1");// 初始版本为1
        }
        // 子版本
        String subVersion = bill.getString("subversion");
        // The sub version follows the same rule as the version.
        if (subVersion == null || billStatus.equals(StatusEnum.SAVE.getValue())
                || billStatus.equals(StatusEnum.SUBMIT.getValue())) {
            bill.set("subversion", "1");// 初始子版本为1
        }
    }

    /**
     * 行上其他信息的默认值设置
     *
     * @param bill
     * @param entry
     */
    private static void setDefaultOtherEntryInfo(DynamicObject bill, DynamicObject entry) {
        // 退货明细处理方式
        String returnType = entry.getString("returntype");
        // Only a null return type is filled; an existing value is kept.
        if (returnType == null) {
            entry.set("returntype", "2");
        }

        Boolean supplytrans = entry.getBoolean("supplytrans");
        if (supplytrans == null) {
            entry.set("supplytrans", Boolean.FALSE);// 转供应默认为否
        }
    }

    /**
     * 设置收款计划分录默认值（变更类型，是否预收款，下单组织，未关联收款金额）
     *
     * @param bill
     * @param billEntrySettleOrg
     */
    private static void setDefaultRecPlanEntry(DynamicObject bill, Object billEntrySettleOrg) {
        // Runs after the receipt plan step in completeBillInfoWithCondition. The collection is
        // iterated without a null check, and every plan row is marked with the UPDATE change type.
        DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("recplanentry");
        for (DynamicObject entry : payEntrys) {
            // 变更类型
            entry.set("recentrychangetype", ChangeTypeEnum.UPDATE.getValue());
            // 是否需要预收款
            Boolean isPrePay = entry.getBoolean("r_needrecadvance");
            if (isPrePay == null) {
                entry.set("r_needrecadvance", Boolean.FALSE);
            }
            // 下单组织
            DynamicObject entrySettleOrg = entry.getDynamicObject("r_recsettleorg");
            // A plan row keeps its own settlement org. The first bill row's org is used only when
            // the plan row has none.
            if (entrySettleOrg == null && billEntrySettleOrg != null) {
                entry.set("r_recsettleorg", billEntrySettleOrg);
            }

            BigDecimal unRemainAmount = entry.getBigDecimal("r_unremainamount");
            BigDecimal recAmount = entry.getBigDecimal("r_recadvanceamount");
            /**
             * 未关联收款金额为空时，按预收款金额减去已关联收款金额计算
             */
            if (BigDecimalUtil.isBlank(unRemainAmount) && BigDecimalUtil.isNotBlank(recAmount)) {
                // Example: an advance amount of 500 with 200 already linked leaves 300 unlinked.
                // This runs only when the unlinked amount is blank and the advance amount is not.
                BigDecimal remainAmount = entry.getBigDecimal("r_remainamount");
                unRemainAmount = recAmount.subtract(remainAmount);
                entry.set("r_unremainamount", unRemainAmount);
            }
        }
    }

    /**
     * Tests whether the key is present, not its value. A null stored for a failed lookup therefore
     * still counts as cached and is not fetched again.
     */
    private static boolean isCached(Map<String, Object> map, String key) {
        return map.containsKey(key);
    }


}
