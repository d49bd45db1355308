/*
 * Fills in missing header and entry fields on a batch of sales bills, then recalculates each
 * bill's amounts. handleDefaultValues walks every bill: header defaults first, then each row of
 * "billentry", then the whole-bill amount calculation. Later header steps read fields that earlier
 * ones fill: bill type feeds business type, operator feeds department, and the business date feeds
 * the exchange-rate date. Row steps read the finished header values. Per-instance caches hold
 * lookups by bill type, business type, organization and lot, so repeated bills in one batch do not
 * query again.
 */
package kd.scmc.sm.business.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.BizCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.mpscmm.msbd.common.enums.PayModeEnum;
import kd.mpscmm.msbd.common.enums.RowCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.RowTerminateStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scmc.sm.business.helper.BillTplHelper;
import kd.scmc.sm.business.helper.CurrencyHelper;
import kd.scmc.sm.business.helper.CustomerHelper;
import kd.scmc.sm.business.helper.LotHelper;
import kd.scmc.sm.business.helper.MaterialHelper;
import kd.scmc.sm.enums.CustomerFunction;

/**
 * Meant for one batch, because its caches and the entity name live only as long as the instance;
 * protected steps can be overridden one by one.
 */
public class BillTplDefaultValueHandler {
    
    /**
     * Joins the material master id and the lot number into a lot cache key, e.g. 1001 and "L01"
     * give "1001-L01".
     */
    private static final String SPLIT = "-";
    
    /**
     * The varargs constructor holds its own copy of the bills, while the list constructor keeps
     * the caller's list itself.
     */
    private final List<DynamicObject> bills;
    private final String entityName;
    /**
     * Read once, when the instance is built; a value of 0 makes setDefaultOperatorGroup skip all
     * operator defaulting.
     */
    private final long userId = UserServiceHelper.getCurrentUserId();
    /**
     * Null means not yet loaded; a lookup that returns null is not remembered, so it runs again
     * for the next bill.
     */
    private DynamicObject defaultBillType;
    /**
     * These id-keyed caches store the found object or the marker 0L for a lookup that found
     * nothing, so a null from get always means the key was never looked up.
     */
    private final Map<Long,Object> defaultBizTypeCache = new HashMap<>(32);
    private final Map<Long,Map<String,DynamicObject>> defaultOperatorGroupMapCache = new HashMap<>(32);
    private final Map<Long,Object> defaultLineTypeCache = new HashMap<>(32);
    
    /**
     * Null until the first row with a lot number asks, after which the loaded answer is reused.
     */
    private Boolean isUseLot;
    /**
     * Keyed by material master id plus lot number, holding the lot object or 0L when none matched.
     */
    private final Map<String,Object> lotCache = new HashMap<>(64);
    
    /**
     * 处理各个单据类型的默认值
     * <p>
     * 如果业务需要重写，则重写对应方法即可
     * 
     * @return List<DynamicObject> 处理过默认值的单据列表
     */
    public List<DynamicObject> handleDefaultValues() {
        // Header defaults must come before the rows, because the row steps read org, business
        // type, customer and istax from the header.
        for(DynamicObject bill : this.bills) {
            this.handleHeadDefaultValues(bill);
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
            // A bill without an entry collection still gets its header defaults and amount
            // calculation.
            if (entry != null) {
                for(DynamicObject row : entry) {
                    this.handleEntryDefaultValues(bill, row);
                }
            }
            // Runs after all rows have their tax rate, discount and quantities, so the amounts use
            // the defaulted values.
            this.calcAllAmount(bill);
        }
        return this.bills;
    }
    
    /**
     * Order matters: status sets billstatus and bizdate, bill type must exist before business
     * type, operator before department, and bizdate before the exchange-rate date used in the
     * financial step.
     */
    protected void handleHeadDefaultValues(DynamicObject bill) {
        this.setDefaultHeadStatus(bill);
        this.setDefaultBillType(bill);
        this.setDefaultBizType(bill);
        this.setDefaultOperatorGroup(bill);
        this.setDefaultDept(bill);
        this.setDefaultByCustomer(bill);
        this.setDefaultFinancialInfo(bill);
    }
    
    protected void handleEntryDefaultValues(DynamicObject bill, DynamicObject row) {
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject settleOrg = bill.getDynamicObject("settleorg");
        String billStatus = bill.getString("billstatus");
        DynamicObject bizType =  bill.getDynamicObject("biztype");
        DynamicObject customer = bill.getDynamicObject("customer");
        boolean isTax = bill.getBoolean("istax");
        
        // Material defaults run before the quantity step because they set the base, sales and
        // auxiliary units that the conversions read.
        this.setDefaultEntryStatus(billStatus, row);
        this.setDefaultLineType(bizType, row);
        this.setDefaultByMaterial(row);
        this.setDefaultEntryOrg(org, settleOrg, row);
        this.setDefaultByQty(row);
        
        this.setDefaultOwner(org, bizType, row);
        
        this.setDefaultTax(customer, row);
        this.setDefaultDiscount(isTax, row);
    }
    
    /**
     * Passes null as the second argument, so the whole bill is recalculated.
     */
    protected void calcAllAmount(DynamicObject bill) {
        BillTplHelper.calculateAmount4WholeBill(bill, null);
    }
    
    /**
     * Only gift rows are changed; for example a gift row on a tax-inclusive bill with priceandtax
     * 10 gets the discount-rate type and a rate of 100, while a blank price gives no discount type
     * and rate 0.
     */
    protected void setDefaultDiscount(boolean isTax, DynamicObject row) {
        // 如果明细单据行不是赠品行，直接返回
        if (!row.getBoolean("ispresent")) {
            return;
        }

        BigDecimal price;
        if (isTax) { // 含税取含税单价，不含税去不含税单价
            price = row.getBigDecimal("priceandtax");
        } else {
            price = row.getBigDecimal("price");
        }

        // 赠品行：单价为空时无折扣类型、折扣率为0；否则折扣类型为折扣率，且折扣率为100
        if (BigDecimalUtil.isBlank(price)) {
            row.set("discounttype", DiscountTypeEnum.NULL.getValue());
            row.set("discountrate", BigDecimalUtil.ZERO);
        } else {
            row.set("discounttype", DiscountTypeEnum.DISRATE.getValue());
            row.set("discountrate", BigDecimalUtil.HUNDRED);
        }
    }

    /**
     * Keeps a tax-rate object already on the row; otherwise it asks for a default based on
     * customer and material and stores whatever comes back, even null.
     */
    protected void setDefaultTax(DynamicObject customer, DynamicObject row) {
        DynamicObject taxRateId = row.getDynamicObject("taxrateid");
        if (taxRateId == null) {
            DynamicObject material = row.getDynamicObject("material");
            taxRateId = MaterialHelper.getDefaultTaxRate(customer, material);
            row.set("taxrateid", taxRateId);
        }
        // Copies the numeric rate from the chosen tax-rate object, so a row with no tax-rate
        // object ends with a rate of 0.
        BigDecimal taxRate = taxRateId == null ? BigDecimal.ZERO : taxRateId.getBigDecimal("taxrate");
        row.set("taxrate", taxRate);
    }

    protected void setDefaultOwner(DynamicObject org, DynamicObject bizType, DynamicObject row) {
        //TODO 暂无
    }

    /**
     * Fills in only the one side that is blank: with qty blank and baseqty 12, qty becomes 12
     * converted from the base unit to the row unit; when both are filled or both are blank neither
     * changes.
     */
    protected void setDefaultByQty(DynamicObject row) {
        DynamicObject material = row.getDynamicObject("material");
        if (material == null) {
            return;
        }
        
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        if (masterMaterial == null) {
            return;
        }
        
        BigDecimal qty = row.getBigDecimal("qty");
        BigDecimal baseQty = row.getBigDecimal("baseqty");
        DynamicObject unit = row.getDynamicObject("unit");
        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        
        if(BigDecimalUtil.isBlank(qty) && BigDecimalUtil.isNotBlank(baseQty)) {
            qty = BillQuantityHelper.getDesQtyConv((Long)masterMaterial.getPkValue(), baseUnit, baseQty, unit);
            row.set("qty", qty);
        } else if(BigDecimalUtil.isBlank(baseQty) && BigDecimalUtil.isNotBlank(qty)) {
            baseQty = BillQuantityHelper.getDesQtyConv((Long)masterMaterial.getPkValue(), unit, qty, baseUnit);
            row.set("baseqty", baseQty);
        }
        
        // Auxiliary quantity is filled only when the row has an auxiliary unit, auxqty is blank
        // and the material's conversion direction is one of the two listed values; it is converted
        // from the base quantity, which may have just been derived above.
        DynamicObject auxUnit = row.getDynamicObject("auxunit");
        if (auxUnit != null && BigDecimalUtil.isBlank(row.getBigDecimal("auxqty"))) {
            String unitConvertDir = masterMaterial.getString("unitconvertdir");
            if(UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                row.set("auxqty", BillQuantityHelper.getDesQtyConv((Long)masterMaterial.getPkValue(), baseUnit, baseQty, auxUnit));
            }
        }
    }

    /**
     * Copies the bill's org into the row's sales organization whenever the bill has one, replacing
     * any value the row held.
     */
    protected void setDefaultEntryOrg(DynamicObject org, DynamicObject settleOrg, DynamicObject row) {
        if (org != null) {
            row.set("salesorg", org);
        }
    }

    /**
     * Rows without a material or without its master record are left untouched; otherwise the
     * master supplies most defaults.
     */
    protected void setDefaultByMaterial(DynamicObject row) {
        DynamicObject material = row.getDynamicObject("material");
        if(material == null) {
            return;
        }
        
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        if(masterMaterial == null) {
            return;
        }
        
        row.set("materialmasterid", masterMaterial);
        // The master name replaces the row's material name unless the material is disposable and
        // the row already has a name.
        if(!masterMaterial.getBoolean("isdisposable") || StringUtils.isEmpty(row.getString("materialname"))) {
            row.set("materialname", masterMaterial.getString("name"));
        }
        
        // 获取默认携带的基本单位
        DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
        // The base unit is always overwritten from the master, but the row unit below is kept if
        // present and otherwise taken from the material's sales unit.
        row.set("baseunit", baseUnit);
        // 获取默认携带的销售单位
        DynamicObject salesUnit = material.getDynamicObject("salesunit");
        if (row.get("unit") == null) {
            row.set("unit", salesUnit);
        }
        
        // 获取默认携带的辅助单位
        DynamicObject auxUnit = masterMaterial.getDynamicObject("auxptyunit");
        // The auxiliary unit is always replaced from the master; without one the auxiliary
        // quantity is forced to zero.
        row.set("auxunit", auxUnit);
        if(auxUnit == null) {
            row.set("auxqty", BigDecimal.ZERO);
        }
        // Clears auxiliary properties when the master does not use them, so stale values from
        // input are not kept.
        if (!masterMaterial.getBoolean("isuseauxpty")) {
            row.set("auxpty", null);
        }
        
        if (row.get("productline") == null) {
            row.set("productline", masterMaterial.getDynamicObject("productline"));
        }
        
        // Any configuration-properties value other than "2" clears the configured code.
        if (!"2".equals(masterMaterial.getString("configproperties"))) {
            row.set("configuredcode", null);
        }
        
        // A lot is resolved only when a lot number is given; if the lot main file is not in use
        // the lot reference is cleared instead.
        String lotNumber = row.getString("lotnumber");
        if (StringUtils.isNotEmpty(lotNumber)) {
            if(this.isUseLot()) {
                row.set("lot", this.getLotFromCache((Long)masterMaterial.getPkValue(), lotNumber));
            } else {
                row.set("lot", null);
            }
        }
    }

    /**
     * A line type is set only when the row has none and the bill has a business type, which
     * setDefaultBizType may have just filled.
     */
    protected void setDefaultLineType(DynamicObject bizType, DynamicObject row) {
        if (bizType != null && row.get("linetype") == null) {
            row.set("linetype", this.getLineTypeFromCache((Long)bizType.getPkValue()));
        }
    }

    /**
     * For a saved or submitted bill rows are forced to not closed and not terminated; for any
     * other status existing row values are kept and only empty ones are filled.
     */
    protected void setDefaultEntryStatus(String billStatus, DynamicObject row) {
        String rowCloseStatus = row.getString("rowclosestatus");
        String rowTerminateStatus = row.getString("rowterminatestatus");
        
        if (StatusEnum.SAVE.getValue().equals(billStatus) || StatusEnum.SUBMIT.getValue().equals(billStatus)) {
            row.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
            row.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());
        } else {
            if (StringUtils.isEmpty(rowCloseStatus)) {
                row.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
            }
            if (StringUtils.isEmpty(rowTerminateStatus)) {
                row.set("rowterminatestatus", RowTerminateStatusEnum.UNROWTERMINATE.getValue());
            }
        }
    }

    /**
     * 处理默认币别、汇率及付款方式
     * 
     * @param bill
     */
    protected void setDefaultFinancialInfo(DynamicObject bill) {
        // Each of currency, settlement currency, rate table and rate date is filled only when
        // empty, and later steps use the filled values.
        DynamicObject org = bill.getDynamicObject("org");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        String exchangeType = bill.getString("exchangetype");
        BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
        Date exRateTime = bill.getDate("exratedate");
        
        // Currency and rate table come from the bill's org, so a bill with no org keeps them empty
        // and skips the rate lookup.
        if (currency == null && org != null) {
            currency = CurrencyHelper.getCurrency((Long)org.getPkValue());
            bill.set("currency", currency);
        }
        
        // The settlement currency defaults to the bill currency, which may itself have just been
        // taken from the org.
        if (settleCurrency == null) {
            settleCurrency = currency;
            bill.set("settlecurrency", settleCurrency);
        }
        
        if (exRateTable == null && org != null) {
            exRateTable = CurrencyHelper.getExRateTable((Long)org.getPkValue());
            bill.set("exratetable", exRateTable);
        }
        
        if (exRateTime == null) {
            exRateTime = bill.getDate("bizdate");
            bill.set("exratedate", exRateTime);
        }
        
        // With no exchange type the combined lookup returns both a rate and a type, and the type
        // is stored; with a type already set, exRate stays null and the rate is fetched using that
        // type.
        if (currency != null && exRateTable != null) {
            BigDecimal exRate = null;
            if (StringUtils.isEmpty(exchangeType)) {
                Map<String, Object> exRateMap = kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRateMap((Long)settleCurrency.getPkValue(), 
                        (Long)currency.getPkValue(), (Long)exRateTable.getPkValue(), exRateTime);
                exRate = (BigDecimal)exRateMap.get("exchangerate");
                exchangeType = (String)exRateMap.get("exchangetype");
                bill.set("exchangetype", exchangeType);
            }
    
            // An exchange rate already on the bill is never replaced; the looked-up rate is
            // written only when the bill's rate is blank.
            if (BigDecimalUtil.isBlank(exchangeRate)) {
                if (exRate != null) {
                    exchangeRate = exRate;
                } else {
                    exchangeRate = kd.mpscmm.msbd.business.helper.CurrencyHelper.getExChangeRate((Long)settleCurrency.getPkValue(),
                            (Long)currency.getPkValue(), (Long)exRateTable.getPkValue(), exRateTime, exchangeType);
                }
                bill.set("exchangerate", exchangeRate);
            }
        }
        
        // A null payment mode defaults to credit.
        if (bill.getString("paymode") == null) {
            bill.set("paymode", PayModeEnum.CREDIT.getValue());
        }
    }

    /**
     * 处理客户相关默认值
     * 
     * @param bill
     */
    protected void setDefaultByCustomer(DynamicObject bill) {
        // Every field below is filled from the customer only when empty, so values given on input
        // are kept.
        DynamicObject customer = bill.getDynamicObject("customer");
        if (customer == null) {
            return;
        }
        
        if (StringUtils.isEmpty(bill.getString("address"))) {
            bill.set("address", CustomerHelper.getAddress(customer));
        }
        
        if (bill.getDynamicObject("linkman") == null) {
            bill.set("linkman", CustomerHelper.getLinkmanObject(customer));
        }
        
        if (bill.getDynamicObject("settletype") == null) {
            bill.set("settletype", CustomerHelper.getDefaultSettleTypeObj(customer));
        }
        
        // The receiving, paying and settling customers are read from the customer's deliver,
        // payment and invoice customer references with the matching customer function.
        if (bill.get("reccustomer") == null) {
            bill.set("reccustomer", CustomerHelper.getOtherCustomer(customer, "delivercustomerid", CustomerFunction.RECEIVE));
        }
        
        if (bill.get("payingcustomer") == null) {
            bill.set("payingcustomer", CustomerHelper.getOtherCustomer(customer, "paymentcustomerid", CustomerFunction.PAY));
        }
        
        if (bill.get("settlecustomer") == null) {
            bill.set("settlecustomer", CustomerHelper.getOtherCustomer(customer, "invoicecustomerid", CustomerFunction.SETTLE));
		}
	}

    /**
     * 获取默认部门，默认根据人员取
     * 
     * @param bill
     */
    protected void setDefaultDept(DynamicObject bill) {
        // A department is derived only when none is set, from the user linked to the bill's
        // operator, which setDefaultOperatorGroup may have just filled.
        DynamicObject dept = bill.getDynamicObject("dept");
        if (dept == null) {
            DynamicObject operator = bill.getDynamicObject("operator");
            if (operator != null) {
                DynamicObject user = operator.getDynamicObject("operatorid");
                if (user != null) {
                    bill.set("dept", OrgHelper.getDefaultDepartmentObject((Long)user.getPkValue()));
                }
            }
        }
    }

    /**
     * 获取默认人员及人员组
     * 
     * @param bill
     */
    protected void setDefaultOperatorGroup(DynamicObject bill) {
        // Without a current user or a bill org no default operator can be found, so the bill is
        // left as is.
        if (this.userId == 0L) {
            return;
        }
        
        DynamicObject org =  bill.getDynamicObject("org");
        if (org == null) {
            return;
        }
        
        DynamicObject operator = bill.getDynamicObject("operator");
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
        
        // With no operator, the org's default operator and group for the current user and the
        // sales group type are used; an empty map from the lookup leaves both fields unchanged.
        if (operator == null) {
            Map<String, DynamicObject> defaultOperatorAndGroup = this.getOperatorGroupMapFromCache(org);
            if (!defaultOperatorAndGroup.isEmpty()) {
                bill.set("operator", defaultOperatorAndGroup.get("operator"));
                if(operatorGroup == null) {
                    bill.set("operatorgroup", defaultOperatorAndGroup.get("operatorgroup"));
                }
            }
        } else if (operatorGroup == null){
            operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operator.get("operatorgrpid"), "bd_operatorgroup");
            bill.set("operatorgroup", operatorGroup);
        }
    }

    /**
     * 获取默认业务类型
     * 
     * @param bill
     */
    protected void setDefaultBizType(DynamicObject bill) {
        // A business type is derived only from a present bill type and is written only when a
        // default exists.
        if (bill.getDynamicObject("biztype") == null) {
            DynamicObject billType = bill.getDynamicObject("billtype");
            if (billType != null) {
                DynamicObject bizType = this.getBizTypeFromCache(billType);
                if (bizType != null) {
                    bill.set("biztype", bizType);
                }
            }
        }
    }

    /**
     * 保存状态的单据的一些日期字段、单据状态等默认设置
     * 
     * @param bill
     */
    protected void setDefaultHeadStatus(DynamicObject bill) {
        // A missing status becomes saved, and missing business time and date take the current
        // time.
        String billStatus = bill.getString("billstatus");
        if (CommonUtils.isNull(billStatus)) {
            billStatus = StatusEnum.SAVE.getValue();
            bill.set("billstatus", billStatus);
        }
        
        // 设置业务时间、业务日期-当前时间
        Date now = new Date();
        if (CommonUtils.isNull(bill.getDate("biztime"))) {
            bill.set("biztime", now);
        }
        if (CommonUtils.isNull(bill.getDate("bizdate"))) {
            bill.set("bizdate", now);
        }
        
        // Saved and submitted bills lose auditor, audit date, closer and close date and are marked
        // not closed; for other statuses these are kept unless the close status is empty.
        if (billStatus.equals(StatusEnum.SAVE.getValue()) || billStatus.equals(StatusEnum.SUBMIT.getValue())) {
            // 对于未审核单据，这部分信息清空
            bill.set("auditor", null);
            bill.set("auditdate", null);
            bill.set("closer", null);
            bill.set("closedate", null);
            // 对于未审核单据，关闭状态为未关闭
            bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
        } else {
            if (CommonUtils.isNull(bill.getString("closestatus"))) {
                // 对于已审核单据，关闭状态为未关闭
                bill.set("closestatus", BizCloseStatusEnum.UNCLOSE.getValue());
                bill.set("closer", null);
                bill.set("closedate", null);
            }
        }
    }

    /** 处理默认单据类型，从缓存获取 */
    protected void setDefaultBillType(DynamicObject bill) {
        // The default bill type depends only on the entity name, so one object is shared by every
        // bill in the batch.
        if (bill.getDynamicObject("billtype") == null) {
            DynamicObject billType = this.getBillTypeFromCache();
            if (billType != null) {
                bill.set("billtype", billType);
            }
        }
    }

    // 本次处理批量保存，每次默认值设置可能重复执行，因此使用缓存优化效率
    /** 处理默认单据类型，从缓存获取 */
    private DynamicObject getBillTypeFromCache() {
        if (this.defaultBillType == null) {
            this.defaultBillType = BillTypeHelper.getDefaultBillTypeObject(this.entityName);
        }
        return defaultBillType;
    }
    
    /** 处理默认批号，从缓存获取 */
    private DynamicObject getLotFromCache(Long materialMasterId, String lotNumber) {
        // A key such as "1001-L01" stores the lot found for that material and number, or 0L when
        // the query matched nothing.
        String lotCacheKey = materialMasterId + SPLIT + lotNumber;
        Object lot = this.lotCache.get(lotCacheKey);
        if (lot == null) {
            QFilter qFilter = new QFilter("number", "=", lotNumber).and(new QFilter("material", "=", materialMasterId));
            lot = BusinessDataServiceHelper.loadSingleFromCache("bd_lot", qFilter.toArray());
            // Storing 0L instead of null records a lookup that found nothing, so it is not queried
            // again.
            if (lot == null) {
                this.lotCache.put(lotCacheKey, 0L);
            } else {
                this.lotCache.put(lotCacheKey, lot);
            }
            return (DynamicObject)lot;
        } else {
            // A cached 0L marker is turned back into null for the caller.
            return lot instanceof DynamicObject ? (DynamicObject)lot : null;
        }
    }
    
    /** 判断是否启用批号主档管理批号 */
    private boolean isUseLot() {
        // Loaded on first use and reused for every later row of every bill.
        if (this.isUseLot == null) {
            this.isUseLot = LotHelper.isUseLotMainFile();
        }
        return isUseLot;
    }
    
    /** 从缓存获取默认行类型 */
    private DynamicObject getLineTypeFromCache(Long bizTypeId) {
        // Same pattern as the lot cache: 0L marks a business type with no default line type, and
        // it is returned as null.
        Object defaultLineType = defaultLineTypeCache.get(bizTypeId);
        if (defaultLineType == null) {
            defaultLineType = BizTypeHelper.getDefaultLineTypeObject(bizTypeId);
            if (defaultLineType == null) {
                defaultLineTypeCache.put(bizTypeId, 0L);
            } else {
                defaultLineTypeCache.put(bizTypeId, defaultLineType);
            }
            return (DynamicObject)defaultLineType;
        } else {
            return defaultLineType instanceof DynamicObject ? (DynamicObject)defaultLineType : null;
        }
    }
    
    /** 从缓存获取默认人员、人员组 */
    private Map<String, DynamicObject> getOperatorGroupMapFromCache(DynamicObject org) {
        Long orgId = (Long)org.getPkValue();
        Map<String, DynamicObject> defaultMap = this.defaultOperatorGroupMapCache.get(orgId);
        // The map is cached per org as returned, including an empty one, so each org is looked up
        // once with the current user.
        if (defaultMap == null) {
            defaultMap = OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(orgId, this.userId, OperatorGrpTypeEnum.SALEGRP.getValue());
            this.defaultOperatorGroupMapCache.put(orgId, defaultMap);
        }
        return defaultMap;
    }

    /** 从缓存获取默认业务类型 */
    private DynamicObject getBizTypeFromCache(DynamicObject billType) {
        Long billTypeId = (Long)billType.getPkValue();
        Object defaultBizType = this.defaultBizTypeCache.get(billTypeId);
        // The default business type is looked up by entity name, bill type id and the
        // "sm_billtypeparam" parameter, with 0L cached when none exists.
        if (defaultBizType == null) {
            defaultBizType = BizTypeHelper.getDefaultBizTypeObject(this.entityName, billTypeId, "sm_billtypeparam");
            if (defaultBizType == null) {
                this.defaultBizTypeCache.put(billTypeId, 0L);
            } else {
                this.defaultBizTypeCache.put(billTypeId, defaultBizType);
            }
            return (DynamicObject)defaultBizType;
        } else {
            return defaultBizType instanceof DynamicObject ? (DynamicObject)defaultBizType : null;
        }
    }

    /**
     * Rejects zero bills, because the entity name is read from the first one.
     */
    public BillTplDefaultValueHandler(DynamicObject... bill) {
        if(bill.length == 0) {
            throw new IllegalArgumentException("bills can not be empty!");
        }
        // The entity name comes from the first bill only and is used for all bill-type and
        // business-type lookups in the batch.
        this.entityName = bill[0].getDynamicObjectType().getName();
        // The bills are copied into a new list, so later changes to the returned list do not touch
        // the argument array.
        this.bills = new ArrayList<>(bill.length);
        this.bills.addAll(Arrays.asList(bill));
    }
    
    /**
     * Rejects a null or empty list; the list itself is kept, so handleDefaultValues returns the
     * same list object the caller passed.
     */
    public BillTplDefaultValueHandler(List<DynamicObject> bills) {
        if(bills == null || bills.isEmpty()) {
            throw new IllegalArgumentException("bills can not be empty!");
        }
        this.entityName = bills.get(0).getDynamicObjectType().getName();
        this.bills = bills;
    }
}
