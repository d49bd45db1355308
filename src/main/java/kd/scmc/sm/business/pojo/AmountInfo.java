/*
 * Carries one entry row's pricing inputs and calculated amounts through the amount calculation.
 * The constructor fixes the bill entity and the row, and all other values are filled through
 * setters. convertMap then copies the values into a map keyed by the entry's field names for the
 * amount plugins. Settlement-currency values start as null, while local-currency amounts start at
 * zero. The three precision fields are not in the map and reach callers only through their
 * getters.
 */
package kd.scmc.sm.business.pojo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Input and result of the amount calculation of one entry row (BillTplHelper.getAmount).
 */
public class AmountInfo {

    /**
     * Set only by the constructor and has no setter, so one instance belongs to one row of one
     * bill entity.
     */
    private final String entityName;
    private final DynamicObject entryInfo;

    /**
     * False until set; convertMap passes it under the key "istax" as a boxed Boolean.
     */
    private boolean tax;
    private BigDecimal qty;
    private BigDecimal price;
    private BigDecimal priceAndTax;
    /** Tax rate in percent, 13 for 13%. */
    private BigDecimal taxRate;
    private String discountType;
    private BigDecimal discountRate;
    private BigDecimal discountAmount;

    /**
     * These result fields stay null until a calculation or a caller sets them, and convertMap
     * passes them even when they are null.
     */
    private BigDecimal amount;
    private BigDecimal taxAmount;
    private BigDecimal amountAndTax;
    /** Local-currency amounts stay zero unless an exchange rate converts them. */
    private BigDecimal curAmount = BigDecimal.ZERO;
    private BigDecimal curTaxAmount = BigDecimal.ZERO;
    private BigDecimal curAmountAndTax = BigDecimal.ZERO;

    /**
     * Both the rate and the quote type stay null until set, and both are passed to the plugins
     * unchanged.
     */
    private BigDecimal exChangeRate;
    private String exchangeType;
    /**
     * This int and currencyAmtPrecision default to 0 until set, unlike settlePricePrecision.
     */
    private int settleAmtPrecision;
    /** The no-currency default of 10 decimals until set. */
    private int settlePricePrecision = 10;
    private int currencyAmtPrecision;

    /**
     * @param entityName entity of the bill the row belongs to
     * @param entryRow   the billentry row
     */
    public AmountInfo(String entityName, DynamicObject entryRow) {
        // The row is kept by reference, so getEntryInfo returns the same billentry object the
        // caller passed in.
        this.entityName = entityName;
        this.entryInfo = entryRow;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject getEntryInfo() {
        return entryInfo;
    }

    /**
     * The values keyed by the entry's field names, handed to the amount plugins.
     */
    public Map<String, Object> convertMap() {
        // The map holds 16 entries, and a capacity of 32 with the default load factor of 0.75
        // allows 24 before a resize, so it never grows.
        Map<String, Object> map = new HashMap<>(32);
        // A new map is built on every call, so putting values into it does not change this object;
        // results have to come back through the setters.
        map.put("istax", tax);
        map.put("qty", qty);
        map.put("price", price);
        map.put("priceandtax", priceAndTax);
        map.put("taxrate", taxRate);
        map.put("discounttype", discountType);
        map.put("discountrate", discountRate);
        map.put("discountamount", discountAmount);
        map.put("amount", amount);
        map.put("taxamount", taxAmount);
        map.put("amountandtax", amountAndTax);
        map.put("curamount", curAmount);
        map.put("curtaxamount", curTaxAmount);
        map.put("curamountandtax", curAmountAndTax);
        // Keys follow the entry's field names in lower case, so exChangeRate goes in as
        // "exchangerate". The entity, the row and the precisions are left out.
        map.put("exchangerate", exChangeRate);
        map.put("exchangetype", exchangeType);
        return map;
    }

    public boolean isTax() {
        return tax;
    }

    public void setTax(boolean tax) {
        this.tax = tax;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getPriceAndTax() {
        return priceAndTax;
    }

    public void setPriceAndTax(BigDecimal priceAndTax) {
        this.priceAndTax = priceAndTax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public String getDiscountType() {
        return discountType;
    }

    public void setDiscountType(String discountType) {
        this.discountType = discountType;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(BigDecimal discountAmount) {
        this.discountAmount = discountAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getAmountAndTax() {
        return amountAndTax;
    }

    public void setAmountAndTax(BigDecimal amountAndTax) {
        this.amountAndTax = amountAndTax;
    }

    public BigDecimal getCurAmount() {
        return curAmount;
    }

    public void setCurAmount(BigDecimal curAmount) {
        this.curAmount = curAmount;
    }

    public BigDecimal getCurTaxAmount() {
        return curTaxAmount;
    }

    public void setCurTaxAmount(BigDecimal curTaxAmount) {
        this.curTaxAmount = curTaxAmount;
    }

    public BigDecimal getCurAmountAndTax() {
        return curAmountAndTax;
    }

    public void setCurAmountAndTax(BigDecimal curAmountAndTax) {
        this.curAmountAndTax = curAmountAndTax;
    }

    public BigDecimal getExChangeRate() {
        return exChangeRate;
    }

    public void setExChangeRate(BigDecimal exChangeRate) {
        this.exChangeRate = exChangeRate;
    }

    public String getExchangeType() {
        return exchangeType;
    }

    public void setExchangeType(String exchangeType) {
        this.exchangeType = exchangeType;
    }

    public int getSettleAmtPrecision() {
        return settleAmtPrecision;
    }

    public void setSettleAmtPrecision(int settleAmtPrecision) {
        this.settleAmtPrecision = settleAmtPrecision;
    }

    public int getSettlePricePrecision() {
        return settlePricePrecision;
    }

    public void setSettlePricePrecision(int settlePricePrecision) {
        this.settlePricePrecision = settlePricePrecision;
    }

    public int getCurrencyAmtPrecision() {
        return currencyAmtPrecision;
    }

    /**
     * Left at 0 if never called, which differs from the 10-decimal default of the settlement price
     * precision.
     */
    public void setCurrencyAmtPrecision(int currencyAmtPrecision) {
        this.currencyAmtPrecision = currencyAmtPrecision;
    }
}
