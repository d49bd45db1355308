// Stand-in for the host platform: the type of a main entity (a bill or a base-data record).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    private final String inheritPath;

    public MainEntityType(String name, String inheritPath) {
        super(name, null);
        this.inheritPath = inheritPath;
    }

    /** The ids of the templates this entity inherits from, comma separated ("" for none). */
    public String getInheritPath() {
        return inheritPath;
    }

    /** Every field declared on the head and in the entries, keyed by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collect(this, fields);
        return fields;
    }

    private static void collect(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                collect(((DynamicCollectionProperty) property).getItemType(), fields);
            } else {
                fields.put(property.getName(), property);
            }
        }
    }
}
