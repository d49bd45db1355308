// Stand-in for the host platform: a record of a DynamicObjectType, its values kept by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private DynamicObject parent;

    /** Builds an empty record of the type (callers building their input use it). */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** The value of a property; a dotted path follows references and is null past a null link. */
    public Object get(String name) {
        // A name the type never declared reads null here rather than raising an error as on the
        // platform.
        int dot = name.indexOf('.');
        if (dot < 0) {
            return values.get(name);
        }
        Object head = values.get(name.substring(0, dot));
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    /**
     * Unlike the platform's record, which throws when its type has no property of that name, this
     * stub declares the name on first set (as an entry when the value is a collection), so a field
     * the metadata lacks is accepted.
     */
    public void set(String name, Object value) {
        if (type.getProperty(name) == null) {
            type.registerProperty(value instanceof DynamicObjectCollection
                    ? new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getItemType())
                    : new DynamicProperty(name, null));
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null || value instanceof String ? (String) value : String.valueOf(value);
    }

    /** The stored number; an unset amount or price field reads 0, as on the host, other unset fields null. */
    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            DynamicProperty property = type.getProperty(name);
            return property instanceof AmountProp || property instanceof PriceProp ? BigDecimal.ZERO : null;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    /** The rows of an entry; an entry never set is created empty and kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value == null) {
            DynamicProperty property = type.getProperty(name);
            DynamicObjectType itemType = property instanceof DynamicCollectionProperty
                    ? ((DynamicCollectionProperty) property).getItemType() : new DynamicObjectType(name, type);
            value = new DynamicObjectCollection(itemType);
            set(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    /** The record that owns this entry row, or null. */
    public Object getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    Map<String, Object> values() {
        return values;
    }

    /** A deep copy: entry rows and referenced records are copied too, shared ones once. */
    DynamicObject copy(Map<Object, Object> done) {
        Object old = done.get(this);
        if (old != null) {
            return (DynamicObject) old;
        }
        DynamicObject copy = new DynamicObject(type);
        done.put(this, copy);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).copy(done);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getItemType());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.copy(done));
                }
                value = rows;
            }
            copy.set(entry.getKey(), value);
        }
        return copy;
    }

    DynamicObject copy() {
        return copy(new IdentityHashMap<>());
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
