package kd.scmc.sm.business.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Result of the row close / row unclose check: the rejected bills with their reason, the bills
 * and rows that passed, and the sales orders whose quantities are to be written back.
 */
public class RowCloseActionResult {

    /** Reason of each rejected bill, keyed by bill number, in the order the bills were checked. */
    private final Map<String, String> errorMsgs = new LinkedHashMap<>();
    private final List<Long> successBillID = new ArrayList<>();
    private final List<Long> successEntryID = new ArrayList<>();
    private List<DynamicObject> salOrders = new ArrayList<>();

    public void putErrorMsg(String billNo, String msg) {
        errorMsgs.put(billNo, msg);
    }

    public Map<String, String> getErrorMsgs() {
        return errorMsgs;
    }

    public void addSuccessBillID(Long billId) {
        successBillID.add(billId);
    }

    public List<Long> getSuccessBillID() {
        return successBillID;
    }

    public void addSuccessEntryID(Long entryId) {
        successEntryID.add(entryId);
    }

    public List<Long> getSuccessEntryID() {
        return successEntryID;
    }

    /** Never null: empty until the check has orders to write back. */
    public List<DynamicObject> getSalOrders() {
        return salOrders;
    }

    public void setSalOrders(List<DynamicObject> salOrders) {
        this.salOrders = salOrders == null ? new ArrayList<>() : salOrders;
    }
}
