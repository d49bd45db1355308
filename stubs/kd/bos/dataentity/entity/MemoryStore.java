// Stand-in for the host platform's database: one in-memory map of records per entity name. Every
// record goes in and comes out as a copy, so a caller's changes reach the store only when saved.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.servicehelper.DBServiceHelper;

public final class MemoryStore {

    private static Map<String, Map<Object, DynamicObject>> data = new HashMap<>();

    private MemoryStore() {
    }

    /** Stores a copy of the record, giving it and its entry rows an id where they have none. */
    public static synchronized void save(DynamicObject record) {
        assignIds(record);
        data.computeIfAbsent(record.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(key(record.getPkValue()), record.copy());
    }

    private static void assignIds(DynamicObject record) {
        Object id = record.getPkValue();
        if (id == null || Long.valueOf(0L).equals(id)) {
            record.set("id", DBServiceHelper.genGlobalLongId());
        }
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::assignIds);
            }
        }
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject record = data.getOrDefault(entity, new HashMap<>()).get(key(pk));
        return record == null ? null : record.copy();
    }

    /** Copies of the stored records of the entity that pass the test, in the order saved. */
    public static synchronized List<DynamicObject> find(String entity, Predicate<DynamicObject> test) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : data.getOrDefault(entity, new HashMap<>()).values()) {
            if (test.test(record)) {
                result.add(record.copy());
            }
        }
        return result;
    }

    public static synchronized void delete(String entity, Object pk) {
        data.getOrDefault(entity, new HashMap<>()).remove(key(pk));
    }

    /** What the store holds now; stored records are never changed in place, so maps suffice. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        data.forEach((entity, records) -> copy.put(entity, new LinkedHashMap<>(records)));
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (Map<String, Map<Object, DynamicObject>>) snapshot;
    }

    /** Empties the store (tests start from nothing). */
    public static synchronized void clear() {
        data = new HashMap<>();
    }

    private static Object key(Object pk) {
        return pk instanceof Number ? (Object) ((Number) pk).longValue() : pk;
    }
}
