/*
 * Adds the kit parent row's prices and amounts to the inherited row data, and each one stays null
 * until its setter is called. The ids and the product type go unchanged to the superclass
 * constructor, so they are fixed for the object's lifetime.
 */
package kd.scmc.sm.business.pojo;

import java.math.BigDecimal;

/**
 * The parent row of an expanded kit, with the prices and amounts of the kit.
 */
public class KitStructureParentInfo extends KitStructureMaterialInfo {

    private BigDecimal price;
    private BigDecimal priceAndTax;
    private BigDecimal amount;
    private BigDecimal amountAndTax;
    /**
     * Only the tax-exclusive local amount is kept here; there is no local tax amount or local
     * tax-inclusive amount.
     */
    private BigDecimal curAmount;
    private BigDecimal discountRate;
    private BigDecimal discountAmount;
    private BigDecimal taxAmount;

    /**
     * The quantities and the stock-out flag are inherited and are set through the superclass
     * setters, not through this constructor.
     */
    public KitStructureParentInfo(Long entryId, String productType, Long materialId, Long kitPid) {
        super(entryId, productType, materialId, kitPid);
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

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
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

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }
}
