/*
 * Fills blank fields of a sale price list bill with defaults and derives the values that depend on
 * them. completeBillInfo sets header status, enable flag, apply-to codes, effective and expiry
 * dates and the org's base currency, then calls completePriceBillInfo for the detail rows. That
 * method walks each price entry and resolves its tax rate through setTaxRateId. It then derives
 * the missing side of price or price-with-tax, defaults dates, base unit and unit, and sorts and
 * renumbers the stair-price sub-rows. A map created once per bill is passed to setTaxRateId for
 * every entry, so a tax-rate object loaded for one row can be reused by later rows.
 */
package kd.scmc.pms.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.scmc.sm.business.helper.CurrencyHelper;

/**
 * <h1> 销售价目表相关业务抽离</h1>
 * <p>
 */
public class SalePriceListHelper {

    /**
     * Used only by convertStrToDate to record a parse failure.
     */
    private static final Log log = LogFactory.getLog(SalePriceListHelper.class);
    /**默认的未来失效日期*/
    private static final String DEFAULT_EXPIRE_DATE = "2099-12-31";
    private static final String CUSTOMER_TAX_RATE_ID = "taxrate.id";
    private static final String TAX_RATE_ID_FLAG = "taxRateId-";
    private static final String ZERO = "0";
    /**
     * Written as the upper quantity of the last stair row once a multi-row stair list has been
     * sorted, leaving that band open-ended.
     */
    private static final Long MAX_STAIR_QTY = 9999999999999L;

    private static final String BD_CURRENCY = "bd_currency";
    /**
     * Default code written to applymaterial when it is blank.
     */
    private static final String APPLY_MATERIAL = "A";
    /**
     * Default code for applycustomer, and also the value that enables the customer-based tax rate
     * fallback in setTaxRateId.
     */
    private static final String APPLY_CUSTOMER = "B";
    private static final String BASE_CURRENCY_ID = "baseCurrencyID";
    private static final String MASTERID = "masterid";
    private static final String SALESUNIT = "salesunit";
    private static final String ISUSEAUXPTY = "isuseauxpty";
    public static final String ID = "id";


    /**
     * completeBillInfo:补全单据相关信息.<br>
     *
     * @param bill 单据
     */
    public static void completeBillInfo(final DynamicObject bill) {
        // A null bill or a bill without org is left untouched, including its price entries,
        // because the currency default needs the org id.
        if (bill == null) {
            return;
        }
        DynamicObject org = (DynamicObject) bill.get("org");
        if (org == null) {
            return;
        }
        //状态
        String dataStatus = (String) bill.get("status");
        // Each default below only fills a null or empty field and keeps any value already entered.
        if (dataStatus == null || dataStatus.isEmpty()) {
            bill.set("status", StatusEnum.SAVE.getValue());
        }
        String status = (String) bill.get("enable");
        if (status == null || status.isEmpty()) {
            bill.set("enable", EnableStatusEnum.ENABLE.getValue());
        }
        //默认值
        Date today = TimeServiceHelper.today();
        //应用于物料
        String applyMaterial = (String) bill.get("applymaterial");
        if (applyMaterial == null || applyMaterial.isEmpty()) {
            bill.set("applymaterial", APPLY_MATERIAL);
        }
        //生失效日期
        Date effectDate = (Date) bill.get("effectdate");
        if (effectDate == null) {
            bill.set("effectdate", today);
        }
        Date expiryDate = (Date) bill.get("expirydate");
        if (expiryDate == null) {
            // The far-future expiry string is parsed on each call; a parse failure would store
            // null here.
            Date defaultExpiryDate = convertStrToDate(DEFAULT_EXPIRE_DATE);
            bill.set("expirydate", defaultExpiryDate);
        }
        //币别
        DynamicObject currency = (DynamicObject) bill.get("currency");
        if (currency == null) {
            Long orgId = (Long) org.getPkValue();
            // The currency is looked up under BASE_CURRENCY_ID; an empty map leaves the bill
            // without currency.
            Map<String, Long> currencyAndExRateMap = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            if (!currencyAndExRateMap.isEmpty()) {
                Long currencyId = currencyAndExRateMap.get(BASE_CURRENCY_ID);
                currency = BusinessDataServiceHelper.loadSingleFromCache(currencyId, BD_CURRENCY);
                bill.set("currency", currency);
            }
        }
        //价目明细相关信息
        completePriceBillInfo(bill, today);
    }

    /**
     * completePriceBillInfo:补全价目相关信息 .<br>
     *
     * @param bill  单据
     * @param today 当前时间
     */
    private static void completePriceBillInfo(final DynamicObject bill, Date today) {
        // The local variable is updated with the default too, so setTaxRateId sees the defaulted
        // code and can use the customer fallback.
        String applyCustomer = (String) bill.get("applycustomer");
        if (applyCustomer == null || applyCustomer.isEmpty()) {
            bill.set("applycustomer", APPLY_CUSTOMER);
            applyCustomer = APPLY_CUSTOMER;
        }
        //含税
        boolean isTax = bill.getBoolean("istax");
        //阶梯价格
        boolean isStair = bill.getBoolean("isstair");

        /* 减少基础资料加载，加载一次后存入缓存 */
        Map<String,Object> tempCache = new HashMap<>(8);
        //价目表明细
        DynamicObjectCollection priceEntryEntity = bill.getDynamicObjectCollection("priceentryentity");
        // Each entry is handled independently except for the shared tax-rate map.
        if (priceEntryEntity.size() > 0) {
            for (int row = 0; row < priceEntryEntity.size(); row++) {
                DynamicObject entry = priceEntryEntity.get(row);
                // The material field holds a sales-info object; the master material and its sales
                // unit are read from it, and both stay null when it is empty.
                DynamicObject materialSalInfo = entry.getDynamicObject("material");

                DynamicObject material = null;
                DynamicObject salesUnit = null;
                if (materialSalInfo != null) {
                    material = materialSalInfo.getDynamicObject(MASTERID);
                    salesUnit = materialSalInfo.getDynamicObject(SALESUNIT);
                }

                // A null result means neither the entry nor any fallback gave a rate, so no price
                // derivation is attempted.
                BigDecimal taxRate = setTaxRateId(bill, entry, material, applyCustomer, tempCache);
                if (taxRate != null) {
                    //价税合计
                    BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
                    //无税单价
                    BigDecimal price = entry.getBigDecimal("price");

                    // With tax-inclusive pricing the price-with-tax is the input, otherwise the
                    // net price is; e.g. priceandtax 113 and rate 13 give price 113 / 1.13 =
                    // 100.0000000000, while price 100 and rate 13 give priceandtax 113.0000000000,
                    // both kept at 10 decimals.
                    if (isTax) {
                        //价税合计 除以 1+税率
                        if (BigDecimalUtil.isNotBlank(priceAndTax)) {
                            price = priceAndTax.divide(BigDecimalUtil.ONE.add(BigDecimalUtil.div100(taxRate)), 10,
                                    RoundingMode.HALF_UP);
                            entry.set("price", price);
                        }
                    } else {
                        //无税单价 乘以 1+税率
                        if (BigDecimalUtil.isNotBlank(price)) {
                            priceAndTax = price.multiply(BigDecimalUtil.ONE.add(BigDecimalUtil.div100(taxRate)))
                                    .setScale(10, RoundingMode.HALF_UP);
                            entry.set("priceandtax", priceAndTax);
                        }
                    }
                }
                Date priceEffectDate = entry.getDate("priceeffectdate");
                if (priceEffectDate == null) {
                    entry.set("priceeffectdate", today);
                }
                Date priceExpiryDate = entry.getDate("priceexpirydate");
                if (priceExpiryDate == null) {

                    Date defaultExpiryDate = convertStrToDate(DEFAULT_EXPIRE_DATE);
                    entry.set("priceexpirydate", defaultExpiryDate);
                }
                //物料不为空时按物料维护辅助属性与基础单位
                if (material != null) {
                    // When the material does not use auxiliary properties, any auxpty entered on
                    // the row is cleared.
                    Boolean isuseauxpty = material.getBoolean(ISUSEAUXPTY);
                    if (!isuseauxpty) {
                        entry.set("auxpty", null);
                    }
                    //基础单位
                    DynamicObject baseUnit = material.getDynamicObject("baseunit");
                    // The base unit is always overwritten from the material, not only when blank.
                    entry.set("baseunit", baseUnit);
                }
                //单位
                DynamicObject unit = entry.getDynamicObject("unit");
                // The sales unit only fills an empty unit; a unit already on the entry is kept.
                if (unit == null && salesUnit != null) {
                    unit = salesUnit;
                }
                entry.set("unit", unit);

                //阶梯价分录
                DynamicObjectCollection salStairPriceEntity = entry.getDynamicObjectCollection("salstairprice");
                // Stair rows are only normalised for stair-priced bills that have at least one
                // stair row on this entry.
                if (!isStair || salStairPriceEntity.size() <= 0) {
                    continue;
                }
                for (int childRow = 0; childRow < salStairPriceEntity.size(); childRow++) {
                    DynamicObject childEntry = salStairPriceEntity.get(childRow);
                    // Every stair row is forced to the entry's unit.
                    childEntry.set("unitid", unit);
                    //阶梯数量 起始值为空设置为0
                    BigDecimal stairQtyStart = (BigDecimal) childEntry.get("stairqtystart");
                    // A blank start becomes zero before sorting, so the comparator never meets a
                    // null start.
                    if (stairQtyStart == null) {
                        childEntry.set("stairqtystart", BigDecimal.ZERO);
                    }
                }
                //若阶梯价格分录行数超过1行，需要将各行按阶梯数量(自)从小到大排序
                if (salStairPriceEntity.size() > 1) {
                    // Sorts ascending by start quantity, e.g. starts 10, 0, 50 become 0, 10, 50,
                    // and then the row starting at 50 gets the maximum end; a single row keeps its
                    // own end.
                    Collections.sort(salStairPriceEntity, (first, second) -> {
                        BigDecimal firstStart = first.getBigDecimal("stairqtystart");
                        BigDecimal secondStart = second.getBigDecimal("stairqtystart");
                        return firstStart.compareTo(secondStart);
                    });
                    int size = salStairPriceEntity.size();
                    DynamicObject lastSalStairPrice = salStairPriceEntity.get(size - 1);
                    lastSalStairPrice.set("stairqtyend", new BigDecimal(MAX_STAIR_QTY.longValue()));
                }
                //重新设置阶梯分录的序号值
                for (int childRow = 0; childRow < salStairPriceEntity.size(); childRow++) {
                    DynamicObject childEntry = salStairPriceEntity.get(childRow);
                    childEntry.set("seq", childRow + 1);
                }

                entry.set("salstairprice", salStairPriceEntity);
            }
        }

    }

    /**
     * setTaxRateId:设置录价的税率 如果没有录入，后台遵循“物料主数据—客户主数据”的顺序去获取带入.<br>
     *
     * @param bill          单据
     * @param entry         价目明细
     * @param material      物料
     * @param applyCustomer 应用于客户
     * @param tempCache     加载缓存
     * @return 税率
     */
    private static BigDecimal setTaxRateId(final DynamicObject bill, final DynamicObject entry, final DynamicObject material, final String applyCustomer, final Map<String,Object> tempCache) {
        // Tax rate resolution order: the rate object already on the entry, then the material's
        // rate, then, when applycustomer is the customer code, the single rate shared by the
        // bill's customers.
        DynamicObject taxRateIdObj = entry.getDynamicObject("taxrateid");
        BigDecimal taxRate = entry.getBigDecimal("taxrate");
        // An object already on the entry is cached as it is and not reloaded.
        if (taxRateIdObj != null) {
            Long taxRateId = (Long) taxRateIdObj.getPkValue();
            /* 存入缓存 */
            tempCache.put(TAX_RATE_ID_FLAG+taxRateId,taxRateIdObj);
        } else {
            if (material != null) {
                taxRateIdObj = (DynamicObject) material.get("taxrate");
            }
            if (taxRateIdObj != null) {
                Long taxRateId = (Long) taxRateIdObj.getPkValue();
                // The material's rate is reloaded by id with its rate and activity date fields
                // before being stored on the entry.
                taxRateIdObj = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate",
                        "taxrate, activedate, expdate",
                        new QFilter[]{new QFilter("id", "=", taxRateId)});
                /* 存入缓存 */
                tempCache.put(TAX_RATE_ID_FLAG+taxRateId,taxRateIdObj);
                entry.set("taxrateid", taxRateIdObj);
            } else if (APPLY_CUSTOMER.equals(applyCustomer)) {
                // Distinct non-null, non-zero tax rate ids of all customer rows are collected.
                DynamicObjectCollection customers = bill.getDynamicObjectCollection("customerentryentity");
                Set<Long> taxRateIdSet = new HashSet<>();
                for (DynamicObject customerRow : customers) {
                    DynamicObject customer = (DynamicObject) customerRow.get("customer");
                    if (customer != null) {
                        Long id = (Long) customer.get(CUSTOMER_TAX_RATE_ID);
                        if (id != null && !Long.valueOf(ZERO).equals(id)) {
                            taxRateIdSet.add(id);
                        }
                    }
                }
                // A rate is taken only when exactly one distinct id is found; with none or
                // several, the entry keeps its existing taxrate value.
                if (taxRateIdSet.size() == 1) {
                    Long taxRateId = taxRateIdSet.iterator().next();

                    taxRateIdObj = (DynamicObject) tempCache.get(TAX_RATE_ID_FLAG + taxRateId);
                    if(taxRateIdObj == null) {
                        taxRateIdObj = BusinessDataServiceHelper.loadSingleFromCache("bd_taxrate",
                                "taxrate, activedate, expdate",
                                new QFilter[]{new QFilter("id", "=", taxRateId)});
                        tempCache.put(TAX_RATE_ID_FLAG + taxRateId,taxRateIdObj);
                    }
                    entry.set("taxrateid", taxRateIdObj);
                }
            }
        }
        // Whenever a rate object is found, its rate value replaces whatever taxrate the entry
        // held.
        if (taxRateIdObj != null) {
            taxRate = taxRateIdObj.getBigDecimal("taxrate");
            entry.set("taxrate", taxRate);
        }
        return taxRate;
    }

    /**
     * datecode为String 转换成date类型
     *
     * @param bizDate 业务日期
     * @return date
     */
    public static Date convertStrToDate(final String bizDate) {
        //定义日期转化格式
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // A string that does not match yyyy-MM-dd is logged and null is returned instead of
        // throwing.
        Date bizTime = null;
        try {
            bizTime = simpleDateFormat.parse(bizDate);
        } catch (ParseException e) {
            log.error("日期格式化异常！！！" + e.getMessage());
        }
        return bizTime;
    }


}
