package kd.scmc.sm.business.pojo;

import java.math.BigDecimal;

/**
 * One row of an expanded kit: its ids, whether its line type takes goods out of stock, and its
 * quantities.
 */
public class KitStructureMaterialInfo {

    private final Long entryId;
    private final String productType;
    private final Long materialId;
    private final Long kitPid;

    private Boolean storageOut;
    /** Usage of this child per parentQty units of the parent. */
    private BigDecimal kitQty;
    private BigDecimal parentQty;
    private BigDecimal baseQty;

    /**
     * @param entryId     id of the bill row
     * @param productType ProductTypeEnum value of the row
     * @param materialId  id of the material master
     * @param kitPid      kitpid shared by the rows of one kit
     */
    public KitStructureMaterialInfo(Long entryId, String productType, Long materialId, Long kitPid) {
        this.entryId = entryId;
        this.productType = productType;
        this.materialId = materialId;
        this.kitPid = kitPid;
    }

    public Long getEntryId() {
        return entryId;
    }

    public String getProductType() {
        return productType;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public Long getKitPid() {
        return kitPid;
    }

    public Boolean getStorageOut() {
        return storageOut;
    }

    public void setStorageOut(Boolean storageOut) {
        this.storageOut = storageOut;
    }

    public BigDecimal getKitQty() {
        return kitQty;
    }

    public void setKitQty(BigDecimal kitQty) {
        this.kitQty = kitQty;
    }

    public BigDecimal getParentQty() {
        return parentQty;
    }

    public void setParentQty(BigDecimal parentQty) {
        this.parentQty = parentQty;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }
}
