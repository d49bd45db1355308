// Stand-in for the host platform: a property of a DynamicObjectType, with its display alias.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String displayName;
    private DynamicObjectType parent;

    public DynamicProperty(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /** The alias the metadata gives this property, or null. */
    public String getDisplayName() {
        return displayName;
    }

    public Object getValueFast(DynamicObject dataEntity) {
        return dataEntity.get(name);
    }
}
