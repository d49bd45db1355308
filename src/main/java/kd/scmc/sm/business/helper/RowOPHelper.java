/*
 * Validates and applies row close and row unclose on delivery notices (sm_delivernotice), and
 * keeps the source sales orders' associated and delivered quantities in step. checkRowClose and
 * checkRowUnClose come first. They fill a RowCloseActionResult with error messages keyed by bill
 * number, the bill and entry IDs that passed, and, when the per-org closetoupdate parameter is on,
 * sales orders already adjusted by buildSalorders. doRowClose and doRowUnClose then take that same
 * result and, in one transaction, save the notices, release or restore reservations and update the
 * sales orders. The remaining static helpers load notices, build field lists and write one
 * operation log entry.
 */
package kd.scmc.sm.business.helper;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.sm.business.pojo.RowCloseActionResult;
import kd.scmc.sm.enums.CloseStatusEnum;
import kd.scmc.sm.enums.RowCloseStatusEnum;
import kd.scmc.sm.enums.RowTerminateStatusEnum;
import kd.scmc.sm.enums.StatusEnum;
import kd.scmc.sm.util.QFBuilder;

/**
 * Stateless holder of static methods; the only shared members are the logger and the closer
 * constant, so the check and do methods pass their state through RowCloseActionResult.
 */
public class RowOPHelper {
    private static Log log = LogFactory.getLog(RowOPHelper.class);
    /**
     * Written into the notice's closer field by doRowClose whenever every row of the bill ends up
     * closed, in place of the current user.
     */
    private static final Long ADMINISTRATORID = 1L;

    /**
     * 行关闭时，进行数据校验，如果失败则将原因存在结果中
     * 校验项：
     * 1. 关闭状态是否已关闭
     * 2. 单据状态是否是已审核
     * 3. 是否存在保存或提交状态的下游单据
     * 4. 此次操作关闭的分录行 是否已关闭/作废/终止
     *
     * @param billColl    包含行关闭信息的单据
     * @param selEntryIDs 选中的分录行ID
     * @return 结果
     */
    public static RowCloseActionResult checkRowClose(DynamicObject[] billColl, List<Long> selEntryIDs) {
        // Per-call caches keyed by org ID, so the closetoupdate parameter and the permission check
        // are each looked up at most once per org, however many bills share that org.
        Map<Long, Boolean> paramCache = new HashMap<>();
        Map<Long, Boolean> permissionCache = new HashMap<>();

        RowCloseActionResult rowCloseActionResult = new RowCloseActionResult();

        // Collects the sales order IDs whose entries receive returned quantity; buildSalorders
        // runs only if this set is not empty.
        Set<Long> beUpdateBillIDs = new HashSet<>();
        // Both maps are keyed by sales order entry ID and sum, over every closed notice row
        // sourced from that entry, the quantity not yet associated downstream (base unit and
        // business unit).
        Map<Long, BigDecimal> returnBackBaseQtyCache = new HashMap<>();
        Map<Long, BigDecimal> returnBackQtyCache = new HashMap<>();
        log.info("checkRowClose, returnBackQtyCache: " + returnBackQtyCache + "returnBackBaseQtyCache:" + returnBackBaseQtyCache);
        QFBuilder qfBuilder = new QFBuilder();

        for (DynamicObject bill : billColl) {
            String billNo = bill.getString("billno");
            String closeStatus = bill.getString("closestatus");
            String billStatus = bill.getString("billstatus");
            DynamicObject org = bill.getDynamicObject("org");
            // 检查是否有行关闭权限
            permissionCache.computeIfAbsent((Long) org.getPkValue(),
                    k -> BillTplHelper.checkPermission("rowclose", org, "sm", "sm_delivernotice"));
            // Checks run in a fixed order and stop at the first failure, so each rejected bill
            // gets exactly one error message: permission, whole-bill closed, not audited, then
            // unsaved downstream outbound bills.
            Boolean permissionFlag = permissionCache.get(org.getPkValue());
            if (!permissionFlag) {
                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u6ca1\u6709\u64cd\u4f5c\u6743\u9650", "RowOPHelper_0",
                        "scmc-sm-business", new Object[0]));
            } else if (CloseStatusEnum.CLOSED.getValue().equals(closeStatus)) {
                // 如果整单关闭状态为已关闭，不可进行行关闭
                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u5173\u95ed\u72b6\u6001\u662f\u201c\u5df2\u5173\u95ed\u201d\u65f6\uff0c\u4e0d\u5141\u8bb8\u884c\u5173\u95ed\u3002",
                        "RowOPHelper_1", "scmc-sm-business", new Object[0]));
            } else if (!StatusEnum.AUDIT.getValue().equals(billStatus)) {
                // 如果单据状态不是已审核，不可进行行关闭
                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u662f\u201c\u5df2\u5ba1\u6838\u201d\u65f6\uff0c\u624d\u5141\u8bb8\u884c\u5173\u95ed\u3002",
                        "RowOPHelper_2", "scmc-sm-business", new Object[0]));
            } else {
                // The builder is reused across bills, so it must be cleared or filters from the
                // previous bill would pile up in the same query.
                qfBuilder.clear();
                qfBuilder.add("billentry.srcbillentity", "=", "sm_delivernotice");
                qfBuilder.add("billentry.srcbillid", "=", bill.getPkValue());
                qfBuilder.add("billstatus", "in", Arrays.asList(
                        StatusEnum.SAVE.getValue(),
                        StatusEnum.SUBMIT.getValue()));
                // Looks for im_saloutbill documents pushed from this notice that are still saved
                // or submitted; if one exists, the whole bill is rejected before any row is looked
                // at.
                if (QueryServiceHelper.exists("im_saloutbill", qfBuilder.toArray())) {
                    // 如果该单据存在保存或提交状态的下游单据，不可进行行关闭
                    rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u5b58\u5728\u4fdd\u5b58\u6216\u63d0\u4ea4\u72b6\u6001\u7684\u4e0b\u6e38\u5355\u636e\u3002", "RowOPHelper_3",
                            "scmc-sm-business", new Object[0]));
                } else {
                    // A missing parameter counts as false, so without configuration no sales order
                    // quantities are written back.
                    paramCache.computeIfAbsent((Long) org.getPkValue(), key -> {
                        Object param = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate");
                        if (param == null) {
                            param = Boolean.FALSE;
                        }
                        return ((Boolean) param).booleanValue();
                    });

                    // Unboxing is safe here, since the computeIfAbsent above always stores a
                    // non-null Boolean for this org.
                    boolean closetoupdate = paramCache.get(org.getPkValue());

                    // 找到选中的未关闭且未终止的分录并保存至结果
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                    boolean entryStatusSuccess = false;
                    for (DynamicObject billEntry : billEntrys) {
                        Long entryID = ((Long) billEntry.getPkValue());
                        // Only entries the user selected are considered; selected IDs that belong
                        // to other bills are ignored here.
                        if (selEntryIDs.contains(entryID)) {
                            String rowCloseStatus = billEntry.getString("rowclosestatus");
                            String rowTerminateStatus = billEntry.getString("rowterminatestatus");
                            // A row qualifies only if it is not terminated (a null terminate
                            // status counts as not terminated) and is still open; rows that fail
                            // are skipped silently, and the bill fails only when none qualify.
                            if (rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) {
                                if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(rowCloseStatus)) {
                                    entryStatusSuccess = true;
                                    rowCloseActionResult.addSuccessEntryID(entryID);

                                    Long srcBillID = billEntry.getLong("srcbillid");
                                    Long srcBillEntryID = billEntry.getLong("srcbillentryid");
                                    String srcBillEntity = billEntry.getString("srcbillentity");
                                    // Write-back applies only when closetoupdate is on and the row
                                    // points to a real sales order entry; rows from other sources
                                    // or with zero source IDs are closed without touching any
                                    // order.
                                    if (closetoupdate && srcBillID != 0 && srcBillEntryID != 0 && "sm_salorder".equals(srcBillEntity)) {
                                        BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
                                        BigDecimal associatedBaseQty = billEntry.getBigDecimal("associatedbaseqty");
                                        BigDecimal qty = billEntry.getBigDecimal("qty");
                                        BigDecimal associatedQty = billEntry.getBigDecimal("associatedqty");

                                        // The amount returned is baseqty minus associatedbaseqty.
                                        // For example, two rows from the same order entry with 50
                                        // of which 20 associated, and 15 of which 5 associated,
                                        // give 30 + 10 = 40 in the cache.
                                        BigDecimal baseQtyCache = returnBackBaseQtyCache.get(srcBillEntryID);
                                        if (baseQtyCache != null) {
                                            returnBackBaseQtyCache.put(srcBillEntryID, baseQtyCache.add(baseQty.subtract(associatedBaseQty)));
                                        } else {
                                            returnBackBaseQtyCache.put(srcBillEntryID, baseQty.subtract(associatedBaseQty));
                                        }
                                        BigDecimal qtyCache = returnBackQtyCache.get(srcBillEntryID);
                                        if (qtyCache != null) {
                                            returnBackQtyCache.put(srcBillEntryID, qtyCache.add(qty.subtract(associatedQty)));
                                        } else {
                                            returnBackQtyCache.put(srcBillEntryID, qty.subtract(associatedQty));
                                        }

                                        // The set holds order IDs while the caches hold entry IDs;
                                        // buildSalorders loads orders by ID and then matches
                                        // entries against the cache keys.
                                        beUpdateBillIDs.add(srcBillID);
                                    }


                                }
                            }
                        }
                    }
                    // A bill is added to the success IDs only when at least one selected row
                    // passed, so a bill whose selected rows are all closed or terminated yields an
                    // error instead.
                    if (!entryStatusSuccess) {
                        // 没有可关闭的分录
                        rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u53ef\u5173\u95ed\u7684\u884c\u3002", "RowOPHelper_4",
                                "scmc-sm-business", new Object[0]));
                    } else {
                        rowCloseActionResult.addSuccessBillID((Long) bill.getPkValue());
                    }
                }
            }
        }
        // With ROWCLOSE the sign in buildSalorders is +1, so the cached amounts are subtracted
        // from the order's associated and delivered quantities.
        if (beUpdateBillIDs.size() > 0) {
            List<DynamicObject> salOrderColl =
                    buildSalorders(beUpdateBillIDs, returnBackBaseQtyCache, returnBackQtyCache, RowCloseStatusEnum.ROWCLOSE);
            rowCloseActionResult.setSalOrders(salOrderColl);
        }
        return rowCloseActionResult;
    }

    /**
     * 执行行关闭
     *
     * @param billColl 包含行关闭信息的单据
     */
    public static String doRowClose(DynamicObject[] billColl, RowCloseActionResult rowCloseActionResult) {

        // Both lists come from the check method; the caller must pass the same bill array, since
        // bills are matched by primary key.
        List<Long> successIDs = rowCloseActionResult.getSuccessBillID();
        List<Long> successEntryIDs = rowCloseActionResult.getSuccessEntryID();
        log.info("\u5217\u8868\u884c\u5173\u95ed\uff0c\u6821\u9a8c\u901a\u8fc7\u7684ID: " + successIDs);
        String msg;
        // When no bill passed the check, nothing is saved and only the "nothing closed" message is
        // returned.
        if (successIDs.size() > 0) {
            List<DynamicObject> successBillColl = new ArrayList<>();
            for (DynamicObject bill : billColl) {
                Long billID = ((Long) bill.getPkValue());
                if (successIDs.contains(billID)) {
                    // Starts from closed and falls back to unclosed if any row is still open after
                    // this operation's rows have been marked.
                    String closeStatus = CloseStatusEnum.CLOSED.getValue();
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject billEntry : billEntrys) {
                        Long entryID = ((Long) billEntry.getPkValue());
                        if (successEntryIDs.contains(entryID)) {
                            billEntry.set("rowclosestatus", RowCloseStatusEnum.ROWCLOSE.getValue());
                        }
                        String rowCloseStatus = billEntry.getString("rowclosestatus");
                        if (CloseStatusEnum.UNCLOSED.getValue().equals(rowCloseStatus)) {
                            closeStatus = CloseStatusEnum.UNCLOSED.getValue();
                        }
                    }
                    // The bill's close status is set for every successful bill, including when it
                    // stays unclosed because some rows remain open.
                    bill.set("closestatus", closeStatus);
                    // 整单关闭时写入关闭人和关闭日期
                    if (CloseStatusEnum.CLOSED.getValue().equals(closeStatus)) {
                        // Closer and close date are written only when the whole bill becomes
                        // closed; otherwise the stored values are left untouched.
                        bill.set("closer", ADMINISTRATORID);
                        bill.set("closedate", TimeServiceHelper.now());
                    }
                    successBillColl.add(bill);
                }
            }
            // The message reports the count of successful bills and of successful entries, taken
            // from the check result rather than from what was saved.
            msg = MessageFormat.format(ResManager.loadKDString("{0}\u6761\u5355\u636e\u7684{1}\u5206\u5f55\u88ab\u6210\u529f\u5173\u95ed\u3002", "RowOPHelper_5", "scmc-sm-business", new Object[0]),
                    String.valueOf(successIDs.size()), String.valueOf(successEntryIDs.size()));
            String errorMsg = "";

            // Saving the notices, releasing reservations and updating sales orders all share this
            // transaction, so a failure in a later step also undoes the notice save.
            try (TXHandle h = TX.required("RowOPHelperupdate")) {
                log.info("doRowClose-\u5f00\u542f\u4e8b\u52a1\uff0c\u51c6\u5907\u66f4\u65b0");
                try {
                    // The notices are saved before reservations are released, so the save and the
                    // release happen in the same transaction.
                    SaveServiceHelper.save(successBillColl.toArray(new DynamicObject[0]));

                    // 释放预留
                    String entryidsStr = JSON.toJSONString(rowCloseActionResult.getSuccessEntryID().toArray(new Long[0]));
                    // Reservations are released only for the entry IDs that passed the check,
                    // passed as a JSON array. A failed result with a message rolls everything
                    // back, as on unclose.
                    Object reserveResult = SbsServiceHelper.invokeBizService("ReserveService", "doReleaseReserveByEntryIds", "sm_delivernotice", "rowclose", entryidsStr);
                    // A non-OperationResult return is treated as success, and so is a failed
                    // result with an empty message; only a failed result that carries a message
                    // aborts.
                    if (reserveResult instanceof OperationResult) {
                        OperationResult reserveOpRes = (OperationResult) reserveResult;
                        if (!reserveOpRes.isSuccess() && StringUtils.isNotEmpty(reserveOpRes.getMessage())) {
                            throw new KDBizException(errorMsg + reserveOpRes.getMessage());
                        }
                    }

                    // 批量更新销售订单的关联数量与发货数量
                    if (rowCloseActionResult.getSalOrders().size() > 0) {
                        // The orders passed here were already adjusted in memory by buildSalorders
                        // during the check, so this step only persists them.
                        SaveServiceHelper.update(rowCloseActionResult.getSalOrders().toArray(new DynamicObject[0]));
                        log.info("doRowClose\uff0c\u66f4\u65b0\u8ba2\u5355\u7ed3\u675f");
                    }
                } catch (KDBizException kde) {
                    // Every failure marks the transaction for rollback and is rethrown as
                    // KDBizException with a localized prefix, so the caller never receives a
                    // success message for a partial update.
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u6267\u884c\u5f02\u5e38:", "RowOPHelper_6",
                            "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                } catch (Exception kde) {
                    // Catches anything not thrown as KDBizException, such as a runtime error from
                    // the save or update, and handles it the same way.
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u6267\u884c\u5f02\u5e38:", "RowOPHelper_6",
                            "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                }
            }
        } else {
            // Reached only when the check produced no successful bill IDs.
            msg = ResManager
                    .loadKDString("\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u6ca1\u6709\u4efb\u4f55\u5206\u5f55\u884c\u88ab\u5173\u95ed\u3002", "RowOPHelper_7", "scmc-sm-business", new Object[0]);
        }
        return msg;
    }

    /**
     * 列表，行反关闭
     */
    public static String doRowUnClose(DynamicObject[] billColl, RowCloseActionResult rowCloseActionResult) {
        // Mirrors doRowClose but only reopens rows; the bill's close status and closer fields are
        // not changed, since checkRowUnClose already rejects bills that are closed as a whole.
        List<Long> successIDs = rowCloseActionResult.getSuccessBillID();
        List<Long> successEntryIDs = rowCloseActionResult.getSuccessEntryID();
        String msg;
        if (successIDs.size() > 0) {
            List<DynamicObject> successBillColl = new ArrayList<>();
            for (DynamicObject bill : billColl) {
                Long billID = (Long) bill.getPkValue();
                if (successIDs.contains(billID)) {
                    DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                    for (DynamicObject billEntry : billEntrys) {
                        Long entryID = ((Long) billEntry.getPkValue());
                        if (successEntryIDs.contains(entryID)) {
                            // Only entries that passed checkRowUnClose are reopened; other closed
                            // rows in the same bill stay closed.
                            billEntry.set("rowclosestatus", RowCloseStatusEnum.UNROWCLOSE.getValue());
                        }
                    }
                    // Each matched bill is saved even if none of its entries were in the success
                    // list.
                    successBillColl.add(bill);
                }
            }

            msg = MessageFormat
                    .format(ResManager.loadKDString("{0}\u6761\u5355\u636e\u7684{1}\u5206\u5f55\u88ab\u6210\u529f\u53cd\u5173\u95ed\u3002", "RowOPHelper_8", "scmc-sm-business", new Object[0]),
                            String.valueOf(successIDs.size()), String.valueOf(successEntryIDs.size()));

            // 还原关闭对目标表的反写
            String errorMsg = "";
            // As in doRowClose, the save, the reservation restore and the order update commit or
            // roll back together.
            try (TXHandle h = TX.required("RowOPHelperupdate")) {
                log.info("doRowUnClose\uff0c\u5f00\u542f\u4e8b\u52a1\uff0c\u51c6\u5907\u66f4\u65b0");
                try {
                    SaveServiceHelper.save(successBillColl.toArray(new DynamicObject[0]));

                    // 恢复行关闭时释放的预留
                    String entryidsStr = JSON.toJSONString(rowCloseActionResult.getSuccessEntryID().toArray(new Long[0]));
                    // Calls the reverse reservation method with the same entity and operation key
                    // used for close, passing the entry IDs as a JSON array of numbers.
                    Object reserveResult = SbsServiceHelper.invokeBizService("ReserveService", "unDoReleaseReserveByEntryIds", "sm_delivernotice", "rowclose", entryidsStr);
                    if (reserveResult instanceof OperationResult) {
                        OperationResult reserveOpRes = (OperationResult) reserveResult;
                        if (!reserveOpRes.isSuccess() && StringUtils.isNotEmpty(reserveOpRes.getMessage())) {
                            throw new KDBizException(errorMsg + reserveOpRes.getMessage());
                        }
                    }

                    // 批量更新销售订单的关联数量与发货数量
                    if (rowCloseActionResult.getSalOrders().size() > 0) {
                        SaveServiceHelper.update(rowCloseActionResult.getSalOrders().toArray(new DynamicObject[0]));
                        log.info("doRowUnClose\uff0c\u66f4\u65b0\u8ba2\u5355\u7ed3\u675f");
                    }
                } catch (KDBizException kde) {
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u53cd\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u6267\u884c\u5f02\u5e38:", "RowOPHelper_9", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                } catch (Exception kde) {
                    h.markRollback();
                    errorMsg = ResManager.loadKDString("\u884c\u53cd\u5173\u95ed\u5931\u8d25\uff0c\u51fa\u73b0\u6267\u884c\u5f02\u5e38:", "RowOPHelper_9", "scmc-sm-business", new Object[0]);
                    throw new KDBizException(errorMsg + kde.getMessage());
                }

            }
        } else {
            // Reached only when no bill passed checkRowUnClose.
            msg = ResManager
                    .loadKDString("\u6821\u9a8c\u672a\u901a\u8fc7\uff0c\u6ca1\u6709\u4efb\u4f55\u5206\u5f55\u884c\u88ab\u53cd\u5173\u95ed\u3002", "RowOPHelper_10", "scmc-sm-business", new Object[0]);
        }
        return msg;
    }

    /**
     * Loads the given sales orders and shifts the associated and delivered base quantities of each
     * entry whose ID is in the caches, then derives the business-unit quantities from the new base
     * values through unit conversion. The caller saves the returned list later, inside its own
     * transaction.
     */
    public static List<DynamicObject> buildSalorders(Set<Long> srcBillIDs, Map<Long, BigDecimal> returnBackBaseQtyCache, Map<Long, BigDecimal> returnBackQtyCache, RowCloseStatusEnum opType) {

        // The sign is +1 for close, which lowers the quantities, and -1 for unclose, which raises
        // them again. For example, associatedbaseqty 100 with 30 returned becomes 70 on close, and
        // unclose of the same row turns 70 back into 100.
        BigDecimal multiSign = BigDecimal.ONE;
        if (RowCloseStatusEnum.UNROWCLOSE.getValue().equals(opType.getValue())) {
            multiSign = multiSign.negate();
        }

        log.info(opType.toString() + "\uff0cmultiSign:" + multiSign);

        QFBuilder idFilter = new QFBuilder();
        // Only the orders collected by the check methods are loaded, and only with the fields
        // listed below, since these are the fields this method reads and changes.
        idFilter.add("id", "in", srcBillIDs);
        List<String> selectFields = Arrays.asList("billno",
                "associatedbaseqty",
                "associatedqty",
                "basedeliqty",
                "deliqty",
                "billno",
                "seq",
                "unit",
                "baseunit",
                "material");

        DynamicObject[] salorders = BusinessDataServiceHelper.load("sm_salorder",
                String.join(",", selectFields),
                idFilter.toArray());

        // Every loaded order is added to the result, including orders where no entry matched the
        // caches.
        List<DynamicObject> salOrderColl = new ArrayList<>(salorders.length);

        log.info(ResManager.loadKDString("buildSalorders\uff0c\u5f00\u59cb\u7ec4\u88c5\u8ba2\u5355\u6570\u636e\uff0c\u7f13\u5b58\u4e2d\u7684\u6570\u636e\u4e3a\uff1a", "RowOPHelper_13",
                "scmc-sm-business", new Object[0]) + returnBackQtyCache + ", " + returnBackBaseQtyCache);

        Map<Object, String> logMap = new LinkedHashMap<>();
        for (DynamicObject salOrder : salorders) {
            DynamicObjectCollection salOrderEntrys = salOrder.getDynamicObjectCollection("billentry");
            for (DynamicObject entry : salOrderEntrys) {
                // Matching uses the keys of the business-unit cache, but the value applied is
                // taken from the base-unit cache; both caches are filled together, so they share
                // the same keys.
                if (returnBackQtyCache.containsKey(entry.getPkValue())) {
                    // New associated base quantity = current value − sign × returned base
                    // quantity.
                    BigDecimal associatedBaseQty =
                            entry.getBigDecimal("associatedbaseqty").subtract(multiSign.multiply(returnBackBaseQtyCache.get(entry.getPkValue())));
                    entry.set("associatedbaseqty", associatedBaseQty);
                    // The business-unit associated quantity is recomputed from the new base
                    // quantity by material and unit conversion, so the returned business-unit
                    // amount in returnBackQtyCache is not used here.
                    BigDecimal associatedQty =
                            BillTplHelper.getDesQtyConv(entry.getDynamicObject("material.masterid"),
                                    entry.getDynamicObject("baseunit"), associatedBaseQty, entry.getDynamicObject("unit"));
                    entry.set("associatedqty", associatedQty);

                    // The delivered base quantity moves by the same signed amount as the
                    // associated base quantity, and its business-unit value is converted the same
                    // way.
                    BigDecimal delivBaseQty =
                            entry.getBigDecimal("basedeliqty").subtract(multiSign.multiply(returnBackBaseQtyCache.get(entry.getPkValue())));
                    entry.set("basedeliqty", delivBaseQty);
                    BigDecimal delivQty =
                            BillTplHelper.getDesQtyConv(entry.getDynamicObject("material.masterid"),
                                    entry.getDynamicObject("baseunit"), delivBaseQty, entry.getDynamicObject("unit"));
                    entry.set("deliqty", delivQty);


                    // Builds one log line per changed entry, with values read back after they were
                    // set, so the log shows the final quantities.
                    String tip =
                            salOrder.getString("billno") + ", " + salOrder.getPkValue() + ", associatedbaseqty " + entry.getBigDecimal("associatedbaseqty")
                                    + ", associatedqty " + entry.getBigDecimal("associatedqty")
                                    + ", basedeliqty " + entry.getBigDecimal("basedeliqty")
                                    + ", deliqty " + entry.getBigDecimal("deliqty");
                    logMap.put(entry.getPkValue(), tip);
                }
            }
            // The whole order is added once, after all its entries have been checked.
            salOrderColl.add(salOrder);
        }
        log.info(ResManager.loadKDString("\u7ec4\u88c5\u6570\u636e\u5b8c\u6210, \u7ec4\u88c5\u7ed3\u6784\u4e3a: ", "RowOPHelper_14",
                "scmc-sm-business", new Object[0]) + logMap);
        return salOrderColl;
    }

    /**
     * 列表，行反关闭，校验是否可以进行该操作
     * 校验项：
     * 1. 关闭状态是否已关闭
     * 2. 单据状态是否是已审核
     * 3. 此次操作关闭的分录行 是否已关闭/作废/终止
     * 4. 上游销售订单分录行当前累计回退的数量，当前单据行调整，不可超过该分录行的累计发货数量，否则提示，累计回退数量超过累计发货数量无法满足反关闭
     *
     * @param billColl    包含行关闭信息的单据
     * @param selEntryIDs 选中的分录行ID
     * @return 结果
     */
    public static RowCloseActionResult checkRowUnClose(DynamicObject[] billColl, List<Long> selEntryIDs) {
        // Same structure as checkRowClose, with one more rule: when quantities are written back,
        // reopening a row must not push the order entry's associated base quantity past its
        // delivery upper limit, checked cumulatively across all selected rows.
        Map<Long, Boolean> paramCache = new HashMap<>();
        Map<Long, Boolean> permissionCache = new HashMap<>();

        RowCloseActionResult rowCloseActionResult = new RowCloseActionResult();

        Set<Long> beUpdateBillIDs = new HashSet<>();
        Map<Long, BigDecimal> returnBackBaseQtyCache = new HashMap<>();
        Map<Long, BigDecimal> returnBackQtyCache = new HashMap<>();
        log.info("checkRowUnClose, returnBackQtyCache: " + returnBackQtyCache + "returnBackBaseQtyCache:" + returnBackBaseQtyCache);

        // 批量查询上游销售订单分录的数量信息
        Map<Long, BigDecimal[]> salOrderEntryQtyCache = getSalorderEntry4Check(billColl, selEntryIDs, paramCache);
        for (DynamicObject bill : billColl) {
            String billNo = bill.getString("billno");
            String closeStatus = bill.getString("closestatus");
            String billStatus = bill.getString("billstatus");
            DynamicObject org = bill.getDynamicObject("org");
            permissionCache.computeIfAbsent((Long) org.getPkValue(),
                    k -> BillTplHelper.checkPermission("rowunclose", org, "sm", "sm_delivernotice"));
            Boolean permissionFlag = permissionCache.get(org.getPkValue());
            if (!permissionFlag) {
                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u6ca1\u6709\u64cd\u4f5c\u6743\u9650", "RowOPHelper_0",
                        "scmc-sm-business", new Object[0]));
            } else if (CloseStatusEnum.CLOSED.getValue().equals(closeStatus)) {
                // 如果整单关闭状态为已关闭，不可进行行反关闭
                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u5173\u95ed\u72b6\u6001\u662f\u201c\u5df2\u5173\u95ed\u201d\u65f6\uff0c\u4e0d\u5141\u8bb8\u884c\u53cd\u5173\u95ed\u3002",
                        "RowOPHelper_15", "scmc-sm-business", new Object[0]));
            } else if (!StatusEnum.AUDIT.getValue().equals(billStatus)) {
                // 如果单据状态不是已审核，不可进行行反关闭
                rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u5355\u636e\u72b6\u6001\u662f\u201c\u5df2\u5ba1\u6838\u201d\u65f6\uff0c\u624d\u5141\u8bb8\u884c\u53cd\u5173\u95ed\u3002",
                        "RowOPHelper_16", "scmc-sm-business", new Object[0]));
            } else {
                // computeIfAbsent returns the cached or freshly computed value, so this single
                // call both fills the cache and reads it.
                boolean closetoupdate = paramCache.computeIfAbsent((Long) org.getPkValue(), key -> {
                    Object param = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate");
                    if (param == null) {
                        param = Boolean.FALSE;
                    }
                    return ((Boolean) param).booleanValue();
                });

                // 找到所有已关闭的分录，并作进一步处理
                DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");
                boolean entryStatusSuccess = false;
                boolean entryQtySuccess = false;
                for (DynamicObject billEntry : billEntrys) {
                    Long entryID = ((Long) billEntry.getPkValue());
                    // A row is a candidate only if it was selected, is not terminated and is
                    // currently row-closed.
                    if (selEntryIDs.contains(entryID)) {
                        String rowCloseStatus = billEntry.getString("rowclosestatus");
                        String rowTerminateStatus = billEntry.getString("rowterminatestatus");
                        //校验关闭状态为已关闭且未终止 可执行反关闭
                        if (rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) {
                            // entryStatusSuccess records that a reopenable row exists, even if its
                            // quantity check later fails; the two flags select which of the two
                            // error messages the bill gets.
                            if (RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
                                entryStatusSuccess = true;
                                // 处理 回退数量与源单数量进行对比
                                Long srcBillID = billEntry.getLong("srcbillid");
                                // Write-back rows need closetoupdate on, a non-empty quantity map
                                // and a sales order source; all other candidate rows pass without
                                // any quantity check.
                                Long srcBillEntryID = billEntry.getLong("srcbillentryid");
                                String srcBillEntity = billEntry.getString("srcbillentity");
                                // 仅对来源为销售订单的分录校验回退数量
                                if (closetoupdate && salOrderEntryQtyCache.size() > 0 &&
                                        srcBillID != 0 && srcBillEntryID != 0 && "sm_salorder".equals(srcBillEntity)) {
                                    // 数组：0 发货基本数量上限，1 关联基本数量
                                    BigDecimal[] salOrderEntryQty = salOrderEntryQtyCache.get(srcBillEntryID);

                                    // Index 0 is the order entry's delivery base quantity upper
                                    // limit and index 1 its current associated base quantity, both
                                    // read from the database by getSalorderEntry4Check.
                                    BigDecimal salOrderEntryBaseQty = salOrderEntryQty[0];
                                    BigDecimal salOrderEntryAssociatedQty = salOrderEntryQty[1];

                                    // The returned amount is baseqty − associatedbaseqty of this
                                    // notice row, as in checkRowClose, and it now goes back to the
                                    // order.
                                    BigDecimal baseQty = billEntry.getBigDecimal("baseqty");
                                    BigDecimal associatedBaseQty = billEntry.getBigDecimal("associatedbaseqty");
                                    BigDecimal qty = billEntry.getBigDecimal("qty");
                                    BigDecimal associatedQty = billEntry.getBigDecimal("associatedqty");

                                    // 当前反关闭行的数量补齐下游数量之差
                                    BigDecimal compareBaseQty = baseQty.subtract(associatedBaseQty).add(salOrderEntryAssociatedQty);
                                    // 这里按基本单位来进行比较
                                    if (compareBaseQty.compareTo(salOrderEntryBaseQty) <= 0) {
                                        // The check compares in base units. For example, with an
                                        // upper limit of 100, current associated 70 and a row
                                        // returning 20, the sum is 90 ≤ 100, so the row passes and
                                        // the amount is cached.
                                        BigDecimal baseQtyCache = returnBackBaseQtyCache.get(srcBillEntryID);
                                        if (baseQtyCache != null) {
                                            returnBackBaseQtyCache.put(srcBillEntryID, baseQtyCache.add(baseQty.subtract(associatedBaseQty)));
                                        } else {

                                            returnBackBaseQtyCache.put(srcBillEntryID, baseQty.subtract(associatedBaseQty));
                                        }

                                        BigDecimal qtyCache = returnBackQtyCache.get(srcBillEntryID);
                                        if (qtyCache != null) {
                                            returnBackQtyCache.put(srcBillEntryID, qtyCache.add(qty.subtract(associatedQty)));
                                        } else {
                                            returnBackQtyCache.put(srcBillEntryID, qty.subtract(associatedQty));
                                        }

                                        //这里还必须得加一个原来的数据，否则会错误的累加计算
                                        salOrderEntryQty[1] = salOrderEntryAssociatedQty.add(baseQty.subtract(associatedBaseQty));

                                        // 该分录行校验通过
                                        entryQtySuccess = true;
                                        // Rows that fail the limit are neither added as success
                                        // entries nor cached, so they stay closed while other rows
                                        // of the same bill may still reopen.
                                        rowCloseActionResult.addSuccessEntryID(entryID);

                                        // Writing the new total back into the shared array makes
                                        // the next row from the same order entry see it. With the
                                        // numbers above, a second row of 20 compares 110 against
                                        // 100 and is rejected.
                                        beUpdateBillIDs.add(srcBillID);
                                    }

                                } else {
                                    // 该分录行校验通过|无需反写上游订单部分
                                    entryQtySuccess = true;
                                    // Rows that need no write-back are always accepted once the
                                    // status checks pass.
                                    rowCloseActionResult.addSuccessEntryID(entryID);
                                }

                            }
                        }
                    }
                }
                // The bill succeeds if at least one selected row passed both the status check and
                // the quantity check.
                if (!entryStatusSuccess) {
                    // 没有可反关闭的分录
                    rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u9009\u4e2d\u7684\u5206\u5f55\u884c\u4e2d\u6ca1\u6709\u53ef\u53cd\u5173\u95ed\u7684\u884c\u3002",
                            "RowOPHelper_11", "scmc-sm-business", new Object[0]));
                } else if (!entryQtySuccess) {
                    // Reached when some selected rows were closed but every one of them failed the
                    // quantity limit.
                    rowCloseActionResult.putErrorMsg(billNo, ResManager.loadKDString("\u4e0a\u6e38\u9500\u552e\u8ba2\u5355\u5b58\u5728\u5206\u5f55\u672a\u53d1\u751f\u6570\u91cf\u65e0\u6cd5\u6ee1\u8db3\u56de\u9000\u8981\u6c42\u3002",
                            "RowOPHelper_12", "scmc-sm-business", new Object[0]));
                } else {
                    rowCloseActionResult.addSuccessBillID((Long) bill.getPkValue());
                }
            }
        }

        // With UNROWCLOSE the sign in buildSalorders is −1, so the returned amounts are added back
        // to the order's quantities.
        if (beUpdateBillIDs.size() > 0) {
            List<DynamicObject> salOrderColl =
                    buildSalorders(beUpdateBillIDs, returnBackBaseQtyCache, returnBackQtyCache, RowCloseStatusEnum.UNROWCLOSE);
            rowCloseActionResult.setSalOrders(salOrderColl);
        }

        return rowCloseActionResult;
    }

    /**
     * 获取源单，销售订单 可以被反写的数量信息
     *
     * @param billColl    包含行反关闭信息的单据 可能多个打组在一起
     * @return Map key: 源单分录ID；value 数量信息
     */
    private static Map<Long, BigDecimal[]> getSalorderEntry4Check(
            DynamicObject[] billColl,
            List<Long> selEntryIDs,
            Map<Long, Boolean> paramCache
    ) {
        // Empty when no row needs a write-back, and the caller then skips every quantity check.
        Map<Long, BigDecimal[]> result = new HashMap<>();
        // 需要一起查询的源单分录ID
        Set<Long> beCheckSrcEntryIDs = new HashSet<>();
        // This scan does not look at bill status or permission; it only collects source entry IDs
        // for one query, and the caller still applies all the bill-level checks.
        for (DynamicObject bill : billColl) {
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection("billentry");

            // Fills the caller's paramCache, so the loop in checkRowUnClose finds the value
            // already cached for each org.
            boolean closetoupdate = paramCache.computeIfAbsent((Long) org.getPkValue(), key -> {
                Object param = AppParameterHelper.getSmAppParameter((Long) org.getPkValue(), "closetoupdate");
                if (param == null) {
                    param = Boolean.FALSE;
                }
                return ((Boolean) param).booleanValue();
            });

            // Orgs with closetoupdate off add nothing, since their rows are never checked against
            // order quantities.
            if (closetoupdate) {
                for (DynamicObject billEntry : billEntrys) {
                    Long entryID = ((Long) billEntry.getPkValue());
                    String rowCloseStatus = billEntry.getString("rowclosestatus");
                    String rowTerminateStatus = billEntry.getString("rowterminatestatus");
                    // Uses the same row filter as checkRowUnClose (selected, not terminated,
                    // row-closed), so every row checked there has its source entry in this query.
                    if (selEntryIDs.contains(entryID) && (rowTerminateStatus == null || RowTerminateStatusEnum.UNROWTERMINATE.getValue().equals(rowTerminateStatus)) && RowCloseStatusEnum.ROWCLOSE.getValue().equals(rowCloseStatus)) {
                        Long srcBillID = billEntry.getLong("srcbillid");
                        Long srcBillEntryID = billEntry.getLong("srcbillentryid");
                        String srcBillEntity = billEntry.getString("srcbillentity");
                        // Zero source IDs mark rows with no real upstream link; only rows sourced
                        // from sm_salorder are queried.
                        if (srcBillID != 0 && srcBillEntryID != 0 && "sm_salorder".equals(srcBillEntity)) {
                            beCheckSrcEntryIDs.add(srcBillEntryID);
                        }
                    }
                }
            }
        }

        // A single query covers all source entries; the set removes duplicates when several notice
        // rows share one order entry.
        if (beCheckSrcEntryIDs.size() > 0) {
            StringBuffer idFilter = new StringBuffer();
            Iterator<Long> ids = beCheckSrcEntryIDs.iterator();
            Long id;
            while (ids.hasNext()) {
                id = ids.next();
                // Each ID is quoted and followed by a comma. For IDs 11 and 12 the buffer becomes
                // '11','12', and the substring below strips the trailing comma.
                idFilter.append('\'').append(id).append('\'').append(',');
            }
            // Safe from an empty range, since this block runs only when at least one ID was added.
            String idStr = idFilter.substring(0, idFilter.length() - 1);
            StringBuilder sql = new StringBuilder();
            // Reads the delivery base quantity upper limit from the main entry table and the
            // associated base quantity from the joined _r table, matched by entry ID.
            sql.append(" SELECT t.fentryid fentryid, t.fdeliverbaseqtyup fbaseqty, r.fassociatedbaseqty fassociatedbaseqty from t_sm_salorderentry t inner join t_sm_salorderentry_r r on t.fentryid = r.fentryid  where t.fentryid in (");
            sql.append(idStr);
            sql.append(')');
            // The handler fills and returns the same result map, so the method returns the query's
            // map directly; order entries missing from the tables simply get no map entry.
            return DB.query(DBRoute.of("scm"), sql.toString(), null, rs -> {
                Long entryId;
                BigDecimal baseqty;
                BigDecimal associatedbaseqty;
                while (rs.next()) {
                    entryId = rs.getLong("fentryid");
                    baseqty = rs.getBigDecimal("fbaseqty");
                    associatedbaseqty = rs.getBigDecimal("fassociatedbaseqty");
                    result.put(entryId, new BigDecimal[]{baseqty, associatedbaseqty});
                }
                return result;
            });
        }

        // Returned empty when no source entry needed checking.
        return result;
    }


    /**
     * 获取数据库查询的字段信息
     *
     * @param includeEntry 是否需要包含 分录字段
     */
    public static List<String> getSelector(boolean includeEntry) {
        // Field names used when loading notices; the header fields are enough for whole-bill
        // status checks and the closer and close date writes.
        List<String> sels = new ArrayList<>(8);
        sels.add("id");
        sels.add("org");
        sels.add("billno");
        sels.add("billstatus");
        sels.add("closestatus");
        sels.add("closer");
        sels.add("closedate");
        if (includeEntry) {
            sels.add("rowclosestatus");
            sels.add("rowterminatestatus");
            sels.add("srcbillentryid");
            sels.add("srcbillid");
            sels.add("srcbillentity");
            sels.add("baseqty");
            sels.add("associatedbaseqty");
            sels.add("qty");
            sels.add("associatedqty");
            // 套件相关字段
            sels.add("producttype");
            // Kit fields are loaded with the entry fields, though the methods shown here do not
            // read them.
            sels.add("kittransfermodel");
            sels.add("kitpid");
        }
        // Callers join this list with commas into the select string passed to load.
        return sels;
    }

    /**
     * 批量获取发货通知单
     *
     * @param includeEntry 是否需要加载单据分录内容
     */
    public static DynamicObject[] getDeliverBills(Set<Long> billIDs, boolean includeEntry) {
        // Loads notices with the fields from getSelector; pass includeEntry true before calling
        // the check methods, since they read entry close, terminate, source and quantity fields.
        QFBuilder deliverBuilder = new QFBuilder();
        deliverBuilder.add("id", "in", billIDs);
        return BusinessDataServiceHelper.load("sm_delivernotice",
                String.join(",", getSelector(includeEntry)),
                deliverBuilder.toArray());
    }

    /**
     * 内部接口，根据单据IDs与单据实体名，获取单据
     */
    public static DynamicObject[] getBills(Set<Long> billIDs, String entityName) {
        // Loads only the id field of the given entity, which is enough to check which of the IDs
        // still exist.
        QFBuilder ibuilder = new QFBuilder();
        ibuilder.add("id", "in", billIDs);
        return BusinessDataServiceHelper.load(entityName,
                "id", ibuilder.toArray());
    }


    /**
     * 内部接口，将操作信息写入操作日志中
     *
     * @param opResult     原生操作结果
     * @param org          主组织信息
     * @param operationKey 操作编码
     * @param msg          自定义操作日志描述
     * @param entityName   将操作日志显示在单据上的实体
     */
    public static void writeLog(OperationResult opResult, DynamicObject org,
                                String operationKey, String msg, String entityName) {


        // Writes nothing if the result already has cancelWriteLog set or if no org is given.
        if (!opResult.isCancelWriteLog() && org != null) {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            List<AppLogInfo> appLogInfoList = new ArrayList<>();

            // The org's primary key is cast to Long, so the org object must have a Long key.
            Long mainOrgId = (Long) org.getPkValue();
            AppLogInfo logInfo = buildLogInfo(msg, mainOrgId, operationKey, entityName);
            appLogInfoList.add(logInfo);
            logService.addBatchLog(appLogInfoList);
            // Setting the flag makes later calls with the same result skip logging, so each result
            // produces at most one entry from this method.
            opResult.setCancelWriteLog(true);
        }

    }

    /**
     * 内部接口，汇总操作记录信息
     *
     * @param msg          自定义操作描述
     * @param orgId        操作组织ID
     * @param operationKey api操作编码
     * @param entityName   将操作日志显示在单据中的实体
     */
    private static AppLogInfo buildLogInfo(String msg, Long orgId, String operationKey, String entityName) {
        // The app ID stays an empty string if the sm application metadata is not found.
        String appId = "";
        AppLogInfo logInfo = new AppLogInfo();
        // User, client type and login IP all come from the current request context, so this must
        // run on a thread that has one.
        logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));

        AppInfo appInfo = AppMetadataCache.getAppInfo("sm");
        // Falls back to the empty app ID when getAppInfo returns null.
        if (null != appInfo) {
            appId = appInfo.getId();
        }
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityName);
        logInfo.setOrgID(orgId);
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        // The operation name is resolved from entity metadata in the current language and may be
        // an empty string.
        logInfo.setOpName(getOpName(entityName, operationKey));
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * 内部方法，初始化result，不取消写日志
     */
    public static OperationResult createOperationResult() {
        // Clears cancelWriteLog explicitly so writeLog will write for results made here.
        OperationResult result = new OperationResult();
        result.setCancelWriteLog(false);
        return result;
    }


    /**
     * 获取该操作对应的操作名称
     *
     * @param entityName   单据实体
     * @param operationKey 操作编码
     */
    public static String getOpName(String entityName, String operationKey) {
        // Stays empty when the operation has no metadata or no name entry for either language.
        String operationName = "";
        Map<String, Object> dataEntityOperate =
                EntityMetadataCache.getDataEntityOperate(entityName, operationKey);
        // The operation's name is itself a map from language code to text.
        if (dataEntityOperate != null && dataEntityOperate.containsKey("name")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> opName = (Map<String, Object>) dataEntityOperate.get("name");
            // Prefers the current language and falls back to zh_CN.
            if (opName.containsKey(ResManager.getLanguage())) {
                operationName = (String) opName.get(ResManager.getLanguage());
            } else if (opName.containsKey("zh_CN")) {
                // Reached only when the current language has no entry.
                operationName = (String) opName.get("zh_CN");
            }
            return operationName;
        } else {
            return operationName;
        }
    }
}
