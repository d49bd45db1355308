// Stand-in for the host platform: loading records from the in-memory store. The field list of a
// load is not applied: whole records come back, as copies.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** An empty record of the entity (callers building their input use it). */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> records = MemoryStore.find(entityName, r -> QFilter.testAll(filters, r));
        return records.isEmpty() ? null : records.get(0);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    /** The record with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return pk == null ? null : MemoryStore.get(entityName, pk);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return MemoryStore.find(entityName, r -> QFilter.testAll(filters, r)).toArray(new DynamicObject[0]);
    }
}
