package kd.scmc.sm.business.pojo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Result of expanding the kit a bill row belongs to: the parent row and the child rows keyed by
 * entry id, or a failure with its message.
 */
public class KitStructureResultInfo {

    private final String entity;
    private final Long billId;
    private final Long entryId;
    private final BigDecimal parentBaseQty;

    private boolean success = true;
    private String message;
    private KitStructureParentInfo parent;
    private Map<Long, KitStructureMaterialInfo> child = new HashMap<>();

    /**
     * @param entity        bill entity
     * @param billId        bill id
     * @param entryId       id of the requested row (parent or child of the kit)
     * @param parentBaseQty requested base quantity of the parent, null or zero for the row's own
     */
    public KitStructureResultInfo(String entity, Long billId, Long entryId, BigDecimal parentBaseQty) {
        this.entity = entity;
        this.billId = billId;
        this.entryId = entryId;
        this.parentBaseQty = parentBaseQty;
    }

    public String getEntity() {
        return entity;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public BigDecimal getParentBaseQty() {
        return parentBaseQty;
    }

    /** Marks the expansion as failed; the reason goes to setMessage. */
    public void setStatusFail() {
        this.success = false;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public KitStructureParentInfo getParent() {
        return parent;
    }

    public void setParent(KitStructureParentInfo parent) {
        this.parent = parent;
    }

    public Map<Long, KitStructureMaterialInfo> getChild() {
        return child;
    }

    public void setChild(Map<Long, KitStructureMaterialInfo> child) {
        this.child = child;
    }
}
