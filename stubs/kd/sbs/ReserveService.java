// Stand-in for the sbs app's reservation service: keeps which entry ids had their reservations
// released, in the sbs_reserverelease records (billentity, operation, entryid).
package kd.sbs;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReserveService {

    private static final String RELEASE_ENTITY = "sbs_reserverelease";

    /**
     * Releases the reservations of the entries (a JSON array of ids) for the bill entity and
     * operation. The result fails, naming the ids, when some entries had theirs released already;
     * the others are released all the same.
     */
    public OperationResult doReleaseReserveByEntryIds(String entity, String operation, String entryIdsJson) {
        List<DynamicObject> releases = new ArrayList<>();
        List<Long> released = new ArrayList<>();
        for (Long entryId : JSON.parseArray(entryIdsJson, Long.class)) {
            if (findRelease(entity, operation, entryId) != null) {
                released.add(entryId);
            } else {
                DynamicObject release = BusinessDataServiceHelper.newDynamicObject(RELEASE_ENTITY);
                release.set("billentity", entity);
                release.set("operation", operation);
                release.set("entryid", entryId);
                releases.add(release);
            }
        }
        SaveServiceHelper.save(releases.toArray(new DynamicObject[0]));
        return result(released, "Reservation already released for entry ids ");
    }

    /**
     * Restores the reservations released for the entries. The result fails, naming the ids,
     * when some entries had nothing released; the others are restored all the same.
     */
    public OperationResult unDoReleaseReserveByEntryIds(String entity, String operation, String entryIdsJson) {
        List<Long> notReleased = new ArrayList<>();
        for (Long entryId : JSON.parseArray(entryIdsJson, Long.class)) {
            DynamicObject release = findRelease(entity, operation, entryId);
            if (release == null) {
                notReleased.add(entryId);
            } else {
                MemoryStore.delete(RELEASE_ENTITY, release.getPkValue());
            }
        }
        return result(notReleased, "No released reservation for entry ids ");
    }

    /** A result that fails, naming the ids, when there are any. */
    private static OperationResult result(List<Long> failedIds, String message) {
        OperationResult result = new OperationResult();
        if (!failedIds.isEmpty()) {
            result.setSuccess(false);
            result.setMessage(message + failedIds + ".");
        }
        return result;
    }

    private static DynamicObject findRelease(String entity, String operation, Long entryId) {
        QFilter filter = new QFilter("billentity", "=", entity)
                .and(new QFilter("operation", "=", operation))
                .and(new QFilter("entryid", "=", entryId));
        return BusinessDataServiceHelper.loadSingleFromCache(RELEASE_ENTITY, filter.toArray());
    }
}
